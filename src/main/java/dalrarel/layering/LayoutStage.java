/*
 * Declares the contract of one layout stage: five shared keys for the four node borders and the
 * node distance, each produced by a static method returning a fixed string, plus methods that lay
 * out layered nodes, route edges from an order map and set the four border values.
 */
package dalrarel.layering;

import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

public interface LayoutStage {

    /**
     * Interface fields are implicitly public static final, so each key is computed once when the
     * interface initializes and holds exactly the string its matching static method returns.
     */
    Object borderLeftKey = keyBorderLeft();
    Object borderRightKey = keyBorderRight();
    Object borderTopKey = keyBorderTop();
    Object borderBottomKey = keyBorderBottom();
    Object nodeDistanceKey = keyNodeDistance();

    static Object keyBorderLeft() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
    }

    static Object keyBorderRight() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
    }

    static Object keyBorderTop() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
    }

    static Object keyBorderBottom() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
    }

    static Object keyNodeDistance() {
        return "y.layout.hierarchic.Drawer.NODE_DISTANCE";
    }

    void layoutNodes(LayoutGraph graph, NodeList[] layers, NodeMap2 map);

    void applyEdgeRouting(NodeMap orderMap);

    //generic access for Borders
    void setBorderLeft(double value);

    void setBorderRight(double value);

    void setBorderTop(double value);

    void setBorderBottom(double value);
}
