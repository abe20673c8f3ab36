package dalrarel.layout.labeling;

/**
 * The box of a node: its upper-left corner and its size.
 */
public interface NodeLayout {
    double getX();

    double getY();

    double getWidth();

    double getHeight();

    /**
     * x and y give the upper-left corner of the box, not its centre.
     */
    void setLocation(double x, double y);

    void setSize(double width, double height);
}
