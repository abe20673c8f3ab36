/*
 * Two ValueSerializer subclasses write and read java.awt.Color values as Color elements. One uses
 * a hex RGB value attribute, the other a name from a fixed table of Color constants. Each decides
 * with handles whether it can write a value, and with reads, by which attribute an element
 * carries, whether it can read it.
 */
package dalrarel.graphml.resources;

import java.awt.Color;

import org.w3c.dom.Element;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ReadContext;

/** Serializers of colours as {@code Color} elements. */
public final class ColorSerializers {
    private ColorSerializers() {
    }

    /** An opaque colour as its hex value: {@code <Color value="#FFCC00"/>}. */
    public static class ColorWriter extends ValueSerializer {
        public ColorWriter() {
            super("Color");
        }

        protected boolean handles(Object value, WriterContext context) {
            return value instanceof Color;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            // Masking with 0xFFFFFF drops the alpha byte. Color(255, 204, 0) has getRGB 0xFFFFCC00
            // and is written as #FFCC00.
            writer.writeAttribute("value", String.format("#%06X", Integer.valueOf(((Color) value).getRGB() & 0xFFFFFF)));
        }

        protected boolean reads(Element element, ReadContext context) {
            return element.hasAttribute("value");
        }

        protected Object read(Element element, ReadContext context) {
            // substring(1) skips the leading '#'. Parsing FFCC00 gives 0xFFCC00, and the
            // one-argument Color constructor makes the result opaque.
            return new Color(Integer.parseInt(element.getAttribute("value").substring(1), 16));
        }
    }

    /** A colour that is one of the named constants of Color by its name: {@code <Color name="black"/>}. */
    public static class ColorReader extends ValueSerializer {
        /**
         * NAMES and COLORS are parallel: the name at an index belongs to the colour at the same
         * index.
         */
        private static final String[] NAMES = {"black", "blue", "cyan", "darkGray", "gray", "green", "lightGray",
                "magenta", "orange", "pink", "red", "white", "yellow"};
        private static final Color[] COLORS = {Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green,
                Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow};

        public ColorReader() {
            super("Color");
        }

        private static int indexOf(Object value) {
            for (int i = 0; i < COLORS.length; i++) {
                // Color.equals compares RGB values, so any equal colour matches a constant, not
                // only the constant itself.
                if (COLORS[i].equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        protected boolean handles(Object value, WriterContext context) {
            return indexOf(value) >= 0;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            writer.writeAttribute("name", NAMES[indexOf(value)]);
        }

        protected boolean reads(Element element, ReadContext context) {
            return element.hasAttribute("name");
        }

        protected Object read(Element element, ReadContext context) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(element.getAttribute("name"))) {
                    return COLORS[i];
                }
            }
            // A name not in the table reads as black instead of failing.
            return Color.black;
        }
    }
}
