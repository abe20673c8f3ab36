package dalrarel.A.H.B.A;

/** An attribute to write: its name, its namespace (null for none) and its value. */
public class XmlAttribute {
    /**
     * Immutable. With a namespace, the name is passed to setAttributeNS as the qualified name, so
     * it may carry a prefix.
     */
    private final String name;
    private final String namespace;
    private final String value;

    public XmlAttribute(String name, String namespace, String value) {
        this.name = name;
        this.namespace = namespace;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getValue() {
        return value;
    }
}
