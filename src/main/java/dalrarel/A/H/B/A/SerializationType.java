package dalrarel.A.H.B.A;

/** How the content of a data element is written: as XML elements, or as plain text. */
public final class SerializationType {
    /**
     * Constants compared by identity; the private constructor allows no other instances, and
     * toString gives the name.
     */
    public static final SerializationType XML = new SerializationType("xml");
    public static final SerializationType TEXT = new SerializationType("text");

    private final String name;

    private SerializationType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
