package dalrarel.lib.layout.orthogonal.style;

import dalrarel.layout.label2.FinalStage;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.orthogonal.ports.PortRefinementStage;

/**
 * The final stage of the box styles: port side 2 puts a lone edge end in the middle of its node
 * side, port side 3 spreads all edge ends of a side evenly over it (see
 * {@link PortRefinementStage}); an end moves only when nothing is in the way.
 */
public class PortAssignmentStage extends FinalStage {
    private short portSide;

    public void setPortSide(short side) {
        this.portSide = side;
    }

    protected void process(LayoutGraph graph) {
        // Every port side other than 2 spreads all the ends of every side, not only side 3.
        new PortRefinementStage().refine(graph, portSide == 2);
    }
}
