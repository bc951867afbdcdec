package syvodex.lib.finance.portfolio;

import java.io.Serializable;

/**
 * This class is a implementation of the Markowitz portfolio optimisation model
 * <strong>demo</strong> object.
 * 
 * <p>
 * <strong>Note:</strong> Every public method call uses up one of a limited
 * number of invocations. Once they are used up, every method throws a
 * MarkowitzDemoException.
 */

public class Markowitz implements Serializable {

  /**
   * All computation, and all state between calls, lives in this delegate: the frontier samples,
   * the bounds, the utility function and the stored expected returns.
   */
  private MarkowitzImplementation reference = null;
  
  /**
   * The default constructor.
   *
   */
  public Markowitz() {
    reference = new MarkowitzImplementation();
  }

  /**
   * The requested limits are clamped to the feasible return range before the frontier is sampled.
   */
  public void calculateEfficientFrontier(double lower_limit_expected_return,
      double upper_limit_expected_return,
      double returns[][],
      double[] expectedReturn,
      int nPoints,
      double tolerance)
  throws
      NoSolutionException,
      MarkowitzDemoException {
    payUp();
    reference.calculateEfficientFrontier(
        lower_limit_expected_return,
        upper_limit_expected_return,
        returns,
        expectedReturn,
        nPoints,
        tolerance);
  }

  public void calculateEfficientFrontier(double returns[][], double[] storedExpectedReturns, int n_interp, double tolerance)
  throws MarkowitzDemoException {
    payUp();
    reference.calculateEfficientFrontier(returns, storedExpectedReturns, n_interp, tolerance);
  }

  public double[] expectedReturnEfficientFrontier ()
  throws MarkowitzDemoException {
    payUp();
    return reference.expectedReturnEfficientFrontier();
  }

  public double[][] assetWeightsEfficientFrontier() 
  throws MarkowitzDemoException {
    payUp();
    return reference.assetWeightsEfficientFrontier();
  }
  
  /**
   * The argument is passed through as a covariance matrix, despite its name.
   */
  public double[] portfolioRisksEfficientFrontier(double returns[][])
  throws MarkowitzDemoException {
    payUp();
    return reference.portfolioRisksEfficientFrontier(returns);
  }
  
  public  PointsOnEfficientFrontier getPointsOnEfficientFrontier()
  throws MarkowitzDemoException {
    payUp();
    return reference.getPointsOnEfficientFrontier();
  }
  
  public double[] efficientFrontier(double expectedReturn, int totalAssets)
    throws EfficientFrontierNotCalculatedException,
      MarkowitzDemoException {
     payUp();
    return reference.efficientFrontier(
      expectedReturn,
      totalAssets);
  }

  public void setConstraints(double lowerBounds[], double upperBounds[]) throws MarkowitzDemoException {
      payUp();
      reference.setConstraints(lowerBounds, upperBounds);
  }

  public double[] getLowerConstraints() throws MarkowitzDemoException {
      payUp();
      return reference.getLowerConstraints();
  }

  public double[] getUpperConstraints() throws MarkowitzDemoException {
      payUp();
      return reference.getUpperConstraints();
  }

  
  public double minFrontierReturn(double returns[]) 
	throws MarkowitzDemoException {
    payUp();
    return reference.minFrontierReturn(returns);
  }
  public double[] minFrontierReturnWeights(double returns[]) 
	throws MarkowitzDemoException {
    payUp();
    return reference.minFrontierReturnWeights(returns);
  }

  public double maxFrontierReturn(double returns[]) 
	throws MarkowitzDemoException {
    payUp();
    return reference.maxFrontierReturn(returns);
  }
  public double[] maxFrontierReturnWeights(double returns[]) 
	throws MarkowitzDemoException {
    payUp();
    return reference.maxFrontierReturnWeights(returns);
  }



  public double[] efficientFrontier(
      double expectedReturn,
      double covarianceMatrix[][],
      double expectedReturns[],
      double TOL)
      throws NoSolutionException,
      MarkowitzDemoException {
    payUp();
    return reference.efficientFrontier(
        expectedReturn,
        covarianceMatrix,
        expectedReturns,
        TOL);
  }

  public void setUtilityFunctionInterp(double[] ux, double[] uy)
    throws MarkowitzDemoException {
    payUp();
    reference.setUtilityFunctionInterp(ux,uy);
  }

  public void setUtilityFunctionPoly(double[] c) 
    throws MarkowitzDemoException {
    payUp();
    reference.setUtilityFunctionPoly(c);
  }
  
  public double[][] optimalPortfolio(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      double covarianceMatrix[][])
  throws PortfolioException,
  MarkowitzDemoException {
    payUp();
    return reference.optimalPortfolio(
        lower_limit_expected_return,
        upper_limit_expected_return,
        covarianceMatrix);
  }

  public double[][] optimalPortfolio(
      double covarianceMatrix[][], double expectedReturns[])
  throws PortfolioException,
  MarkowitzDemoException {
    payUp();
    return reference.optimalPortfolio(covarianceMatrix,
        expectedReturns);
  }


  public double[] optimalPortfolioMaxExpected(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      double covarianceMatrix[][])
  throws PortfolioException,
  MarkowitzDemoException {
    payUp();
    return reference.optimalPortfolioMaxExpected(
        lower_limit_expected_return,
        upper_limit_expected_return,
        covarianceMatrix);
  }
  
  /**
   * Calculates the covariance matrix between the returns of the set of assets
   * given a vector of weights by using returns stored in the revenues[][]
   * matrix.
   * @param weights Asset weights
   * @param revenues Matrix containing returns of the set of assets in rows
   * @return The weighted covariance matrix
   */
  public double[][] covarianceMatrix(double weights[], double revenues[][])
  throws MarkowitzDemoException {
    payUp();
      return reference.covarianceMatrix(weights, revenues);
  }

  /**
   * Calculates the covariance matrix between the returns of the set of assets
   * given by using returns stored in the revenues[][]
   * matrix.
   * @param revenues Matrix containing returns of the set of assets in rows
   * @return Matrix of covariances between the assets
   */
  public double[][] covarianceMatrix(double revenues[][])
  throws MarkowitzDemoException {
    payUp();
      return reference.covarianceMatrix(revenues);
  }
  /**
   Calculates the expected returns of the assets using the given weights
   *
   @param weights The given weights
   @param returns Matrix containing returns of the set of assets in rows
   @return The calculated expected returns
   */
  public double[] expectedReturns(double weights[], double returns[][])
  throws MarkowitzDemoException {
    payUp();
    return reference.expectedReturns(
        weights, returns);

  }

  /**
   Calculates the expected returns of the assets as the mean of their returns
   over all periods
   *
   @param returns Matrix containing returns of the set of assets in rows
   @return The calculated expected returns
   */
  public double[] expectedReturns(double returns[][]) 
  throws MarkowitzDemoException {
    payUp();
    return reference.expectedReturns(returns);
  }
  /**
   Calculates the portfolio variance using an input vector containing the asset weights
   * and the covariance between asset returns.
   *
   * @param covariances The covariance matrix
   * @param weights The vector of asset weights
   * @return The portfolio variance
   */

  public double portfolioVariance(double weights[], double covariances[][])
  throws MarkowitzDemoException {
    payUp();
    return reference.portfolioVariance(weights, covariances);
  }

  /**
   Returns the portfolio risk for given covariance matrix and asset weights.
   *
   * @param covariances The covariance between asset returns
   * @param weights The asset weights
   * @return The portfolio risk
   */
  public double portfolioRisk(double weights[], double covariances[][]) 
  throws MarkowitzDemoException {
    payUp();
    return reference.portfolioRisk(weights, covariances);
  }
  
  //-----------------------------------------------------------------------------
  //
  // Implementation of all Markowitz public methods
  //
  //-----------------------------------------------------------------------------

  private static class MarkowitzImplementation implements Serializable {

    private static final int ENTRIES = 1000;

    /*
     Default constructor.
     */
    public MarkowitzImplementation() {
      utility = null;
    }

    /**
     Calculates the covariance of two assets from a given vector with the expected
     * returns added to the function.
     *
     * @param weights The distribution of the portfolius' weights for the set of assets
     * @param returns_asset1 The vector containing the returns of the first asset
     * @param returns_asset2 The vector containating the returns of the second asset
     */
    public double covariance(
        double[] weights,
        double[] returns_asset1,
        double[] returns_asset2) {
      // Weights act as per-period probabilities. The loop runs over weights.length, so each return
      // vector must be at least that long. Expected returns are recomputed on every pass, which
      // makes this O(n²).
      int total_assets = weights.length;
      double sum = 0;
      for (int i = 0; i <= (total_assets - 1); i++) {
        sum +=
          weights[i]
          * (returns_asset1[i] - expectedReturn(weights, returns_asset1))
          * (returns_asset2[i] - expectedReturn(weights, returns_asset2));
      }
      return sum;
    }

    public double covariance(
        double[] vectorOfReturn1,
        double[] vectorOfReturn2) {
      int totalAssets = vectorOfReturn1.length;
      double sum = 0.0;
      double mean_asset1_return = 0.0;
      double mean_asset2_return = 0.0;
  
      for (int i = 0; i <= totalAssets - 1; i++) {
          mean_asset1_return += vectorOfReturn1[i];
          mean_asset2_return += vectorOfReturn2[i];
      }
      // This is the population covariance (divided by n). For example, {1,2,3} and {2,4,6} give
      // 4/3. An empty vector divides by zero.
      mean_asset1_return = mean_asset1_return / totalAssets;
      mean_asset2_return = mean_asset2_return / totalAssets;
  
      for (int i = 0; i <= (totalAssets - 1); i++) {
          sum += (vectorOfReturn1[i] - mean_asset1_return)
          * (vectorOfReturn2[i] - mean_asset2_return);
      }
      return sum / totalAssets;
    }

    /**
     Calculates the standard deviation of a return vector for a given set of assets
     * and distribution of weights in the portfolio.
     *
     * @param weight The distribution of the portfolius' weights for the set of assets
     * @param returns_asset The return vector for the given set of asset weights
     */

    public double standardDeviation(double[] weight, double[] returns_asset) {
      return Math.sqrt(variance(weight, returns_asset));
    }

    public double standardDeviation(double[] returns_asset) {
      return Math.sqrt(variance(returns_asset));
    }

    /**
     Calculates the variance of a return vector for a given set of assets and
     * distribution of weights in the portfolio
     *
     * @param weight The distribution of the portfolius' weights for the set of assets
     * @param returns_asset The return vector for the given set of asset weights
     */
    public double variance(double[] weight, double[] returns_asset) {
      return covariance(weight, returns_asset, returns_asset);
    }

    public double variance(double[] returns_asset) {
      return covariance(returns_asset, returns_asset);
    }

    /**
     Calculates the expected return from given set of asset weights and asset
     * return vector
     *
     * @param weights The asset weights
     * @param return_vector The asset return vector
     * @return The expected return
     */
    public double expectedReturn(double[] weights, double[] return_vector) {
      int sizeOfVector;

      sizeOfVector = weights.length;
      double sum = 0.0;
      for (int i = 0; i <= (sizeOfVector - 1); i++) {
        sum += weights[i] * return_vector[i];
      }
      return sum;
    }

    public double expectedReturn(double[] return_vector) {
      int sizeOfVector = return_vector.length;
      double sum = 0.0;
      for (int i = 0; i <= (sizeOfVector - 1); i++) {
        sum += return_vector[i];
      }
      // An empty vector gives 0/0, which is NaN.
      return sum / sizeOfVector;
    }

