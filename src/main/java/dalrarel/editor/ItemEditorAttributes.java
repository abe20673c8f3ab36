package dalrarel.editor;

/** Keys of editor options, given in an editor's option map or as item attributes. */
public final class ItemEditorAttributes {
    /** The resource key of the text under the lower end of a number slider. */
    public static final String MIN_LABEL = "ItemEditor.minLabel";
    /** The resource key of the text under the upper end of a number slider. */
    public static final String MAX_LABEL = "ItemEditor.maxLabel";

    /**
     * A holder of keys, never instantiated.
     */
    private ItemEditorAttributes() {
    }
}
