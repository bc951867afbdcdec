/*
 * Holds points on an efficient frontier as two parallel arrays: the expected return of each point,
 * and the asset weights that produce it. The package-private constructor stores both arrays as
 * given and takes the point count from the returns array alone. Both getters accept only indexes
 * in 0 to count - 1.
 */
package syvodex.lib.finance.portfolio;

public class PointsOnEfficientFrontier
{

      private int noPoints = 0;
      private double[] expectedReturns;
      private double[][] assetWeights;


      PointsOnEfficientFrontier(double[] expectedReturns,double[][] assetWeights)
      {
            this.expectedReturns = expectedReturns;
            this.assetWeights = assetWeights;
            // A null returns array leaves the count at 0, so every index is then rejected and both
            // getters throw IllegalArgumentException.
            if(expectedReturns!=null)
                noPoints = expectedReturns.length;
      }


      /**
       * Returns the number of points in the array.
       */
      public double getNumberOfPoints()
      {
         // The count is an int but is returned widened to double.
         return noPoints;
      }

      /**
       * Returns the expected return for a particular point.
       * <br>Throws a <code>IllegalArgumentException</code> exception
       * if a wrong index is used.
       */
      public double getExpectedReturn(int pointIndex)
      {
            // Indexes are checked against the count, not against the array itself.
            if(pointIndex>=0 && pointIndex<noPoints)
                return expectedReturns[pointIndex];
            else
                throw new IllegalArgumentException("Invalid point index.");
     }

      /**
       * Returns the asset weights for a particular point index.
       * <br>Throws a <code>IllegalArgumentException</code> exception
       * if a wrong index is used.
       */
      public double[] getAssetWeights(int pointIndex)
      {
            // Only the returns array sets the count, so a shorter or null assetWeights array can
            // still raise an array or null error here. The stored row is returned directly, so
            // changes the caller makes to it reach this object.
            if(pointIndex>=0 && pointIndex<noPoints)
                return assetWeights[pointIndex];
            else
                throw new IllegalArgumentException("Invalid point index.");
     }
}