    /**
     Calculates the covariance matrix between the returns of the set of assets
     * given a vector of weights by using returns stored in in the returns[][]
     * matrix.
     *
     * @param weights Asset weights
     * @param returns Matrix containing returns of the set of assets in rows
     * @return The weighted covariance matrix
     */
    public double[][] covarianceMatrix(double weights[], double returns[][]) {
      int totalAssets = returns.length;

      double[][] covarianceMatrix = new double[totalAssets][totalAssets];

      for (int i = 0; i <= (totalAssets - 1); i++) {
        for (int j = 0; j <= (totalAssets - 1); j++) {
          covarianceMatrix[i][j] = covariance(weights, returns[i], returns[j]);
        }
      }
      return covarianceMatrix;
    }

    /**
     Calculates the covariance matrix between the returns of the set of assets
     * given by using returns stored in in the returns[][] matrix.
     *
     * @param returns Matrix containing returns of the set of assets in rows
     * @return Matrix of covariances between the assets
     */
    public double[][] covarianceMatrix(double returns[][]) {
      int totalAssets = returns.length;

      double[][] covarianceMatrix = new double[totalAssets][totalAssets];

      for (int i = 0; i <= (totalAssets - 1); i++) {
        for (int j = 0; j <= (totalAssets - 1); j++) {
          covarianceMatrix[i][j] = covariance(returns[i], returns[j]);
        }
      }
      return covarianceMatrix;
    }

    /**
     Calculates the expected returns of the assets using the given weights
     *
     * @param weights The given weights
     * @param returns Matrix containing returns of the set of assets in rows
     * @return The calculated expected returns
     */
    public double[] expectedReturns(double weights[], double returns[][]) {
      int total_assets = returns.length;
      double[] expectedReturns = new double[total_assets];

      for (int i = 0; i <= (total_assets - 1); i++) {
        expectedReturns[i] = expectedReturn(weights, returns[i]);
      }
      return expectedReturns;
    }

    /**
     Calculates the expected returns of the assets as the mean of their returns
     * over all periods
     *
     * @param returns Matrix containing returns of the set of assets in rows
     * @return The calculated expected returns
     */
    public double[] expectedReturns(double returns[][]) {
      int total_assets = returns.length;
      // Every row is assumed to have as many periods as row 0. An empty matrix throws here.
      int total_periods = returns[0].length;
      double[] expectedReturns = new double[total_assets];

      for (int i = 0; i <= (total_assets - 1); i++) {
        expectedReturns[i] = 0.0;
        for (int j = 0; j <= (total_periods - 1); j++) {
          expectedReturns[i] += returns[i][j];
        }
        expectedReturns[i] = expectedReturns[i] / total_periods;
      }
      return expectedReturns;
    }

    /**
     Calculates the portfolio variance using an input vector containing the asset weights
     * and the covariance between asset returns.
     *
     * @param covariances The covariance matrix
     * @param weights The vector of asset weights
     * @return The portfolio variance
     */
    public double portfolioVariance(double weights[], double covariances[][]) {
      int i, j;
      double portfolioVariance = 0.0;
      int total_assets = weights.length;
      for (i = 0; i <= (total_assets - 1); i++) {
        for (j = 0; j <= (total_assets - 1); j++) {
          // Computes w^T C w. The weights and the covariance matrix must have matching size.
          portfolioVariance += weights[i] * weights[j] * covariances[i][j];
        }
      }
      return portfolioVariance;
    }

    /**
     Returns the portfolio risk for given covariance matrix and asset weights.
     *
     * @param covariances The covariance between asset returns
     * @param weights The asset weights
     * @return The portfolio risk
     */
    public double portfolioRisk(double weights[], double covariances[][]) {
      return Math.sqrt(portfolioVariance(weights, covariances));
    }

    /**
     * Returns the the expected return for given a list of asset weights.
     @param weights
     @param expectedReturns
     @return
     */
    private double portfolioReturn(
    	double[] weights,
    	double[] expectedReturns) {

      double sum = 0.0;

      int total_assets = weights.length;

      for (int i = 0; i <= (total_assets - 1); i++) {
          sum += weights[i] * expectedReturns[i];
      }

      return sum;
    }

    /**
     * Checks the bound constraints for the given number of assets. Unless the
     * constraints were set manually, missing bounds default to [0, 1].
     * Equal lower and upper bounds are moved slightly apart.
     */
    private void validateConstraints(int total_assets) throws IllegalArgumentException {
      // Defaults are filled only when setConstraints was never called. Missing or short arrays
      // become lower 0 and upper 1 for every asset.
      if (!manuallySetConstraints && (upperBounds == null || upperBounds.length < total_assets)) {
        upperBounds = new double[total_assets];
        for (int i = 0; i <= total_assets - 1; i++) {
          upperBounds[i] = 1.0;
        }
      }
      if (!manuallySetConstraints && (lowerBounds == null || lowerBounds.length < total_assets)) {
        lowerBounds = new double[total_assets];
        for (int i = 0; i <= total_assets - 1; i++) {
          lowerBounds[i] = 0.0;
        }
      }
      if (lowerBounds.length < total_assets) {
        throw new IllegalArgumentException(
            "The number of lower bounds is less than the total number of assets ("
            + lowerBounds.length + " < " + total_assets
            + "). Please provide lower bounds and upper bounds for all assets.");
      }
      if (upperBounds.length < total_assets) {
        throw new IllegalArgumentException(
            "The number of upper bounds is less than the total number of assets ("
            + upperBounds.length + " < " + total_assets
            + "). Please provide lower bounds and upper bounds for all assets.");
      }
      for (int i = 0; i < total_assets; i++) {
        if (lowerBounds[i] < 0.0) {
          throw new IllegalArgumentException("Lower bound for asset number `"
              + (i + 1) + "' is less than 0. Please provide lower bounds within 0 and 1.");
        }
        if (upperBounds[i] > 1.0) {
          throw new IllegalArgumentException("Upper bound for asset number `"
              + (i + 1) + "' greater than 1. Please provide upper bounds within 0 and 1.");
        }
        if (lowerBounds[i] > 1.0) {
          throw new IllegalArgumentException("Lower bound for asset number `"
              + (i + 1) + "' is greater than 1. Please provide lower bounds within 0 and 1.");
        }
        if (upperBounds[i] < 0.0) {
          throw new IllegalArgumentException("Upper bound for asset number `"
              + (i + 1) + "' less than 0. Please provide upper bounds within 0 and 1.");
        }
        if (lowerBounds[i] > upperBounds[i]) {
          throw new IllegalArgumentException("Lower bound for asset number `"
              + (i + 1) + "' greater than corresponding upper bound (" + lowerBounds[i]
              + " > " + upperBounds[i] + ")");
        }
        // Equal bounds are pulled 1e-10 apart so the optimiser keeps a non-empty interval. Bounds
        // of 0.5/0.5 become 0.5/0.5+1e-10. Bounds of 1.0/1.0 instead lower the bound to 1-1e-10.
        // This edits the stored arrays in place.
        if (lowerBounds[i] == upperBounds[i]) {
          double gap = 1e-10;
          if (upperBounds[i] <= 1.0 - gap) {
            upperBounds[i] += gap;
          } else if (lowerBounds[i] >= gap) {
            lowerBounds[i] -= gap;
          }
        }
      }
      double sumLower = 0.0;
      for (int i = 0; i < total_assets; i++) {
        sumLower += lowerBounds[i];
      }
      // A feasible portfolio needs the lower bounds to sum to at most 1 and the upper bounds to
      // sum to at least 1.
      if (sumLower > 1.0) {
        throw new IllegalArgumentException("The sum of all lower bounds is greater than 1. Please provide lower bounds whose sum is less than or equal to 1.");
      }
      double sumUpper = 0.0;
      for (int i = 0; i < total_assets; i++) {
        sumUpper += upperBounds[i];
      }
      if (sumUpper < 1.0) {
        throw new IllegalArgumentException("The sum of all upper bounds is less than 1. Please provide upper bounds whose sum is greater than or equal to 1.");
      }
    }

  //************************************************************************
  // Utility function
  //************************************************************************
    public class UtilityFunction implements Serializable {
      final int INTERPOLATE=0;
      final int POLYNOM    =1;

      int mode;

      int size; // length of utility_x and utility_y

      double [] utility_x;
      double [] utility_y;

      double[] coefficients;

      /**
       * The points are copied into 1-based arrays for spline and splint. ux must be ascending and
       * at least as long as uy.
       */
      public UtilityFunction(double[] ux , double[] uy) {

        int n=ux.length;
        utility_x = new double[n+1];
        System.arraycopy(ux,0,utility_x,1,n);
        utility_y = new double[n+1];
        System.arraycopy(uy,0,utility_y,1,n);
        size = n;
        mode = INTERPOLATE;
        coefficients = spline(utility_x,utility_y,size,0.0,0.0);
      }

      public UtilityFunction(double[] c) {
        final int n = c.length;
        this.coefficients = new double[n];
        System.arraycopy(c,0,coefficients,0,n);
        this.size = n;
        mode = POLYNOM;
      }

      double f(double x) {
        double res=0.0;
        switch(mode){
          case  INTERPOLATE:
            res = splint(utility_x,utility_y,coefficients,size,x);
            break;
          case  POLYNOM:
            // This evaluates the polynomial with coefficients[i] multiplying x^i. For example, {1,
            // 2, 3} at x=2 gives 1+4+12=17.
            for(int i=0;i<size;i++){
              double z=1.0;
              for(int j=1;j<=i;j++){
                z*= x;
              }
              res += coefficients[i]*z;
            }
            break;
        }
        return res;
      }
    }


    public void calculateEfficientFrontier(
	  	double lower_limit_expected_return,
		double upper_limit_expected_return,
		double returns[][],
		double[] expectedReturn,
		int nPoints,
		double tolerance)
		throws NoSolutionException {

      //calculate boundaries of the Z set of expectedReturn
      //that is we have to check if given boundaries are inside it
      double lowerBound =  minFrontierReturn(expectedReturn);
      double upperBound =  maxFrontierReturn(expectedReturn);

      if( lower_limit_expected_return < lowerBound)
        lower_limit_expected_return = lowerBound;
      if( upper_limit_expected_return > upperBound)
          upper_limit_expected_return = upperBound;

      calculateEfficientFrontier_Internal(
          lower_limit_expected_return,
          upper_limit_expected_return,
          returns,
          expectedReturn,
          nPoints,
          tolerance);
    }
    

    /**
     * Calculates the efficient frontier over the whole range of feasible
     * expected returns.
     */
    public  void calculateEfficientFrontier(
    		double returns[][],
    		double[] expectedReturn,
    		int nPoints,
    		double tolerance) {
    	//calculate boundaries of the Z set of expectedReturn

        double lowerBound =  minFrontierReturn(expectedReturn);
        double upperBound =  maxFrontierReturn(expectedReturn);

    	double lower_limit_expected_return = lowerBound;
    	double upper_limit_expected_return = upperBound;
        calculateEfficientFrontier_Internal(
            lower_limit_expected_return,
            upper_limit_expected_return,
            returns,
            expectedReturn,
            nPoints,
            tolerance);
    }

