package dalrarel.layout.pairs;

/**
 * A column of a partition {@link Grid}; its size is its width, its leading inset the left inset.
 */
public class Column2 extends Band {
    Column2(int index) {
        super(index);
    }

    /**
     * getWidth and getComputedWidth both read the band size.
     */
    public double getWidth() {
        return getSize();
    }

    public void setWidth(double width) {
        setSize(width);
    }

    public double getMinimumWidth() {
        return getMinSize();
    }

    public double getLeftInset() {
        return getLeadingInset();
    }

    public double getRightInset() {
        return getTrailingInset();
    }

    /** The width the layouter gave the column. */
    public double getComputedWidth() {
        return getSize();
    }
}
