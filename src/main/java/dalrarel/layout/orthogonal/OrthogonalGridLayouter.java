/*
 * Assembles a composite orthogonal layout from an edge stage, an OrthogonalLayouter2 core with
 * centered nodes and style 4, an orthogonal stage and a node stage. It then pushes a scale factor
 * of 1 and a grid size of 20 into them. Each setter stores its value and forwards it only to the
 * stages whose runtime type matches.
 */
package dalrarel.layout.orthogonal;

import dalrarel.A.G.P.partition.Adjuster;
import dalrarel.A.G.P.partition.GridConfigurable;
import dalrarel.layout.labeling.CompositeLayouter;

public class OrthogonalGridLayouter extends CompositeLayouter {

  double scaleFactor;
  int gridSize;
  int edgeCount;
  int nodeCount;

  public OrthogonalGridLayouter() {
    addStage(new EdgeStage());

    OrthogonalLayouter2 core = new OrthogonalLayouter2();
    core.setCenterNodes(true);
    core.setLayoutStyle(OrthogonalLayouter2.STYLE_4);
    setCoreLayouter(core);

    addStage(new OrthogonalStage());

    addStage(new NodeStage());
    // These run last because both setters write into the core and the stages, which must already
    // be installed.
    setScaleFactor(1);
    setGridSize(20);

  }

  public int getGridSize() {
    return gridSize;
  }

  /**
   * The same grid value drives several spacings: with 20, the orthogonal stage gets a minimum
   * distance of 40 and a node distance of 20, and the router gets a maximum distance of 10.
   */
  public void setGridSize(int newSize) {
    gridSize = newSize; 
    if((getCoreLayouter() instanceof OrthogonalLayouter2)) {
      ((OrthogonalLayouter2) getCoreLayouter()).setGridSize(gridSize);
    }


    if((getOrthogonalStage() instanceof OrthogonalStage)) {
      OrthogonalStage or = (OrthogonalStage) getOrthogonalStage();
      or.getConfig().setMinDistance(gridSize*2);
      or.getConfig().setNodeDistance(gridSize);
    }

    if(getPlacementStage() instanceof EdgeMapStage) {
      ((EdgeMapStage) getPlacementStage()).getAdjustment().setAdjuster(new Adjuster(0,0,gridSize));
    }

    if(getPlacementStage() instanceof PlacementStage) {
      PlacementStage place = (PlacementStage) getPlacementStage();
      // Integer halving capped at 20: a grid of 45 gives 22, capped to 20; a grid of 15 gives 7.
      place.getRouter().setMaxDistance(Math.min(20,gridSize/2));
    }
    if(getPlacementStage() instanceof NodeStage) {
      NodeStage place = (NodeStage) getPlacementStage();
      place.setRatio(0.125);
    }

  }

  public double getScaleFactor() {
    return scaleFactor;
  }

  public void setScaleFactor(double scale) {
    scaleFactor = scale;

    if((getOrthogonalStage() instanceof OrthogonalStage)) {
      OrthogonalStage or = (OrthogonalStage) getOrthogonalStage();
      // The scale goes in as the first argument, with 1 fixed as the second.
      or.getConfig().setScale(scale,1);
    }

    if(getPlacementStage() instanceof NodeStage) {
      NodeStage place = (NodeStage) getPlacementStage();
      place.setRatio(0.125);
    }

  }
}