  /**
   * Calculates nPoints points of the efficient frontier between the given
   * limits and the spline interpolation through them.
   @param lower_limit_expected_return
   @param upper_limit_expected_return
   @param returns
   @param expectedReturn
   @param nPoints
   @param tolerance
   */
  private void calculateEfficientFrontier_Internal(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      double returns[][],
      double[] expectedReturn,
      int nPoints,
      double tolerance)
  throws NoSolutionException {

    try {
      // This keeps a reference to the caller's array. The single-argument efficientFrontier later
      // checks its input range against it.
      storedExpectedReturns = expectedReturn;

      int totalAssets = expectedReturn.length;

      validateConstraints(totalAssets);

      n_interp = nPoints;
      int i, j;

      // Spline arrays are 1-based. Index 0 is unused, so each array holds n_interp+1 entries.
      efficient_frontier_x = new double[n_interp + 1];
      double[] b = new double[totalAssets];
      double[] c = new double[n_interp];

      // Only the first totalAssets-1 weights are sampled and splined. The last weight is always
      // rebuilt as 1 minus the sum of the others.
      interpolate = new double[totalAssets - 1][n_interp + 1];
      efficient_frontier_y = new double[totalAssets - 1][n_interp + 1];

      // The grid runs evenly from lower to upper inclusive. For example, lower 0.05, upper 0.15
      // and nPoints 5 give 0.05, 0.075, 0.10, 0.125 and 0.15. nPoints 1 divides by zero.
      for (i = 0; i <= (n_interp-1); i++) {
        efficient_frontier_x[i + 1] =
          lower_limit_expected_return
          + i
          * (upper_limit_expected_return - lower_limit_expected_return)
          / (n_interp - 1);
        double[] weight =
            minRisk6(
                efficient_frontier_x[i + 1],
                returns,
                expectedReturn,
                totalAssets,
                lowerBounds,
                upperBounds,
                tolerance);
        for(j = 0; j <= (totalAssets - 2); j++) {
          efficient_frontier_y[j][i + 1] = weight[j];
        }
      }
      for(j = 0; j <= (totalAssets - 2); j++) {
        interpolate[j] =
          spline(efficient_frontier_x, efficient_frontier_y[j], n_interp, 0.0, 0.0);
      }
      return;
    }

    catch (NoSolutionException e) {
      // Clearing the state makes a later efficientFrontier(double, int) fail with
      // EfficientFrontierNotCalculatedException instead of reading stale samples.
      efficient_frontier_x = null;
      interpolate = null;
      efficient_frontier_y = null;
      throw new NoSolutionException(
          "The expected returns interval [Emin, Emax] is too large. There are values in it for which there is no point on the efficient frontier.");
    }
  }

  /**
   Returns the return values of the efficient frontier
   */
  public double[] expectedReturnEfficientFrontier() {
    // Drops the unused index 0 of the 1-based sample array.
    double v[] = new double[efficient_frontier_x.length-1];
    System.arraycopy(efficient_frontier_x,1,v,0,v.length);
    return v;
  }

  /**
   Returns asset weights of the efficient frontier
   */
  public double[][] assetWeightsEfficientFrontier() {
	// This transposes the samples into one row per frontier point and one column per asset. The
	// last column is 1 minus the sum of the others, so each row sums to 1.
	double[][] weights = new double[efficient_frontier_y[0].length-1][];
	for(int j =0; j<weights.length; j++){
	  weights[j] = new double[efficient_frontier_y.length+1];
	  weights[j][efficient_frontier_y.length] = 1.0;
	  for(int i =0; i<efficient_frontier_y.length; i++){
		weights[j][i] = efficient_frontier_y[i][j+1];
		weights[j][efficient_frontier_y.length] -= weights[j][i];
	  }
	}
	return weights;
  }

  /**
   Returns the points on the frontier, ie return and weights of the assets
   */
  public PointsOnEfficientFrontier getPointsOnEfficientFrontier(){
	double[] expectedReturns = expectedReturnEfficientFrontier();
	double[][] weights = assetWeightsEfficientFrontier();
	return new PointsOnEfficientFrontier(expectedReturns, weights);
  }


  public double[] portfolioRisksEfficientFrontier(double returns[][]){
	// One risk per frontier point, computed from the weight rows of assetWeightsEfficientFrontier.
	double[] risks = new double[n_interp];
	double[][] weights = assetWeightsEfficientFrontier();
	for(int i =0; i<n_interp; i++){
	  risks[i] = portfolioRisk(weights[i], returns);
	}
	return risks;
  }
  
  /**
   Determine proportions of the optimal portfolio lying on the efficient frontier
   for a given expected return, by interpolating the calculated efficient frontier.
   The weight of the last asset is set so that the weights sum up to 1.

   @param expected_return The given expected return of the desired optimal portfolio
   @param total_assets This is the number of assets in the portfolio
   @return The proportions of the return portfolio lying on the efficient frontier
   */
  public double[] efficientFrontier(
    double expected_return, int total_assets)
  throws PortfolioException, EfficientFrontierNotCalculatedException {
  	// The range check recomputes the min and max returns from the stored expected returns and the
  	// current bounds.
  	try {
  	  if (storedExpectedReturns == null)
  		throw new EfficientFrontierNotCalculatedException();
  	  //check input variable for legal boundaries
  	  double lowerBound =  minFrontierReturn(storedExpectedReturns);
  	  double upperBound =  maxFrontierReturn(storedExpectedReturns);

  	  if( expected_return < lowerBound){
  		throw new PortfolioException(
  		  "Given expected return below minimum frontier return ("
  		  + expected_return + " < " + lowerBound + ")");
  	  }
  	  if( expected_return > upperBound){
  		throw new PortfolioException(
  		  "Given expected return above maximum frontier return ("
  		  + expected_return + " > " + upperBound + ")");
  	  }

  	// The first total_assets-1 weights come from the splines. The last weight closes the sum to 1.
  	double [] weight1 = new double[total_assets];

  		for (int j = 0; j <= (total_assets - 2); j++) {
  		weight1[j] =
  				splint(efficient_frontier_x,
  				    efficient_frontier_y[j],
  				    interpolate[j],
  				    n_interp,
  				    expected_return);
  		}
  		//now ensure that the weights sum up to 1
  		weight1[total_assets - 1] = 1.0;

  		for (int i = 0; i <= (total_assets - 2); i++) {
  		weight1[total_assets - 1] -= weight1[i];
  		}
  		return weight1;
  	}
  	catch(java.lang.NullPointerException e){
  		throw new EfficientFrontierNotCalculatedException();
  	}
  	catch (PortfolioException e) {
  		throw(e);
  	}
  	catch (Exception e) {
  	return new double[]{};
  	}
    }

    /**
     * Stores the vectors of asset weight constraints. They are validated when
     * they are used, and must be set before calculating the efficient frontier
     * by the calculateEfficientFrontier method.
     */
    public void setConstraints(
    		double lowerBounds[],
    		double upperBounds[]
    )
    {
    	// Stores the caller's arrays without copying. Later edits by the caller, and the in-place
    	// gap adjustment in validateConstraints, are shared with the caller.
    	this.lowerBounds=lowerBounds;
    	this.upperBounds=upperBounds;
        manuallySetConstraints = true;
    }

    public double[] getLowerConstraints() {
    	// Fails with a NullPointerException if no bounds were set or defaulted yet.
    	double res[] = new double[lowerBounds.length];
    	for (int i=0; i<lowerBounds.length; i++)
    		res[i] = lowerBounds[i];
    	return res;
    }

    public double[] getUpperConstraints() {
    	double res[] = new double[upperBounds.length];
    	for (int i=0; i<upperBounds.length; i++)
    		res[i] = upperBounds[i];
    	return res;
    }

   /** 
    * Returns the proportions of the risk portfolio lying on the efficient frontier
    * for a given expected return.
    */
   public double[] efficientFrontier(
           double E_m,
           double covarianceMatrix[][],
           double[] expectedReturns,
           double TOL)
           throws NoSolutionException {
      int total_assets = expectedReturns.length;
      validateConstraints(total_assets);
      return minRisk6(
              E_m,
              covarianceMatrix,
              expectedReturns,
              total_assets,
              lowerBounds,
              upperBounds,
              TOL);
   }
   

   // method allowing the user to set utility function as two vectors: UX x UY (x, utility)
   public void setUtilityFunctionInterp(double[] UX, double[] UY) {
   	try{
   		utility =  new UtilityFunction(UX,UY);
   	}
      catch(Exception e){
      	throw new PortfolioException("Invalid utility function points: " + e);
      }
   }

   // method allowing user to set utility function as polynomial
   public void setUtilityFunctionPoly(double[] utilityCoefficient) {
     utility = new UtilityFunction(utilityCoefficient);
   }

   /**
    * Determines the optimal portfolio ie the one lying on the efficient frontier,
    * which has maximal utility for a given utility function.
    * The utility function is defined either by initialize object by
    * setUtilityFunctionPoly() or setUtilityFunctionInterp();
    @param lower_limit_expected_return
    @param upper_limit_expected_return
   @param covarianceMatrix
   */
   public double[][] optimalPortfolio(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      final double covarianceMatrix[][])
   throws PortfolioException {

   	final int total_assets = covarianceMatrix.length;

   	// The roots of risk(frontier weights at x) minus utility(x) are the optimal returns. This
   	// requires an efficient frontier calculated beforehand.
   	class Equation implements SimpleFunction {
   	  public double f( double x)
   	  throws PortfolioException {
   		double y1 =
   		  portfolioRisk(
   		  efficientFrontier(
   		    x,
   		    total_assets),
   		    covarianceMatrix);
   		return y1 - utility.f(x);

   	  }
       }
		Equation equation = new Equation();

    // This exception is thrown before the try, so it reaches the caller. PortfolioExceptions
    // inside the try, including Below/AboveException, reach it too; others end in an empty array.
    if(utility==null) {
      throw new UtilityFunctionNotInitializedException();
    }
       try{
   		// In order to find all solutions of the optimal problem we search for roots of the type:
   		//
   		// equation.f(alpha)=portfolioRisk(efficientFrontier(alpha,total_assets))- utility.f(alpha)
   		// equation.f(E1)*equation.f(E2)<0 and alpha belongs only to (E1,E2) interval
        //
   		// we use small intervals because the utility function is often
   		// oscillate (especially for small RA) and the equation may have
   		// multiple roots
   		//
   		  final int max = 100;
   		  double [] lower_E = new double[max + 1];
   		  double [] upper_E = new double[max + 1];
   		  // The range is scanned in 1/100 steps. For example, 0.0 to 0.2 gives a step of 0.002.
   		  // The current bracket widens by one step until its ends change sign, and then the next
   		  // bracket starts there.
   		  double step =(upper_limit_expected_return-lower_limit_expected_return)/max;
   		  int i;

   		  int number_roots = 0;
   		  lower_E[0]=lower_limit_expected_return;
   		  upper_E[0]=lower_E[0]+step;

   	  do{
   		if(equation.f(lower_E[number_roots])* equation.f(upper_E[number_roots])<0) {
   				// found interval where equation has different signs
   		  number_roots++;
   		  lower_E[number_roots]=upper_E[number_roots-1];
   		  upper_E[number_roots]=lower_E[number_roots]+step;
   		}
   		else { // equation has the same signs on the extremes
   		  upper_E[number_roots]=upper_E[number_roots]+step;
   		}
   	  }
   	  while(number_roots < max && step > 0 && upper_E[number_roots] <=
   			 upper_limit_expected_return);

   	  // Reaching 100 bracketed roots aborts rather than overflowing the bracket arrays.
   	  if(number_roots == max)
   		throw new PortfolioException("With the given investors utility function"+
   		" there are more the 100 different choices of the optimal portfolio."+
   				" Therefore, we suggest that the utility function"+
   								" is reset and this method re-applied");
   	  else
   	   		i = number_roots;

   		// With no sign change, the sign at the upper limit decides which exception reports the
   		// side the utility lies on.
   		if(i == 0) {
   		  if(equation.f(upper_limit_expected_return)>0)
   			throw new BelowException();
   		  else
   			throw new AboveException();
   	  }
   	  double[][] res = new double[i][];

   	  for(int j=0;j<=i-1;j++){
   		lower_limit_expected_return = lower_E[j];
   		upper_limit_expected_return = upper_E[j];
   		double Ex = 0.0;
   		Ex = ridders(lower_limit_expected_return,
   				 upper_limit_expected_return,
                    0.001,
                    equation);
   			res[j] = efficientFrontier(
   				  Ex,
   				  total_assets);
   	  }
   	  return res;
     }
     catch(PortfolioException e){
   		throw e;
     }
     catch(Exception e){
   		e.printStackTrace();
   		return new double[][] {};
     }
   }

