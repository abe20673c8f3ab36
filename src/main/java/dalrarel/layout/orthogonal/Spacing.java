/*
 * Holds horizontal, vertical and node spacing, each starting at 15 through an instance
 * initializer. It also carries the static debugFlag that OrthogonalLayouter2 checks, and copy
 * returns a new instance with the same three values.
 */
package dalrarel.layout.orthogonal;

  public class Spacing {
      private double horizontalSpacing;
      private double verticalSpacing;
      private double nodeSpacing;
      /**
       * Being static, one value is shared by every layouter in the process, and any nonzero value
       * alters OrthogonalLayouter2's choices.
       */
      public static int debugFlag = 0;

      {
          horizontalSpacing = 15;
          verticalSpacing = 15;
          nodeSpacing = 15;
      }

      public void setHorizontalSpacing(double horizontalSpacing) {this.horizontalSpacing = horizontalSpacing;}
      public double getHorizontalSpacing() { return horizontalSpacing;}

      public void setVerticalSpacing(double verticalSpacing) {this.verticalSpacing = verticalSpacing;}
      public double getVerticalSpacing() {return verticalSpacing;}

      public void setNodeSpacing(double nodeSpacing) {this.nodeSpacing = nodeSpacing;}
      public double getNodeSpacing() {return nodeSpacing;}

      /**
       * Only the three instance values are copied; debugFlag stays shared because it is static.
       */
      public Spacing copy() {
          Spacing spacing = new Spacing();
          spacing.setHorizontalSpacing(getHorizontalSpacing());
          spacing.setVerticalSpacing(getVerticalSpacing());
          spacing.setNodeSpacing(getNodeSpacing());
          return spacing;
      }
  }
