package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;

/**
 * Places node labels: a model parameter stands for one place of a label at its node.
 */
public interface LabelModel {
    /** The parameter that puts a label as close as the model allows to the given box. */
    Object createModelParameter(OrientedRect box, NodeLayout node);

    /** The box of a label of the given size that the parameter places at the node. */
    OrientedRect getLabelPlacement(Size size, NodeLayout node, Object parameter);

    /** The places the model offers for the label at the node: a list of {@link LabelCandidate}s. */
    NodeList2 getLabelCandidates(Label label, NodeLayout node);

    /** Same as {@link #getLabelPlacement(Size, NodeLayout, Object)}. */
    default OrientedRect boxFor(Size size, NodeLayout node, Object parameter) {
        return getLabelPlacement(size, node, parameter);
    }

    /** Same as {@link #createModelParameter(OrientedRect, NodeLayout)}. */
    default Object parameterFor(OrientedRect box, NodeLayout node) {
        return createModelParameter(box, node);
    }

    /**
     * GraphML serializer of label models: {@code <LabelPlacementModel class="..."/>} for a model
     * of a public class with a public constructor without arguments, read back as a new model of
     * that class.
     */
    class Serializer implements dalrarel.A.H.B.A.ElementWriter, dalrarel.A.H.B.B.ReadHandler {
        public void writeResource(dalrarel.A.H.B.A.WriteEvent event) {
            Object model = event.getItem();
            // Only models of public classes are written, because reading builds them again through
            // their public constructor without arguments. Any other item is left unhandled for
            // other writers.
            if (model instanceof LabelModel && java.lang.reflect.Modifier.isPublic(model.getClass().getModifiers())) {
                dalrarel.A.H.B.A.XmlWriter writer = event.getWriter();
                writer.writeStartElement(dalrarel.A.H.B.ElementNames.GRAPHICS_PREFIX, "LabelPlacementModel",
                        dalrarel.A.H.B.ElementNames.GRAPHICS_NS);
                writer.writeAttribute("class", model.getClass().getName());
                writer.writeEndElement();
                event.setHandled(true);
            }
        }

        public void read(dalrarel.A.H.B.B.ReadEvent event) throws dalrarel.A.H.B.B.ReadException {
            // Elements with any other name are passed over without setting a result.
            if (dalrarel.A.H.B.XmlNodes.isGraphics(event.getNode(), "LabelPlacementModel")) {
                String name = ((org.w3c.dom.Element) event.getNode()).getAttribute("class");
                try {
                    // Loads without running static initializers, so nothing of the named class
                    // runs before the type check below.
                    Class c = Class.forName(name, false, LabelModel.class.getClassLoader());
                    // A class that is not a label model is rejected before any instance is made.
                    if (!LabelModel.class.isAssignableFrom(c)) {
                        throw new dalrarel.A.H.B.B.ReadException("not a label model: " + name);
                    }
                    event.setResult(c.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new dalrarel.A.H.B.B.ReadException("cannot create the label model " + name, e);
                }
            }
        }
    }
}