   /**
      Determines the optimal portfolio ie the one lying on the efficient frontier,
      which has maximal utility for a given utility function.
      The utility function is defined either by initialize object by
      setUtilityFunctionPoly() or setUtilityFunctionInterp();
   * @param covarianceMatrix
   * @param expectedReturns
   * @return
   */
  public double[][] optimalPortfolio(
      final double covarianceMatrix[][],
      final double expectedReturns[]) {

    double lower_limit_expected_return = minFrontierReturn(expectedReturns);
    double upper_limit_expected_return = maxFrontierReturn(expectedReturns);
    return optimalPortfolio(
        lower_limit_expected_return, upper_limit_expected_return, covarianceMatrix); 
       }

   /**
    * Returns the optimal portfolio with the largest expected return.
    * @param lower_limit_expected_return
    * @param upper_limit_expected_return
    * @param covarianceMatrix
    * @return
    * @throws PortfolioException
    */
  public double[] optimalPortfolioMaxExpected(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      double covarianceMatrix[][]) 
    throws PortfolioException {
  	double [][] res;
  	res = optimalPortfolio(lower_limit_expected_return,
  	  upper_limit_expected_return,
  	  covarianceMatrix);

  	// Brackets are found in increasing order, so the last root has the largest return. An empty
  	// result throws ArrayIndexOutOfBoundsException.
  	return res[res.length-1];
   }

  /**
   * Calculates position of the market portfolio for the given assets, ie the
   * point of the efficient frontier with the largest ratio of expected return
   * to risk.
   * @param lower_limit_expected_return
   * @param upper_limit_expected_return
   * @param covarianceMatrix
   * @param total_assets
   * @return
   * @throws EfficientFrontierNotCalculatedException
   */
  public double[] marketPortfolio(
      double lower_limit_expected_return,
      double upper_limit_expected_return,
      double covarianceMatrix[][],
      int total_assets)
  throws EfficientFrontierNotCalculatedException {

    int turned = 0; //set when the search direction has just been reversed
    double scale = 1.0;
    double current_return = lower_limit_expected_return;
    double EMarket = current_return; //return for the Market Portfolio
    double MAXTheta = current_return //maximum value of the slope we are looking for
        / portfolioRisk(efficientFrontier(current_return, total_assets), covarianceMatrix);
    // Probes are spaced 1/200 of the return range apart. For example, a range of 0.1 gives density
    // 2000 and probes at +0.0005 and +0.001.
    double density = 200.0 / (upper_limit_expected_return - lower_limit_expected_return);

    int positive = 1; //variable which serves as the flag to distinguish
                      //behavior of the function
    while (true) {
      double theta0 = positive * current_return
          / portfolioRisk(efficientFrontier(current_return, total_assets), covarianceMatrix);
      double mu1 = current_return + 1.0 / density * scale;
      double theta1 = positive * mu1
          / portfolioRisk(efficientFrontier(mu1, total_assets), covarianceMatrix);
      double mu2 = current_return + 2.0 / density * scale;
      double theta2 = positive * mu2
          / portfolioRisk(efficientFrontier(mu2, total_assets), covarianceMatrix);
      double offset0 = 0.0;
      double offset1 = 1.0 / density;
      double offset2 = 2.0 / density;
      // A falling ratio reverses the search direction once by flipping positive. A second
      // consecutive drop clears turned and proceeds.
      if (theta2 < theta1) {
        if (turned != 1) {
          positive *= -1;
          turned = 1;
          continue;
        }
        positive *= -1;
        turned = 0;
      }
      // widen the bracket while the ratio keeps growing
      double factor = 3.0;
      // Widens the third probe by a factor of 1.2 each pass (3, 3.6, 4.32 ... steps) while the
      // ratio rises and stays within the upper limit.
      while (theta2 - theta1 > 0.0 && mu2 <= upper_limit_expected_return) {
        offset0 = offset1;
        offset1 = offset2;
        offset2 = factor / density;
        mu2 = current_return + factor / density * scale;
        theta0 = theta1;
        theta1 = theta2;
        theta2 = positive * mu2
            / portfolioRisk(efficientFrontier(mu2, total_assets), covarianceMatrix);
        factor *= 1.2;
      }
      double next_return;
      double next_theta;
      if (mu2 < upper_limit_expected_return) {
        // vertex of the parabola through the three points
        next_return = current_return + 0.5 * (theta0 * (offset2 * offset2 - offset1 * offset1)
            + theta1 * (offset0 * offset0 - offset2 * offset2)
            + theta2 * (offset1 * offset1 - offset0 * offset0))
            / (theta0 * (offset2 - offset1) + theta1 * (offset0 - offset2) + theta2 * (offset1 - offset0))
            * scale;
        try {
          // Every parabolic step pauses 100 ms.
          Thread.sleep(100L);
        } catch (Exception e) {}
        next_theta = positive * next_return
            / portfolioRisk(efficientFrontier(next_return, total_assets), covarianceMatrix);
        // If the parabola vertex is no better than the middle probe, the search advances to the
        // middle probe.
        if (next_theta <= theta1) {
          next_return = current_return + offset1 * scale;
          next_theta = positive * next_return
              / portfolioRisk(efficientFrontier(next_return, total_assets), covarianceMatrix);
        }
      }
      else {
        next_return = upper_limit_expected_return;
        next_theta = positive * next_return
            / portfolioRisk(efficientFrontier(next_return, total_assets), covarianceMatrix);
      }
      // Only probes evaluated in the positive orientation can become the market portfolio.
      if (positive == 1 && next_theta > MAXTheta) {
        MAXTheta = next_theta;
        EMarket = next_return;
      }
      positive *= -1;
      current_return = next_return;
      // The search ends at the upper limit, which is itself a candidate.
      if (!(next_return < upper_limit_expected_return)) {
        double upperTheta = upper_limit_expected_return
            / portfolioRisk(efficientFrontier(upper_limit_expected_return, total_assets), covarianceMatrix);
        if (upperTheta > MAXTheta) {
          EMarket = upper_limit_expected_return;
        }
        return efficientFrontier(EMarket, total_assets);
      }
    }
  }


   //------------------------------------------------------------------------
   //
   //
   //  Capital Market Line 
   //
   //
   //------------------------------------------------------------------------
   /**
    * This method calculates portfolio weights for a portfolio with the
    * given E (expectedReturn) along the Capital Market Line, which
    * defined by Market portfolio expected return and variance.
    */
   public double weightCML(
       double E, //expectedReturn const
       double EM, // = expectedReturn;
       double RiskFree) {
     // This is the fraction of wealth in the market portfolio. For example, E 0.08, EM 0.10 and
     // risk-free 0.02 give 0.75. EM equal to RiskFree divides by zero.
     double mu = (E - RiskFree) / (EM - RiskFree);
     return mu;
   }

   /**
    * This method calculates portfolio risk of the
    * portfolio which belongs to Capital Market Line.
    */
   public double riskCML(
       double E,
       double EM,
       double RiskFree, double sigmaM) {
     double mu = weightCML(E, EM, RiskFree);
     return mu * sigmaM;
   }

   /**
    * This method calculates the Beta coefficient of an asset with respect
    * to the market.
    */
   public double betaCoeff(double[] Ea, double[] EM) {

     // Both the covariance and the variance divide by n, so the n cancels in beta.
     double betaCoeff = covariance(Ea, EM) / variance(EM);
     return betaCoeff;
   }

   /**
    * Computes the asset return according to the characteristic line.
    */

   public double characteristicLine(double a, double Beta, double EM) {
   	  return a + Beta * EM;
   }

   /**
    * Computes the asset return according to the Security Market
    * Line (abbr. SML).
    */

   public double securityMarketLine(
       double RiskFree,
       double Beta,
       double EM) {
     return RiskFree + (EM - RiskFree) * Beta;

   }

  public double maxFrontierReturn(final double returns[]) {
	return portfolioReturn( maxFrontierReturnWeights(returns) ,  returns);
  }

  /**
   * This is a greedy fill. Every asset starts at its lower bound. The remaining weight Wr then
   * goes to assets in order of decreasing return, each capped at its upper bound.
   */
  public double[] maxFrontierReturnWeights(double returns[]){
    //This method finds the set of weights of assets that maximize
    //expected return within the bound constraints
    if(returns == null)
      throw new IllegalArgumentException(
  	      "The given array of expected returns is null.");
	int i,j;
    int total_population = returns.length;

	validateConstraints(total_population);
    double[] weightMaxExpectedReturn = new double[total_population];
	double Wr = 1.0;

	for(i = 0; i<total_population; i++) {
	  Wr -= lowerBounds[i];
	  // The value -1 marks an asset as not yet assigned. Real weights are always at least 0 after
	  // validateConstraints.
	  weightMaxExpectedReturn[i] = -1.0;
	}
	int ind1 = 0;
	//Now check all elements of the returns array, to find the
	//largest candidate
	for(i = 0; i < total_population; i++) {
	  double bestReturn = Double.NEGATIVE_INFINITY;
	  for(j=0;j<total_population;j++) {
		if( weightMaxExpectedReturn[j] < 0 &&
		  returns[j] > bestReturn ) {
			bestReturn = returns[j];
			ind1 = j;
		}
	  }
          // For example, with bounds [0,1] and returns {0.1, 0.3, 0.2}, the first pass gives asset
          // 2 the whole weight 1. The remaining assets stay at their lower bound 0.
          if (Wr > 0.0) {
		if(Wr + lowerBounds[ind1] < upperBounds[ind1])
		  weightMaxExpectedReturn[ind1] = Wr + lowerBounds[ind1];
		else
		  weightMaxExpectedReturn[ind1] = upperBounds[ind1];
		Wr -= (weightMaxExpectedReturn[ind1] - lowerBounds[ind1]);
	  }
          else {
        	  weightMaxExpectedReturn[ind1] = lowerBounds[ind1];
          }
	}
    return weightMaxExpectedReturn;
  }

  public double minFrontierReturn(double[] returns) {
	return portfolioReturn( minFrontierReturnWeights(returns) ,  returns);
  }

