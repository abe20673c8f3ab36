package dalrarel.graphml.resources;

import app.collections.Node;
import dalrarel.A.H.B.B.M;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Makes the nodes of a Graph2D with a group hierarchy: a node read in the nested graph of a node
 * becomes a child of that node, and a node marked as a group or folder in the creation properties
 * becomes a group node.
 */
public class HierarchicGraphElementFactory extends Graph2DElementFactory {
    public Node createNode(ReadContext context) {
        Node n = super.createNode(context);
        ConstraintSolver hierarchy = ConstraintSolver.getHierarchyManager(context.getGraph());
        // The parent is set before any group conversion, so the node already sits in the
        // hierarchy.
        hierarchy.setParentNode(n, context.getParentNode());
        M properties = (M) context.lookup(M.class);
        // Folders are made groups as well; there is no separate folder conversion. Without the
        // properties the node stays an ordinary node.
        if (properties != null && (properties.isSet("IS_GROUP_NODE") || properties.isSet("IS_FOLDER_NODE"))) {
            hierarchy.convertToGroupNode(n);
        }
        return n;
    }
}
