package dalrarel.graphml.resources;

import dalrarel.A.H.B.A.ElementWriter;
import dalrarel.A.H.B.B.ReadHandler;

/** The reader and writer of images in the resources of GraphML documents (Base64 of PNG). */
public final class ImageResources {
    private ImageResources() {
    }

    /**
     * Both return the shared instances from GraphMLResourceSetup, the same ones the image
     * serializers use.
     */
    public static ReadHandler getReader() {
        return GraphMLResourceSetup.ImageResourceReader.getInstance();
    }

    public static ElementWriter getWriter() {
        return GraphMLResourceSetup.ImageResourceWriter.getInstance();
    }
}