  /**
   * This mirrors maxFrontierReturnWeights, but fills assets in order of increasing return.
   */
  public double[] minFrontierReturnWeights(double[] returns){
	//This method finds set of weights of assets that minimize
	//expected return within the bound constraints
    if(returns == null)
	  throw new IllegalArgumentException(
		  "The given array of expected returns is null.");

    int i,j;
    int total_population = returns.length;
	validateConstraints(total_population);
    double[] weightMinExpectedReturn = new double[total_population];
    double Wr = 1.0;
//to make it sure that sum over all weights in set of weightMinExpectedReturn =1
    for(i = 0; i<total_population; i++){
      Wr -= lowerBounds[i];
      weightMinExpectedReturn[i] = -1;
    }
    int ind1 = 0;
//go through all values of the returns and pick up a smallest one for inclusion
    for(i = 0; i < total_population; i++) {
      double bestReturn = -1;
      for(j = 0; j < total_population; j++){
    	// A bestReturn of -1 serves as "no candidate yet", so the first unassigned asset is
    	// always taken.
    	if( weightMinExpectedReturn[j] < 0 &&
        ((bestReturn == -1) || (returns[j] < bestReturn) ) ) {
  	      bestReturn = returns[j];
  	      ind1 = j;
        }
    	}
        if (Wr > 0) {
  	    if(Wr + lowerBounds[ind1] < upperBounds[ind1])
  	      weightMinExpectedReturn[ind1] = Wr + lowerBounds[ind1];
  		else
  		  weightMinExpectedReturn[ind1] = upperBounds[ind1];

  	  Wr -= (weightMinExpectedReturn[ind1]
          - lowerBounds[ind1]);
        }
        else {
          weightMinExpectedReturn[ind1] = lowerBounds[ind1];
        }
      }
    return weightMinExpectedReturn;
  }

  private double INF = 1.0e300;
  private double [] efficient_frontier_x;
  private double [][] efficient_frontier_y;
  private double [][] interpolate = null;
  private int n_interp;

  //Global bound constraints
  private boolean manuallySetConstraints = false;
  private double lowerBounds[] = null;
  private double upperBounds[] = null;

  // utility function
  private UtilityFunction utility = null;

  private double[] storedExpectedReturns = null;


  /**
Calculates minimum-risk combination of portfolio weights on the Efficient Frontier (EF) of the N risky assets for the given expected return. The algorithm minimizes the quadratic function which is used to calculate portfolio risk, subject to the bound constraints and the expected return constraint.

@param E the expected return
@param covarianceMatrix the Covariance Matrix
@param totalExpectedReturns This is the number of assets
@param TOL Max value of the discrepancy between the actual expected return and required (demanded) expected return
@return the minimum-risk combination of portfolio weights on the Efficient Frontier in a given column vector

  */
  private double[] minRisk6(
      double E,
      double covarianceMatrix[][],
      double[] expectedReturns,
      int totalExpectedReturns,
      double lowerBounds[],
      double upperBounds[],
      double TOL)
  throws NoSolutionException{

    //
    //
    // Declaration of private function
    //
    // Portfolio variance as a function of the first nDim weights; the last
    // weight is 1 minus the sum of the others.
    final int nDim = totalExpectedReturns - 1;
    // This is the portfolio variance over the first nDim weights. The last weight is replaced by 1
    // minus their sum, which keeps the budget constraint exact during the search.
    class CostFunction implements DerivableFunction, java.io.Serializable {
	  double k1;
	  double k2;
	  public CostFunction() {
		k1 = 1.0e+5;
		k2 = 1.0e+10;
	  }

      public double f(double x[], int k) {
    	double sum=0;
    	double sum1=1.0;
    	int i,j;
    	for(i=0;i<=nDim-1;i++) {
    	  for(j=0;j<=nDim-1;j++) {
    	    sum += (covarianceMatrix[i][j]*x[i]*x[j]);
    	  }
    	}
    	for (i=0; i<=nDim-1;i++){
    	  sum1 -= x[i];
    	}
    	for (i=0; i<=nDim-1;i++){
    	  sum+=(2*covarianceMatrix[i][nDim]*x[i]*sum1);
      }
    	sum+=(covarianceMatrix[nDim][nDim]*sum1*sum1);
    	return sum;
      }
	  
      /**
       * This is the gradient of f with respect to the nDim free weights, with the dependent last
       * weight already substituted.
       */
      public void nabla(double derives[], double x[], int k) {
    	double sum1;
    	double sum;
    	int i,j;
    	
    	for(j=0;j<=nDim-1;j++){
    	  sum=0;
    	  sum1=1.0;
    	  for(i=0;i<=nDim-1;i++){
    		sum += ( covarianceMatrix[i][j]-
    	              covarianceMatrix[i][nDim]-
    	               covarianceMatrix[j][nDim]+
    	                covarianceMatrix[nDim][nDim]
    	                )*x[i];
    		sum1 -= x[i];
    	  }
    	  derives[j]=2*(sum-covarianceMatrix[nDim][nDim]+
    		    covarianceMatrix[j][nDim]);
    	}
      }
	}
	CostFunction function = new CostFunction();
  
    //
    //
    // Declaration of variables
    //
    //
    double[] weight = new double[totalExpectedReturns];
	double[] initialWeights = new double[totalExpectedReturns];
    double[][] A_matrix = new double[3+nDim][nDim];
    double[] d_vector = new double[3+nDim];
    int[] ia = new int [nDim];
    double[] b_vector = new double[nDim];
    int i, j;
	double E1,E2;
    double U;
    double A, B, halfRange;

    // The start-point shifts begin at sqrt(TOL). For example, TOL 1e-6 gives 1e-3.
    double infinitesimal = TOL;
    infinitesimal = Math.sqrt(infinitesimal);

    double[] maxWeights = maxFrontierReturnWeights(expectedReturns);
	E1 = portfolioReturn(maxWeights, expectedReturns);
    double[] minWeights = minFrontierReturnWeights(expectedReturns);
	E2 = portfolioReturn(minWeights, expectedReturns);
	// E must lie between the min-return portfolio (E2) and the max-return portfolio (E1) under the
	// current bounds.
	if(E2 > E) {
	  throw new NoSolutionException(
		  "The given value of the expected return is less than the lower bound of the expected return of the Efficient Frontier. Either lower the lower-bound constraints or increase the value of the given expected return.");
	}
	if(E1 < E) {
	  throw new NoSolutionException(
		  "The given value of the expected return is greater than the upper bound of the expected return of the Efficient Frontier. Either increase the upper-bound constraints or lower the value of the given expected return.");
	}
    // Within TOL of either end, the greedy extreme portfolio is returned directly, without
    // optimisation.
    if(E - TOL <= E2) return minWeights;
    if(E + TOL >= E1) return maxWeights;

    for(i = 0; i<(totalExpectedReturns); i++)
      weight[i] = maxWeights[i];

    // Find the smallest half-intervals between the bounds of the assets that
    // are at their upper bound (A) or at their lower bound (B)

    int atLowerCount = 0;
    int atUpperCount = 0;

    A = infinitesimal;
    B = infinitesimal;
    // Assets at their upper bound in the max-return portfolio will give up A each. Assets at their
    // lower bound will receive B each. Both shifts are limited to half of each asset's bound
    // range.
    for(i=0; i< totalExpectedReturns; i++) {

		if(maxWeights[i] == upperBounds[i]) {
			if(upperBounds[i] > lowerBounds[i]) {
				halfRange = (upperBounds[i]-lowerBounds[i])/2.0;
				if(halfRange < A )
					A = halfRange;
				atUpperCount++;
			}
		}
		else if(maxWeights[i] == lowerBounds[i] && upperBounds[i] > lowerBounds[i]) {
			halfRange = (upperBounds[i]-lowerBounds[i])/2.0;
			if(halfRange < B )
				B = halfRange;
			atLowerCount++;
		}
	}
	// These balance the shifts so that atUpperCount*A equals atLowerCount*B and the weights still
	// sum to 1. For example, atUpperCount 1, atLowerCount 2 and B 0.01 give A 0.02. A division by
	// zero occurs when no asset is at an upper bound or none is at a lower bound.
	double balancedA = B*atLowerCount/atUpperCount;
	double balancedB = A*atUpperCount/atLowerCount;
	if(balancedA<=A) {
    	  A = balancedA;
	}
	else {
    	  B = balancedB;
	}
	double minStep = B*B;

	// move away from the maximum return portfolio until the required return is reached
	do {
      for(i = 0; i < totalExpectedReturns; i++) {
		if(maxWeights[i] == upperBounds[i]) {
			weight[i] = maxWeights[i]-A;
		}
		else if(maxWeights[i] == lowerBounds[i]) {
			weight[i] = maxWeights[i]+B;
		}
	  }
      U = portfolioReturn(weight,expectedReturns);
	  A *= 0.1;
	  B *= 0.1;
    }
    while(
   		(E>U) && (B>minStep)
    );

    // If no shift lands at or above E, the search starts from the max-return portfolio itself.
    if(E>U) {
      for(i =0; i<totalExpectedReturns; i++)
	  	  weight[i] = maxWeights[i];
    }

    //
    // Translate constraints to standard convention
    // There are two sets of constraints one
    // is given as lower bounds and the second
    // as matrix multiplication (set of eq.)
    //
    //
    for(i=0; i<=(nDim-1); i++) {
      // These are the lower bounds on the free weights, used by the bounds part of the Rosen
      // search.
      b_vector[i] = Math.max(0.0, lowerBounds[i]);
      ia[i] = i;
      // Row 0 holds -1 for every free weight, with d equal to the last asset's lower bound minus
      // 1. This ties the sum of the free weights to the last weight's lower bound.
      A_matrix[0][i] = -1.0;
      // Row 1 is the target-return hyperplane written with the last weight substituted: sum of
      // (e_i - e_last) * x_i = E - e_last.
      A_matrix[1][i] = expectedReturns[i] - expectedReturns[totalExpectedReturns-1];
    }
	d_vector[0] = lowerBounds[totalExpectedReturns-1] - 1.0;
	d_vector[1] = E - expectedReturns[totalExpectedReturns - 1];
	double eps = 1.0e-7;
	int ind = 2;
	// upper bound of the last weight, which is 1 minus the sum of the others
      for(j = 0; j < nDim; j++){
         // Row 2 is sum x = 1 - upper_last, which is where the last weight reaches its upper
         // bound.
         A_matrix[ind][j] = 1;
      }
      d_vector[ind] = 1-upperBounds[totalExpectedReturns-1];
      ind++;
	// upper bounds of the other weights
    for(i=0;i<=(nDim-1);i++){
	  // An upper-bound row is added only for bounds that differ from 1 by more than 1e-7. Bounds
	  // of 1 add no row. ind ends as the number of rows used.
	  if(Math.abs(upperBounds[i]-1) > eps){
		A_matrix[ind][i] = -1;
		d_vector[ind] = -Math.min(1,upperBounds[i]);
		ind++;
      }
    }

    //Now, let's make ourselves comfortable on the EF
    multiLocalDerivLinearConstraintRosen(
        maxWeights, //result
        weight, //initial guess
        function,
        A_matrix,
        d_vector,
        nDim, //no of dimensions
        ind, //no of constraints
        ia,
        b_vector,
        nDim, //no of lower bound constraints
        TOL);

    // Rebuilds the last weight so the returned vector sums to exactly 1.
    maxWeights[totalExpectedReturns-1]=1.0;
    for(i=0; i<=nDim-1; i++) {
      maxWeights[totalExpectedReturns-1]-=maxWeights[i];
    }
    return maxWeights;
  }

