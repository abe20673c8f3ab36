/*
 * Holds one value and the links to the cells before and after it. The getters and setters are
 * aliases that read or write only these three fields. Nothing here keeps next and prev in step
 * with each other, so the list code that links cells must update both sides.
 */
package app.collections;

/**
 * A cell of a doubly linked {@link NodeList2}: its value and its neighbouring cells.
 */
public class EdgeBend {
    public Object data;
    /**
     * Null at the last cell; toEdgeArray walks forward until it meets this null.
     */
    public EdgeBend next;
    public EdgeBend prev;

    public EdgeBend(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public Object value() {
        return data;
    }

    public Object getValue() {
        return data;
    }

    public Object getInfo() {
        return data;
    }

    public Object getElement() {
        return data;
    }

    public Object getBend() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setValue(Object data) {
        this.data = data;
    }

    public EdgeBend getNext() {
        return next;
    }

    public EdgeBend next() {
        return next;
    }

    public EdgeBend succ() {
        return next;
    }

    public EdgeBend getPrev() {
        return prev;
    }

    public EdgeBend prev() {
        return prev;
    }

    public EdgeBend pred() {
        return prev;
    }

    public EdgeBend getPrevious() {
        return prev;
    }

    public EdgeBend previous() {
        return prev;
    }
}
