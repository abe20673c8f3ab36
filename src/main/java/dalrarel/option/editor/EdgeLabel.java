package dalrarel.option.editor;

/**
 * An option item that names the value its editor starts from while the item's own value is
 * undefined.
 */
public interface EdgeLabel {
    /**
     * Only the editor's starting value, not the item's own value.
     */
    Object getNullValue();
}