  /**
   * the linear constraints in this case are:
   * W_1>0 , W_2 >-U1-W3-W4...;  W_3>0 , ..etc
   * W_1+W_2+W_3+... = 1
   * E1 = U1 * E1 + U2 * E2 + ..... /Over all of the portfolio
   * W_1 = N * L1 + (1-N) * L'1 /
   * W_2 = N * L2 + (1-N) * L'2 / Over the whole portfolio
   * W_3 = N * L3 + (1-N) * L'3 / Or correctly?..
   * ... etc
   */
  private double[] minRisk6_Bogdan(
      double E,
      double covarianceMatrix[][],
      double[] expectedReturns,
      int totalExpectedReturns,
      double lowerBounds[],
      double upperBounds[],
      double TOL)
  throws NoSolutionException {

    //
    //
    // Declaration of private function
    //
    //
      final int nDim = totalExpectedReturns - 1; 
      class CostFunction implements DerivableFunction, java.io.Serializable {
          double k1;
          double k2;
          public CostFunction() {
              k1 = 1.0e+5;
              k2 = 1.0e+10;
          }
          
          public double f(double x[], int k) {
              double sum=0;
              double sum1=1.0;
              int i,j;
              for(i=0;i<=nDim-1;i++) {
                  for(j=0;j<=nDim-1;j++) {
                      sum += (covarianceMatrix[i][j]*x[i]*x[j]);
                  }
              }
              for (i=0; i<=nDim-1;i++){
                  sum1 -= x[i];
              }
              for (i=0; i<=nDim-1;i++){
                  sum+=(2*covarianceMatrix[i][nDim]*x[i]*sum1);
              }
              sum+=(covarianceMatrix[nDim][nDim]*sum1*sum1);
              return sum;
          }
          
          public void nabla(double derives[], double x[], int k) {
              double sum1;
              double sum;
              int i,j;
              
              for(j=0;j<=nDim-1;j++){
                  sum=0;
                  sum1=1.0;
                  for(i=0;i<=nDim-1;i++){
                      sum += ( covarianceMatrix[i][j]-
                              covarianceMatrix[i][nDim]-
                              covarianceMatrix[j][nDim]+
                              covarianceMatrix[nDim][nDim]
                              )*x[i];
                      sum1 -= x[i];
                  }
                  derives[j]=2*( sum - covarianceMatrix[nDim][nDim] +
		      covarianceMatrix[j][nDim]);
              }
          }
      }
      CostFunction function = new CostFunction();
    //
    //
    // Declaration of variables
    //
    //
    double[] weight = new double[totalExpectedReturns];
	double[] initialWeights = new double[totalExpectedReturns];
    double[] df = new double[totalExpectedReturns];
    double[][] A_matrix = new double[2+nDim][nDim];
    double[] d_vector = new double[2+nDim];
    int[] ia = new int [nDim];
    double[] b_vector = new double[nDim];
    int i;
	double E1;
    double U;
    double A;

      //find index of the maximum expected return
      E1 = 0.0;
      double infinitesimal = TOL;
      infinitesimal = Math.sqrt(infinitesimal);
      int max_expret_idx = 0;
      for (i=0; i<=totalExpectedReturns-1; i++){
          if(expectedReturns[i] > E1) {
             E1 = expectedReturns[i];
             max_expret_idx = i;
          }
      }
      
	  // start point is all to the portfolio corresponding to the maximum expected return
      for (i=0; i<=totalExpectedReturns-1; i++){
          weight[i] = 0.0;
      }
      weight[max_expret_idx] = 1.0;
      
      if(E1 < E) {
          throw new NoSolutionException(
          "There is no combination of weights which can give the desired return");
      }
      
      A = infinitesimal;
      
      do {
          for(i = 0; i < totalExpectedReturns; i++) {
              initialWeights[i] = A;
          }
          initialWeights[max_expret_idx] = 1.0-totalExpectedReturns*A;
          U = portfolioReturn(initialWeights,expectedReturns);
          A /= 10.0;
      } while(
      			(E>U) &&
      			(A>TOL*TOL)
            );
      
      if (A<=TOL*TOL) return weight;

    //
    // Translate constraints to standard convention
    // There are two sets of constraints one
    // is given as lower bounds and the second
    // as matrix multiplication (set of eq.)
    //
    //
    for(i=0; i<=(nDim-1); i++) {
      ia[i] = i;
      b_vector[i] = Math.max(0.0, lowerBounds[i]);
      A_matrix[0][i] = -1.0;
      A_matrix[1][i] = expectedReturns[i] - expectedReturns[totalExpectedReturns-1];
    }
    int ind = 2;
	d_vector[0] = -1.0;
	d_vector[1] = E - expectedReturns[totalExpectedReturns - 1];
	double eps = 1.0e-7;

	// ensure that the upper bound is not greater than 1
    for(i=0;i<=(nDim-1);i++){
      if(Math.abs(upperBounds[i]-1.0) > eps) {
		A_matrix[ind][i] = -1;
		d_vector[ind] = -Math.min(1,upperBounds[i]);
		ind++;
      }
    }

      //Now, let's make ourselves comfortable on the EF
    multiLocalDerivLinearConstraintRosen(
        weight, //result
        initialWeights, //initial guess
        function,
        A_matrix,
        d_vector,
        nDim, //no of dimensions
        ind, //no of constraints
        ia,
        b_vector,
        nDim, //no of lower bound constraints
        TOL);

    weight[totalExpectedReturns-1] = 1.0;
    for(i=0; i<=(nDim-1); i++) {
      weight[totalExpectedReturns-1]-=weight[i];
    }
    return weight;
  }
  
  /**
   * the linear constraints in this case are:
   * W_1>0 , W_2 > 0... ;  W_n1+W_2+W_3+... = 1   
   * E1 =  U1 * E1 + U2 * E2 + ..... /Over all of the portfolio
   * W_1 = N * L1 + (1-N) * L'1 /
   * W_2 = N * L2 + (1-N) * L'2 / Over the whole portfolio
   * W_3 = N * L3 + (1-N) * L'3 / Or correctly?..
   * ... etc
   */
  private double[] minRisk6_Ben(
      double E,
      double covarianceMatrix[][],
      double[] expectedReturns,
      int totalExpectedReturns,
      double lowerBounds[],
      double upperBounds[],
      double TOL)
  throws NoSolutionException {

    //
    //
    // Declaration of private function
    //
    //
      final int nDim = totalExpectedReturns - 1;
    class DerivativeofVarianceofPortfolio implements DerivableFunction, java.io.Serializable {
      double k1;
      double k2;
      public DerivativeofVarianceofPortfolio() {
        k1 = 1.0e+5;
        k2 = 1.0e+10;
      }
      
      public double f(double x[], int k) {
        double sum=0;
        double sum1=1.0;
        int i,j;
        for(i=0;i<=nDim-1;i++) {
          for(j=0;j<=nDim-1;j++) {
            sum+=(covarianceMatrix[i][j]*x[i]*x[j]);
          }
        }
        for (i=0; i<=nDim-1;i++){
          sum1 -= x[i];
        }
        for (i=0; i<=nDim-1;i++){
          sum+=(2*covarianceMatrix[i][nDim]*x[i]*sum1);
        }
        sum+=(covarianceMatrix[nDim][nDim]*sum1*sum1);
        return sum;
      }

      public void nabla(double derives[], double x[], int k) {
          double sum1;
          double sum;
          int i,j;
          
          for(j=0;j<=nDim-1;j++){
              sum=0;
              sum1=1.0;
              for(i=0;i<=nDim-1;i++){
                  sum += ( covarianceMatrix[i][j]-
      			covarianceMatrix[i][nDim]-
      			covarianceMatrix[j][nDim]+
      			covarianceMatrix[nDim][nDim]
      			)*x[i];
                  sum1-=x[i];
              }
              derives[j]=2*( sum - covarianceMatrix[nDim][nDim] +
			 covarianceMatrix[j][nDim]);
          }
      }
    }
    DerivativeofVarianceofPortfolio function=
      new DerivativeofVarianceofPortfolio();
    //
    //
    // Declaration of variables
    //
    //
    double[] weight = new double[totalExpectedReturns];
    double[] initialWeights = new double[totalExpectedReturns];
    double[] df = new double[totalExpectedReturns];
    double[][] A_matrix = new double[2+nDim][nDim];
    double[] d_vector = new double[2+nDim];
    int[] ia = new int [nDim];
    double[] b_vector = new double[nDim];
    int i;
    double E1;
    double U;
    double A;
    
    //find index of the maximum expected return
    E1 = 0.0;
    double infinitesimal = TOL;
    infinitesimal = Math.sqrt(infinitesimal);
    int max_expret_idx = 0;
    for (i=0; i<=totalExpectedReturns-1; i++){
        if(expectedReturns[i] > E1) {
            E1 = expectedReturns[i];
            max_expret_idx = i;
        }
    }
    
    // start point is all to the portfolio corresponding to the maximum expected return
    for (i=0; i<=totalExpectedReturns-1; i++){
        weight[i] = 0.0;
    }
    weight[max_expret_idx] = 1.0;
    
    if(E1 < E) {
        throw new NoSolutionException(
        "There is no combination of weights which can give the desired return");
    }
    
    A = infinitesimal;

    do {
        for(i = 0; i < totalExpectedReturns; i++) {
            initialWeights[i] = A;
        }
        initialWeights[max_expret_idx] = 1.0-totalExpectedReturns*A;
        U = portfolioReturn(initialWeights,expectedReturns);
        A /= 10.0;
    } while(
      (E>U) && (A>TOL*TOL)
    );
    
    if (A<=TOL*TOL)
        return weight;

    //
    // Translate constraints to standard convention
    // There are two sets of constraints one
    // is given as lower bounds and the second
    // as matrix multiplication (set of eq.)
    //
    //
    for(i=0; i<=(nDim-1); i++) {
      ia[i] = i;
      A_matrix[0][i] = -1.0;
      A_matrix[1][i] = expectedReturns[i] - expectedReturns[totalExpectedReturns-1];
	}

	double eps = 1.0e-07;
    int ind = 2;
    for (int k=0; k<=nDim-1; k++){
	}

    multiLocalDerivLinearConstraintRosen(
        weight, //result
        initialWeights, //initial guess
        function,
        A_matrix,
        d_vector,
        nDim, //no of dimensions
        ind, //no of constraints
        ia,
        b_vector,
        nDim, //no of lower bound constraints
	TOL);
    
    weight[totalExpectedReturns-1]=1.0;
    for(i=0; i<=(nDim-1); i++) {
      weight[totalExpectedReturns-1]-=weight[i];
    }
    return weight;
  }

  //
  // Minimizes the function by Rosen's projected gradient method, subject to
  // lower bounds on the variables and to linear constraints AF*x <= dF.
  // p1: result point
  // p0: starting point
  // AF, dF: linear constraints
  // dim: dimension of the functional space
  // constraintCount: number of linear constraints
  // ia: variable index of each lower bound
  // lowerLimits: lower bounds
  // boundsCount: number of lower bounds
  // eps: precision
  // Returns the function value at the result point.
  //

