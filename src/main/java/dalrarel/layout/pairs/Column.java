package dalrarel.layout.pairs;

/**
 * A row of a partition {@link Grid}; its size is its height, its leading inset the top inset.
 */
public class Column extends Band {
    Column(int index) {
        super(index);
    }

    /**
     * getHeight and getComputedHeight both read the band size.
     */
    public double getHeight() {
        return getSize();
    }

    public void setHeight(double height) {
        setSize(height);
    }

    public double getMinimumHeight() {
        return getMinSize();
    }

    public double getTopInset() {
        return getLeadingInset();
    }

    public double getBottomInset() {
        return getTrailingInset();
    }

    /** The height the layouter gave the row. */
    public double getComputedHeight() {
        return getSize();
    }
}
