package dalrarel.A.J.ports;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadEvent;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;
import dalrarel.A.H.B.D.S;
import dalrarel.A.J.Locator;
import dalrarel.A.J.RA;
import dalrarel.graphml.resources.ValueWriter;

/**
 * GraphML serializers of node ports: {@code <Port configuration="name">} holding the port's
 * location (written by the context's writers). A configuration is written only when it is a
 * registered one, and taken on reading only when it is registered; then the postprocessor
 * ({@link S._A}) looked up in the context, if any, sees the port and the element.
 */
public final class PortConfigurationSerializer {
    private PortConfigurationSerializer() {
    }

    public static class Writer extends ValueWriter {
        public Writer() {
            super("Port");
        }

        protected boolean handles(Object value, WriterContext context) {
            return value instanceof RA;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) throws WriteException {
            RA port = (RA) value;
            // An unregistered name is not written, so reading the port back never calls
            // setConfiguration.
            if (RA.getFactory().getAvailableConfigurations().contains(port.getConfigurationName())) {
                writer.writeAttribute("configuration", port.getConfigurationName());
            }
            // The location is written by whichever writer of the context handles the locator, as a
            // child element.
            context.writeObject(port.getLocation());
        }
    }

    public static class Reader implements ReadHandler {
        public void read(ReadEvent event) throws ReadException {
            // Other elements are left to other handlers, and no result is set for them.
            if (!XmlNodes.isGraphics(event.getNode(), "Port")) {
                return;
            }
            Element element = (Element) event.getNode();
            ReadContext context = event.getContext();
            RA port = new RA();
            String configuration = element.getAttribute("configuration");
            // An unknown or missing name leaves the new port's configuration as it was created.
            if (RA.getFactory().getAvailableConfigurations().contains(configuration)) {
                port.setConfiguration(configuration);
            }
            Element location = XmlNodes.child(element, null);
            if (location != null) {
                Object l = context.deserialize(context, location, Locator.class);
                // A child that does not deserialize to a Locator is ignored, and the port keeps
                // the location it was created with.
                if (l instanceof Locator) {
                    port.setLocation((Locator) l);
                }
            }
            // The postprocessor runs after the configuration and location are set, so it sees the
            // finished port.
            S._A post = (S._A) context.lookup(S._A.class);
            if (post != null) {
                post.postProcess(port, element, context);
            }
            // The result is set even when neither a configuration nor a location was read.
            event.setResult(port);
        }
    }
}