  private double multiLocalDerivLinearConstraintRosen(
	double[] p1,
	double[] p0,
	DerivableFunction function,
	double[][] AF,
	double[] dF,
	int dim,
	int constraintCount,
	int[] ia,
	double[] lowerLimits,
	int boundsCount,
	double eps) {

    // The activity flags use the first boundsCount entries for the lower bounds and the following
    // constraintCount entries for the AF rows.
    double[] gradient = new double[dim];
    double[] direction = new double[dim];
    double[] multipliers = new double[boundsCount+constraintCount];
    double[] step = new double[dim];
    double[] trial = new double[dim];
    double[] distance = new double[constraintCount+boundsCount];
    double[][] unitNormals = new double[constraintCount][dim];
    double[][] activeNormals = new double[constraintCount][dim];
    int[] blocking = new int[constraintCount+boundsCount];
    boolean[] active = new boolean[constraintCount+boundsCount];

    for (int k = 0; k <= boundsCount - 1; k++) {
      active[k] = false;
    }
    for (int k = 0; k <= constraintCount - 1; k++) {
      active[boundsCount + k] = false;
    }
    double sqrtEps = Math.sqrt(eps);

    // Unit normals are used for projection. A zero row in AF would divide by zero here.
    for (int k = 0; k <= constraintCount - 1; k++) {
      double norm = 0.0;
      for (int j = 0; j <= dim - 1; j++) {
        norm += AF[k][j] * AF[k][j];
      }
      double length = Math.sqrt(norm);
      for (int j = 0; j <= dim - 1; j++) {
        unitNormals[k][j] = AF[k][j] / length;
      }
    }
    for (int j = 0; j <= dim - 1; j++) {
      p1[j] = p0[j];
    }

    restart:
    while (true) {
      int moved = 0;
      function.nabla(gradient, p1, dim);
      search:
      while (moved == 0) {
        // projected steepest descent direction
        for (int j = 0; j <= dim - 1; j++) {
          direction[j] = -gradient[j];
        }
        for (int k = 0; k <= constraintCount - 1; k++) {
          for (int j = 0; j <= dim - 1; j++) {
            activeNormals[k][j] = unitNormals[k][j];
          }
        }
        // Active lower bounds freeze their coordinate. The active hyperplane normals lose that
        // component too, so the projection stays within the active face.
        for (int k = 0; k <= boundsCount - 1; k++) {
          if (active[k]) {
            direction[ia[k]] = 0.0;
            for (int m = 0; m <= constraintCount - 1; m++) {
              if (active[boundsCount + m]) {
                activeNormals[m][k] = 0.0;
              }
            }
          }
        }
        for (int k = 0; k <= constraintCount - 1; k++) {
          normalize(activeNormals[k], dim);
        }
        // This is Gram-Schmidt over the active normals. The direction is projected onto the
        // intersection of the active hyperplanes.
        for (int k = 0; k <= constraintCount - 1; k++) {
          if (active[boundsCount + k]) {
            projection(direction, activeNormals[k], dim);
            for (int m = k + 1; m <= constraintCount - 1; m++) {
              if (active[boundsCount + m]) {
                projection(activeNormals[m], activeNormals[k], dim);
                normalize(activeNormals[m], dim);
              }
            }
          }
        }
        double normSquared = 0.0;
        for (int j = 0; j <= dim - 1; j++) {
          normSquared += direction[j] * direction[j];
        }
        function.nabla(gradient, p1, dim);
        double slope = scalarProduct(gradient, direction, dim);

        // Line search runs only while the projected direction is non-zero and points downhill.
        // Otherwise the multipliers are checked below.
        if (Math.abs(normSquared) > eps && slope < 0.0) {
          // line search along the projected direction
          double maxComponent = 0.0;
          double growthLimit = 5.0;
          double maxStep = INF;
          int blockingCount = 0;
          for (int j = 0; j <= dim - 1; j++) {
            step[j] = direction[j];
          }
          for (int j = 0; j <= dim - 1; j++) {
            if (Math.abs(step[j]) > maxComponent) {
              maxComponent = Math.abs(step[j]);
            }
          }
          // The step is scaled so its largest component is 1. The first trial point is 1/100 along
          // it.
          for (int j = 0; j <= dim - 1; j++) {
            step[j] /= maxComponent;
          }
          double f0;
          double scale;
          double f1;
          double slope0;
          double slope1;
          double low;
          double high;
          while (true) {
            f0 = function.f(p1, dim);
            // step length up to the nearest inactive constraint
            for (int k = 0; k <= boundsCount - 1; k++) {
              if (step[k] != 0.0) {
                distance[k] = (lowerLimits[ia[k]] - p1[ia[k]]) / step[ia[k]];
              } else {
                distance[k] = INF;
              }
              if (distance[k] <= maxStep && distance[k] > 0.0 && !active[k]) {
                if (distance[k] == maxStep) {
                  blockingCount++;
                } else {
                  blockingCount = 1;
                }
                maxStep = distance[k];
                blocking[blockingCount - 1] = k;
              }
            }
            for (int k = 0; k <= constraintCount - 1; k++) {
              double rate = 0.0;
              distance[boundsCount + k] = 0.0;
              for (int j = 0; j <= dim - 1; j++) {
                distance[boundsCount + k] += AF[k][j] * p1[j];
                rate += AF[k][j] * step[j];
              }
              distance[boundsCount + k] = dF[k] - distance[boundsCount + k];
              distance[boundsCount + k] /= rate;
              if (distance[boundsCount + k] <= maxStep && distance[boundsCount + k] > 0.0
                  && !active[boundsCount + k]) {
                if (distance[boundsCount + k] == maxStep) {
                  blockingCount++;
                } else {
                  blockingCount = 1;
                }
                maxStep = distance[boundsCount + k];
                blocking[blockingCount - 1] = boundsCount + k;
              }
            }
            scale = 100.0;
            double factor = 1.0;
            for (int j = 0; j <= dim - 1; j++) {
              trial[j] = p1[j] + factor / scale * step[j];
            }
            f1 = function.f(trial, dim);
            function.nabla(gradient, p1, dim);
            slope0 = scalarProduct(gradient, step, dim);
            if (slope0 > 0.0) {
              System.exit(-1);
            }
            function.nabla(gradient, trial, dim);
            slope1 = scalarProduct(gradient, step, dim);
            low = 0.0;
            high = 1.0 / scale;
            // If the first trial raises f by more than 5 times |f0|, the step is shortened to a
            // third and the constraint distances are recomputed.
            if (!(f1 - f0 > 0.0) || !((f1 - f0) / Math.abs(f0) > growthLimit)) {
              break;
            }
            // the first step grows the function too much: shorten it
            for (int j = 0; j <= dim - 1; j++) {
              step[j] /= 3.0;
            }
            maxStep = INF;
            blockingCount = 0;
          }
          // expand the bracket until the minimum is enclosed
          double factor = 2.0;
          // Doubles the trial distance (2/100, 4/100, ...) while f keeps falling and the slope
          // stays negative, so the bracket then encloses the minimum.
          while (slope1 < 0.0 && f1 - f0 < 0.0) {
            high = factor / scale;
            low = factor / (2.0 * scale);
            for (int j = 0; j <= dim - 1; j++) {
              trial[j] = p1[j] + factor / scale * step[j];
            }
            f0 = f1;
            f1 = function.f(trial, dim);
            slope0 = slope1;
            function.nabla(gradient, trial, dim);
            slope1 = scalarProduct(gradient, step, dim);
            factor *= 2.0;
          }
          // cubic interpolation inside the bracket
          while (true) {
            // Cubic interpolation uses the values and slopes at both bracket ends. The bracket
            // narrows on the side whose slope sign matches.
            double z = 3.0 * (f0 - f1) / (high - low) + slope0 + slope1;
            double w = Math.sqrt(z * z - slope0 * slope1);
            double t = high - (slope1 + w - z) * (high - low)
                / (slope1 - slope0 + 2.0 * w);
            for (int j = 0; j <= dim - 1; j++) {
              trial[j] = p1[j] + t * step[j];
            }
            double f2 = function.f(trial, dim);
            if (f0 >= f2 && f1 >= f2) {
              // A minimum past the nearest constraint stops the move on that constraint and
              // activates it. Hit lower bounds are snapped exactly to their limit.
              if (t > maxStep) {
                // stop on the blocking constraints and make them active
                for (int j = 0; j <= dim - 1; j++) {
                  p1[j] += maxStep * step[j];
                }
                for (int k = 0; k <= blockingCount - 1; k++) {
                  active[blocking[k]] = true;
                  if (blocking[k] <= boundsCount - 1) {
                    p1[ia[blocking[k]]] = lowerLimits[blocking[k]];
                  }
                }
                continue restart;
              }
              for (int j = 0; j <= dim - 1; j++) {
                p1[j] = trial[j];
              }
              moved = 1;
              continue search;
            }
            function.nabla(gradient, trial, dim);
            double slope2 = scalarProduct(gradient, step, dim);
            if (slope2 > 0.0) {
              high = t;
              f1 = function.f(trial, dim);
              slope1 = slope2;
            } else {
              low = t;
              f0 = function.f(trial, dim);
              slope0 = slope2;
            }
          }
        }

        // no descent direction: check the Lagrange multipliers of the active constraints
        int activeCount = 0;
        int released = 0;
        double fCurrent = function.f(p1, dim);
        for (int k = 0; k <= boundsCount - 1; k++) {
          if (active[k]) {
            activeCount++;
          }
        }
        for (int k = 0; k <= constraintCount - 1; k++) {
          if (active[boundsCount + k]) {
            activeCount++;
          }
        }
        double[][] activeMatrix = new double[dim][activeCount];
        double[] rhs = new double[dim];
        int column = 0;
        for (int k = 0; k <= boundsCount - 1; k++) {
          if (active[k]) {
            for (int r = 0; r <= dim - 1; r++) {
              if (r == ia[k]) {
                activeMatrix[r][column] = 1.0;
              } else {
                activeMatrix[r][column] = 0.0;
              }
            }
            column++;
          }
        }
        for (int k = 0; k <= constraintCount - 1; k++) {
          if (active[boundsCount + k]) {
            for (int r = 0; r <= dim - 1; r++) {
              activeMatrix[r][column] = AF[k][r];
            }
            column++;
          }
        }
        for (int r = 0; r <= dim - 1; r++) {
          rhs[r] = gradient[r];
        }
        // A negative multiplier releases that one constraint and the search resumes. The point is
        // optimal when none is negative. A looser tolerance is used when the step was not a
        // descent.
        if (slope >= 0.0) {
          pseudoSolveLinearSystem(multipliers, activeMatrix, rhs, dim, column, sqrtEps * 100.0);
        } else {
          pseudoSolveLinearSystem(multipliers, activeMatrix, rhs, dim, column, sqrtEps);
        }
        int index = 0;
        for (int k = 0; k <= boundsCount - 1; k++) {
          if (active[k]) {
            if (multipliers[index] < 0.0) {
              active[k] = false;
              released = 1;
              break;
            }
            index++;
          }
        }
        if (released == 1) {
          continue;
        }
        for (int k = 0; k <= constraintCount - 1; k++) {
          if (active[boundsCount + k]) {
            if (multipliers[index] < 0.0) {
              active[boundsCount + k] = false;
              released = 1;
              break;
            }
            index++;
          }
        }
        if (released != 1) {
          return fCurrent;
        }
      }
    }
  }

  private final double TINY = 1e-10;
  private final int NMAX = 50000;

  private double scalarProduct(double[] a, double[] b, int n) {
    double sum = 0.0;
    for (int i = 0; i <= n - 1; i++) {
      sum += a[i] * b[i];
    }
    return sum;
  }

  private boolean isInHiperplane(double[] normal, double[] x, double d, int n, double eps) {
    double sum = 0.0;
    for (int i = 0; i <= n - 1; i++) {
      sum += normal[i] * x[i];
    }
    if (Math.abs(sum - d) == 0.0) {
      return true;
    }
    return false;
  }

  private boolean isInsideConstraints(double[] x, double[][] A, double[] d, int n, int constraintCount) {
    for (int k = 0; k <= constraintCount - 1; k++) {
      double sum = 0.0;
      for (int j = 0; j <= n - 1; j++) {
        sum += A[k][j] * x[j];
      }
      if (sum < d[k]) {
        return false;
      }
    }
    return true;
  }

  private void firstIntersection(double[] result, double[] direction, double[][] A, double[] d, int n) {
    for (int k = 0; k <= n - 1; k++) {
      result[k] = 0.0;
      for (int j = 0; j <= n - 1; j++) {
        result[k] += A[k][j] * direction[j];
      }
      result[k] = d[k] / result[k];
    }
  }

  // Least squares (rows >= cols) or minimum norm (rows < cols) solution of
  // matrix * solution = rhs by Givens rotations; matrix and rhs are overwritten.
  private void pseudoSolveLinearSystem(double[] solution, double[][] matrix, double[] rhs,
      int rows, int cols, double tolerance) {
    // Rows >= cols uses a Givens QR least-squares solve. With a square matrix the last column has
    // no row below it, hence rows-2.
    if (rows >= cols) {
      int lastColumn;
      if (rows == cols) {
        lastColumn = rows - 2;
      } else {
        lastColumn = cols - 1;
      }
      for (int k = 0; k <= lastColumn; k++) {
        for (int r = k + 1; r <= rows - 1; r++) {
          double sumSquares = matrix[k][k] * matrix[k][k] + matrix[r][k] * matrix[r][k];
          double norm;
          double cos;
          double sin;
          if (matrix[r][k] == 0.0) {
            norm = matrix[k][k];
            cos = 1.0;
            sin = 0.0;
          } else {
            norm = Math.sqrt(sumSquares);
            cos = matrix[k][k] / norm;
            sin = matrix[r][k] / norm;
          }
          matrix[k][k] = norm;
          matrix[r][k] = 0.0;
          for (int c = k + 1; c <= cols - 1; c++) {
            double tmp = matrix[k][c];
            matrix[k][c] = cos * matrix[k][c] + sin * matrix[r][c];
            matrix[r][c] = -sin * tmp + cos * matrix[r][c];
          }
          double tmp = rhs[k];
          rhs[k] = cos * rhs[k] + sin * rhs[r];
          rhs[r] = -sin * tmp + cos * rhs[r];
        }
      }
      for (int k = cols - 1; k >= 0; k--) {
        solution[k] = rhs[k] / matrix[k][k];
        for (int r = 0; r <= k - 1; r++) {
          rhs[r] -= matrix[r][k] * solution[k];
        }
      }
      return;
    }
    // For rows < cols, column rotations give the minimum-norm solution. rotation accumulates them,
    // so solution = rotation^T * partial.
    double[][] rotation = new double[cols][cols];
    double[] partial = new double[cols];
    for (int r = 0; r <= cols - 1; r++) {
      for (int c = 0; c <= cols - 1; c++) {
        if (r == c) {
          rotation[r][c] = 1.0;
        } else {
          rotation[r][c] = 0.0;
        }
      }
    }
    for (int k = 0; k <= rows - 1; k++) {
      for (int c = k + 1; c <= cols - 1; c++) {
        double norm = Math.sqrt(matrix[k][k] * matrix[k][k] + matrix[k][c] * matrix[k][c]);
        double cos = matrix[k][k] / norm;
        double sin = matrix[k][c] / norm;
        matrix[k][k] = norm;
        matrix[k][c] = 0.0;
        for (int r = k + 1; r <= rows - 1; r++) {
          double tmp = matrix[r][k];
          matrix[r][k] = cos * matrix[r][k] + sin * matrix[r][c];
          matrix[r][c] = -sin * tmp + cos * matrix[r][c];
        }
        for (int r = 0; r <= cols - 1; r++) {
          double tmp = rotation[k][r];
          rotation[k][r] = cos * rotation[k][r] + sin * rotation[c][r];
          rotation[c][r] = -sin * tmp + cos * rotation[c][r];
        }
      }
    }
    for (int k = 0; k <= rows - 1; k++) {
      partial[k] = rhs[k] / matrix[k][k];
      for (int r = k + 1; r <= rows - 1; r++) {
        rhs[r] -= partial[k] * matrix[r][k];
      }
    }
    for (int k = rows + 1; k <= cols - 1; k++) {
      partial[k] = 0.0;
    }
    for (int c = 0; c <= cols - 1; c++) {
      solution[c] = 0.0;
      for (int k = 0; k <= cols - 1; k++) {
        solution[c] += rotation[k][c] * partial[k];
      }
    }
  }

  // removes from vector its component along the unit vector
  private void projection(double[] vector, double[] unit, int n) {
    double product = scalarProduct(unit, vector, n);
    for (int i = 0; i <= n - 1; i++) {
      vector[i] -= product * unit[i];
    }
  }

  private void normalize(double[] vector, int n) {
    double sum = 0.0;
    for (int i = 0; i <= n - 1; i++) {
      sum += vector[i] * vector[i];
    }
    if (sum == 0.0) {
      return;
    }
    double length = Math.sqrt(sum);
    for (int i = 0; i <= n - 1; i++) {
      vector[i] /= length;
    }
  }


  /**
   * Returns second derivatives for 1-based arrays x[1..n] and y[1..n], with x strictly increasing.
   * End slopes above 0.99e30 give a natural spline. Every caller passes 0.0, so both end slopes
   * are clamped to zero.
   */
  private double[] spline(
      double x[],
      double y[],
      int n,
      double yp1,
      double ypn)
//second derivatives of the cubic spline through the points x[1..n], y[1..n]
{
  double[] u = new double[n+1];
  double[] y2 = new double[n+1];
  double p;
  double qn;
  double sig;
  double un;

  if (yp1 > 0.99e30)
  {
    y2 [1] = 0.0;
    u [1] = 0.0;
  }
  else
  {
    y2 [1] = -0.5;
    u [1] = (3.0/(x[2] - x[1]))* ((y[2] - y[1])/(x[2] - x[1]) - yp1);
  }
  for (int i = 2; i <=n-1; i++)
  {
    sig = (x[i] - x[i-1])/(x[i+1] - x[i-1]);
    p = sig*y2[i - 1]+2.0;
    y2[i] = (sig - 1.0)/p;
    u[i] = (y[i+1] - y[i])/(x[i+1] - x[i]) -
           (y[i] - y[i - 1])/(x[i] - x[i - 1]);
    u[i] = (6.0*u[i]/(x[i+1] - x[i-1]) - sig*u[i - 1])/p;
  }
  if (ypn > 0.99e30)
  {
    qn = 0.0;
    un = 0.0;
  }
  else
  {
    qn = 0.5;
    un = (3.0/(x[n] - x[n - 1]))*(ypn - (y[n] - y[n - 1])/
                                  (x[n] - x[n - 1]));
  }
  y2[n] = (un - qn*u[n - 1])/(qn*y2[n - 1]+1.0);
  for (int k = n-1; k >= 1; k--)
  {
    y2[k] = y2[k]*y2[k+1]+u[k];
  }
  return y2;
}

/**
 * Bisection finds the knot interval, so xa must be ascending and 1-based. x outside the knots
 * extrapolates from the end interval. Duplicate knots return 0.
 */
private double splint(double xa[], double ya[], double y2a[], int n, double x)
{
  double h, b, a;
  double y;
  int klo, khi, k;

  y = 0;
  klo = 1;
  khi = n;
  while(khi - klo > 1)
  {
    k = khi+klo;
    k = k >> 1;
    if (xa[k] > x)
    {
      khi = k;
    }
    else
    {
      klo = k;
    }
  }
  h = xa[khi] - xa[klo];
  if (h == 0.0)
  {
    return 0.0;
  }
  a = (xa[khi] - x)/ h;
  b = (x - xa[klo])/ h;
  y = a*ya[klo] + b*ya[khi]+ 
     ((a*a*a - a)*y2a[klo]+(b*b*b - b)*y2a[khi]) * h*h / 6.0;
  return y;
}

// Returns root of a function froma within a bracketing interval

  private double ridders(double x1, double x2, double xacc, SimpleFunction func)
  throws PortfolioException
  {

    int j;
    int MAXIT = 1000;
    double ans, fh, fl, fm, fnew, s, xh, xl, xm, xnew;

    ans = x1;

    fl = func.f(x1);
    fh = func.f(x2);
    if ((fl > 0.0 && fh < 0.0) || (fl < 0.0 && fh > 0.0))
    {
      xl = x1;
      xh = x2;
      for (j = 1; j <= MAXIT; j++)
      {
        xm = 0.5*(xl+xh);
        fm = func.f(xm);
        s = Math.sqrt(fm*fm - fl*fh);
        if (s == 0.0)
        {
          return ans;
        }
        xnew = xm + (xm - xl)*((fl >= fh ? 1.0 : -1.0)*fm/s);
        if (j > 1 && Math.abs(xnew - ans) <= xacc)
        {
          return ans;
        }
        ans = xnew;
        fnew = func.f(ans);
        if (fnew == 0.0)
        {
          return ans;
        }
        if (fm * fnew <= 0.0)
        {
          xl = xm;
          fl = fm;
          xh = ans;
          fh = fnew;
        }
        else if (fl * fnew <= 0.0)
        {
          xh = ans;
          fh = fnew;
        }
        else if (fh * fnew <= 0.0)
        {
          xl = ans;
          fl = fnew;
        }

        if (Math.abs(xh - xl) <= xacc)
        {
          return ans;
        }
      }
      return Double.NaN; //"ridders exceed maximum iterations";
    }
    else
    {
      if (fl == 0.0)
      {
        return x1;
      }
      if (fh == 0.0)
      {
        return x2;
      }
      return Double.NaN; //"root must be bracketed in ridders";
    }
  }

  /**
   * Returns |a| carrying the sign of b, or 0 when b is 0. For example, SIGN(3, -2) is -3. Only
   * valid for a >= 0.
   */
  private double SIGN(double a, double b)
  {
    if (b < 0.0)
    {
      return -a;
    }
    else if (b > 0.0)
    {
      return a;
    }
    else
    {
      return 0.0;
    }
  }

  }

  interface DerivableFunction extends Function {
      void nabla(double dest[], double x[], int k);
  }

  interface Function {
      double f(double x[], int k);

  }

  interface SimpleFunction {
      double f( double x) throws PortfolioException;
  }

  /**
   * Shared by every Markowitz instance in the JVM, because the field is static. The budget is
   * therefore 2600 calls per JVM, not per object.
   */
  private static int creditsLeft = 2600;

  /**
   * Every public wrapper calls this before delegating, so a call uses one credit even when the
   * delegated work then throws. At zero, every later call fails until the JVM restarts.
   */
  private void payUp() throws MarkowitzDemoException {
    
    if (this.creditsLeft == 0)
      throw new MarkowitzDemoException("The demo version of the `Markowitz' class became unavailable after 2600 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");

    this.creditsLeft--;
  }
  
}
