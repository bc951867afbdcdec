/*
 * Computes mean-variance portfolio figures: historical means and covariances, the range of
 * reachable portfolio returns under per-asset weight bounds, minimum-risk weights for a target
 * return, a sampled and spline-interpolated efficient frontier, a return-to-risk search for the
 * market portfolio, and capital market line conversions. Every public method of the outer class
 * first spends one credit from a static counter in payUp and then delegates to a private nested
 * implementation. That implementation keeps state between calls: the weight bounds (set by the
 * caller or filled with defaults during validation) and the sampled frontier with its spline data.
 * The frontier must therefore be calculated before marketPortfolio can interpolate it. Each
 * frontier point is found by a gradient projection solver that works on all weights but the last,
 * which is recovered as 1 minus their sum.
 */
package syvodex.lib.finance.portfolio;

import java.io.Serializable;

/**
 * This class encapsulates some methods helpful in analyzing the risk/return characteristics of stocks. It
 * provides methods for calculating the efficient frontier, which is the graphic representation of the optimal
 * set of assets for investing with respect to mean-risk efficiency criteria. Also, it provides methods for
 * analyzing the market return, risk, covariance and other concepts essential to portfolio theory and the
 * Capital Asset Pricing Model.
 *
 * <p>
 *
 * Simply construct an object of type <code>CapitalMarket</code> and invoke methods of interest.
 * <code>IllegalArgumentException</code>s will be thrown as mandated by constraints of the function arguments.
 * Each public call consumes one of a limited number of demo credits.
 */
public class CapitalMarket implements Serializable{
    /**
     * The only instance state: all bounds and frontier data live inside this object, so two
     * CapitalMarket objects never see each other's frontier or constraints.
     */
    private CapitalMarketImplementation reference = null;

    /**
     * Constructs an object of the type <code>CapitalMarket</code>. Invoke its methods to compute such common
     * financial values as mean returns, efficient frontier, market portfolio, risk measures, etc.
     *
     */
    public CapitalMarket() {
        // Each wrapper gets a fresh implementation with no bounds set, so the first validating
        // call installs the defaults of 0 and 1 per asset.
        reference = new CapitalMarketImplementation();
    }

    /**
     * The same as <code>calculateEfficientFrontier</code> method discussed in the
     * <code>CapitalMarketImplementation</code> class.
     *
     *
     */
    public void calculateEfficientFrontier(double minRange, double maxRange,
                                           double[][] returns,
                                           double[] expectedReturns,
                                           int points,
                                           double tolerance) throws
        NoSolutionException, CapitalMarketDemoException {
        // The credit is spent before delegating, so it is consumed even when the delegated call
        // then throws NoSolutionException or IllegalArgumentException.
        payUp();
        // The implementation first clips minRange and maxRange to the returns reachable within the
        // current bounds, then samples the frontier; the returns argument is read there as a
        // covariance matrix.
        reference.calculateEfficientFrontier(minRange, maxRange, returns,
                                             expectedReturns, points,
                                             tolerance);
    }

    /**
     * The same as <code>calculateEfficientFrontier</code> method discussed in the
     * <code>CapitalMarketImplementation</code> class.
     *
     */
    public void calculateEfficientFrontier(double[][] returns,
                                           double[] expectedReturns,
                                           int points, double tolerance) throws
        CapitalMarketDemoException {
        // Samples the frontier over the whole reachable return range, from the greedy
        // minimum-return allocation to the greedy maximum-return allocation.
        payUp();
        reference.calculateEfficientFrontier(returns, expectedReturns, points,
                                             tolerance);
    }

    /**
     * The same as <code>setConstraints</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public void setConstraints(double[] lowerBounds,
                               double[] upperBounds) throws
        CapitalMarketDemoException {
        payUp();
        // The arrays are stored as given, not copied, and are only checked on the next validating
        // call; equal lower and upper entries can later be nudged apart by 1.E-10 in place.
        reference.setConstraints(lowerBounds, upperBounds);
    }


    /**
     * The same as <code>getLowerConstraints</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] getLowerConstraints() throws CapitalMarketDemoException {
        payUp();
        // Returns a fresh copy; before setConstraints or any validating call the stored bounds are
        // still null, and reading their length then throws NullPointerException.
        return reference.getLowerConstraints();
    }


    /**
     * The same as <code>getUpperConstraints</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] getUpperConstraints() throws CapitalMarketDemoException {
        payUp();
        // Copy semantics match getLowerConstraints: editing the returned array does not change the
        // bounds used by later calculations.
        return reference.getUpperConstraints();
    }


    /**
     * The same as <code>minFrontierReturn</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double minFrontierReturn(double[] expectedReturns) throws
        CapitalMarketDemoException {
        payUp();
        // Validation runs first, so a call with no bounds set installs the defaults of 0 and 1 for
        // expectedReturns.length assets.
        return reference.minFrontierReturn(expectedReturns);
    }


    /**
     * The same as <code>minFrontierReturnWeights</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] minFrontierReturnWeights(double[] expectedReturns) throws
        CapitalMarketDemoException {
        payUp();
        // The weights come from a greedy fill that gives the lowest-return assets as much weight
        // as their upper bounds allow.
        return reference.minFrontierReturnWeights(expectedReturns);
    }


    /**
     * The same as <code>maxFrontierReturn</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double maxFrontierReturn(double[] expectedReturns) throws
        CapitalMarketDemoException {
        payUp();
        // Equals the dot product of expectedReturns with the weights from
        // maxFrontierReturnWeights.
        return reference.maxFrontierReturn(expectedReturns);
    }


    /**
     * The same as <code>maxFrontierReturnWeights</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] maxFrontierReturnWeights(double[] expectedReturns) throws
        CapitalMarketDemoException {
        payUp();
        // Always returns one weight per asset; each weight lies between that asset's lower and
        // upper bounds.
        return reference.maxFrontierReturnWeights(expectedReturns);
    }


    /**
     * The same as <code>marketPortfolio</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] marketPortfolio(double minRange, double maxRange,
                                    double[][] returns) throws
        EfficientFrontierNotCalculatedException, CapitalMarketDemoException {
        payUp();
        // The third argument arrives in the implementation's cov parameter and is used as a
        // covariance matrix; if no frontier is stored, the internal NullPointerException is
        // reported as EfficientFrontierNotCalculatedException.
        return reference.marketPortfolio(minRange, maxRange, returns);
    }


    /**
     * The same as <code>marketPortfolio</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double[] marketPortfolio(double[][] returns,
                                    double[] expectedReturns) throws
        EfficientFrontierNotCalculatedException, CapitalMarketDemoException {
        payUp();
        // The search range is the full reachable return range for expectedReturns, and the first
        // argument again serves as the covariance matrix.
        return reference.marketPortfolio(returns, expectedReturns);
    }


    /**
     * The same as <code>marketPortfolioExpectedReturn</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double marketPortfolioExpectedReturn(double[] marketWeights,
                                                double[][] returns) throws
        CapitalMarketDemoException {
        payUp();
        // returns holds one row per asset of historical returns; each row is averaged and weighted
        // by marketWeights.
        return reference.marketPortfolioExpectedReturn(marketWeights, returns);
    }


    /**
     * The same as <code>marketPortfolioRisk</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double marketPortfolioRisk(double[] marketWeights,
                                      double[][] covariance) throws
        CapitalMarketDemoException {
        payUp();
        // Computes the square root of marketWeights' quadratic form with the covariance matrix.
        return reference.marketPortfolioRisk(marketWeights, covariance);
    }


    /**
     * The same as <code>weightCML</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double weightCML(double targetReturn, double marketPortfolioReturn,
                            double riskFreeReturn) throws
        CapitalMarketDemoException {
        payUp();
        // Gives the fraction of wealth to put in the market portfolio so that the mix with the
        // risk-free asset earns targetReturn.
        return reference.weightCML(targetReturn, marketPortfolioReturn,
                                   riskFreeReturn);
    }


    /**
     * The same as <code>returnCML</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double returnCML(double weight, double marketPortfolioRisk,
                            double marketPortfolioReturn,
                            double riskFreeReturn) throws
        CapitalMarketDemoException {
        payUp();
        // The value passed as weight reaches the implementation's parameter named risk and is
        // divided by marketPortfolioRisk there.
        return reference.returnCML(weight, marketPortfolioRisk,
                                   marketPortfolioReturn, riskFreeReturn);
    }


    /**
     * The same as <code>riskCML</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double riskCML(double targetReturn, double mktPtf_Return,
                          double riskFreeReturn, double mktPtf_Risk) throws
        CapitalMarketDemoException {
        payUp();
        // Equals weightCML(targetReturn, mktPtf_Return, riskFreeReturn) multiplied by mktPtf_Risk.
        return reference.riskCML(targetReturn, mktPtf_Return, riskFreeReturn,
                                 mktPtf_Risk);
    }


    /**
     * The same as <code>weight2Risk</code> method discussed in the <code>CapitalMarketImplementation</code>
     * class.
     *
     */
    public double weight2Risk(double weight, double marketPortfolioRisk) throws
        CapitalMarketDemoException {
        payUp();
        // Scales the market risk by the fraction invested in the market portfolio.
        return reference.weight2Risk(weight, marketPortfolioRisk);
    }


    /**
     * Holds all numerical routines plus the mutable state declared further down: the bounds, the
     * manual-bounds flag, the sampled frontier grid, its weights, the spline second derivatives
     * and the stored expected returns.
     */
    private static class CapitalMarketImplementation implements Serializable {
        private UtilityFunction u = null;
        private static final int ENTRIES = 1000;

        /**
         * Starts with no frontier and no bounds; every frontier and bound field stays null until a
         * validating or frontier call fills it.
         */
        public CapitalMarketImplementation() {
            u = null;
        }

        /**
         * Probability-weighted covariance: the sum over i of asset_prob[i]·(v1[i]−E1)·(v2[i]−E2),
         * where E1 and E2 are the weighted means. For example p={0.5,0.5} and v1=v2={0,2} give
         * means of 1 and a result of 0.5·1+0.5·1 = 1.
         */
        public double covariance(double[] asset_prob, double[] v1,
                                 double[] v2) {
            int n = asset_prob.length;

            double s = 0.0;
            for (int i = 0; i <= n - 1; i++) {
                // Both means are recomputed on every pass, so the cost grows with the square of
                // the length; the loop length comes from asset_prob, which v1 and v2 must be at
                // least as long as.
                s += asset_prob[i] * (v1[i] - expectedReturn(asset_prob, v1)) *
                    (v2[i] - expectedReturn(asset_prob, v2));
            }
            return s;
        }

        /**
         * Population covariance that divides by n rather than n−1. For example v1={1,3} and
         * v2={2,6} have means 2 and 4, and (−1)(−2)+(1)(2) = 4, giving 4/2 = 2.
         */
        private double covariance(double[] v1, double[] v2) {
            int n = v1.length;

            double s = 0.0;

            double tempV1sum = 0.0;
            double tempV2sum = 0.0;
            for (int i = 0; i <= n - 1; i++) {
                tempV1sum += v1[i];
                tempV2sum += v2[i];
            }
            // With empty vectors n is 0, and both averages and the result become NaN from 0.0/0.
            double v1avg = tempV1sum / n;
            double v2avg = tempV2sum / n;

            for (int i = 0; i <= n - 1; i++) {
                s += (v1[i] - v1avg) * (v2[i] - v2avg);
            }
            // Dividing by n makes the variance of {1,3} equal 1, not the sample value 2.
            return s / n;
        }

        /**
         * Covariance of a vector with itself, so {1,3} gives 1 because of the population divisor.
         */
        private double variance(double[] v) {
            return covariance(v, v);
        }

        /**
         * Weighted sum of outcomes; the probabilities are not checked to sum to 1, so the result
         * is simply the dot product.
         */
        public double expectedReturn(double[] asset_prob, double[] v) {
            int n = asset_prob.length;

            double s = 0.0;
            for (int i = 0; i <= n - 1; i++) {
                s += asset_prob[i] * v[i];
            }

            return s;
        }

        /**
         * Entry [i][j] is the probability-weighted covariance of rows i and j; each row holds one
         * asset's outcomes, and the result is symmetric.
         */
        private double[][] covarianceMatrix(double[] asset_prob,
                                            double[][] v) {
            int dim = v.length;

            double[][] cv = new double[dim][dim];

            for (int i = 0; i <= dim - 1; i++) {
                for (int j = 0; j <= dim - 1; j++) {
                    cv[i][j] = covariance(asset_prob, v[i], v[j]);
                }
            }
            return cv;
        }

        /**
         * The same layout as the probability version but with equal weights and the population
         * divisor, so each diagonal entry is that asset's population variance.
         */
        private double[][] covarianceMatrix(double[][] v) {
            int dim = v.length;

            double[][] cv = new double[dim][dim];

            for (int i = 0; i <= dim - 1; i++) {
                for (int j = 0; j <= dim - 1; j++) {
                    cv[i][j] = covariance(v[i], v[j]);
                }
            }
            return cv;
        }

        /**
         * Returns the mean of each asset's row; the count comes from row 0, so all rows are
         * assumed to be that long, and there must be at least one row.
         */
        public double[] expectedReturns(double[][] returns) {
            int noOfAssets = returns.length;
            // For a row {1,2,3}, the three values sum to 6 and dividing by the 3 years gives 2.
            int noOfYears = returns[0].length;

            double[] er = new double[noOfAssets];

            for (int i = 0; i <= noOfAssets - 1; i++) {
                er[i] = 0;
                for (int j = 0; j <= noOfYears - 1; j++) {
                    er[i] += returns[i][j];
                }
                // Zero years would divide by zero and leave NaN in every entry.
                er[i] /= noOfYears;
            }
            return er;
        }

        /**
         * Quadratic form wᵀCw. With w={0.5,0.5} and C=[[0.04,0],[0,0.09]] it gives 0.25·0.04 +
         * 0.25·0.09 = 0.0325.
         */
        private double portfolioVariance(double[] weights,
                                         double[][] covMatrix) {
            double s = 0;
            int n = weights.length;
            for (int i = 0; i <= n - 1; i++) {
                for (int j = 0; j <= n - 1; j++) {
                    s += weights[i] * weights[j] * covMatrix[i][j];
                }
            }
            return s;
        }

        /**
         * Standard deviation of the portfolio; the example above gives the square root of 0.0325,
         * about 0.1803.
         */
        private double portfolioRisk(double[] weights, double[][] covMatrix) {
            return Math.sqrt(portfolioVariance(weights, covMatrix));
        }

        /**
         * Dot product of weights and expected returns; the length comes from weights. For example
         * {0.5,0.5} with {0.1,0.2} gives 0.15.
         */
        private double portfolioReturn(double[] weights,
                                       double[] expectedReturns) {
            double s = 0;
            int n = weights.length;
            for (int i = 0; i <= n - 1; i++) {
                s += weights[i] * expectedReturns[i];
            }
            return s;
        }

        /**
         * Checks and repairs the stored bounds for noOfAssets assets. Missing or short bounds are
         * replaced by 0 and 1 only when setConstraints was never called; manually set arrays are
         * never replaced and throw instead. Each bound must lie in [0,1] with lower ≤ upper, the
         * lowers must sum to at most 1 and the uppers to at least 1, so that some weight vector
         * summing to 1 exists.
         */
        private void validateConstraints(int noOfAssets) throws
            IllegalArgumentException {
            // check the constraint vectors
            if (!manuallySetConstraints &&
                (upperBounds == null || upperBounds.length < noOfAssets)) {
                upperBounds = new double[noOfAssets];
                for (int i = 0; i <= noOfAssets - 1; i++) {
                    upperBounds[i] = 1;
                }
            }
            if (!manuallySetConstraints &&
                (lowerBounds == null || lowerBounds.length < noOfAssets)) {
                lowerBounds = new double[noOfAssets];
                for (int i = 0; i <= noOfAssets - 1; i++) {
                    lowerBounds[i] = 0;
                }
            }
            // Reached with manual bounds only, since defaults always have at least noOfAssets
            // entries; extra entries beyond noOfAssets are allowed and ignored.
            if (lowerBounds.length < noOfAssets) {
                throw new
                    IllegalArgumentException("The number of lower bounds is less than the total number of assets (" +
                                             lowerBounds.length + " < " +
                                             noOfAssets +
                                             "). Please provide lower bounds and upper bounds for all assets.");
            }
            if (upperBounds.length < noOfAssets) {
                throw new
                    IllegalArgumentException("The number of upper bounds is less than the total number of assets (" +
                                             upperBounds.length + " < " +
                                             noOfAssets +
                                             "). Please provide lower bounds and upper bounds for all assets.");
            }

            // check if the indicated constraints are feasible
            for (int i = 0; i < noOfAssets; i++) {
                // The checks run per asset in order, so the message names the first asset (counted
                // from 1) whose bound fails.
                if (lowerBounds[i] < 0) {
                    throw new
                        IllegalArgumentException("Lower bound for asset number `" +
                                                 (i + 1) +
                                                 "' is less than 0. Please provide lower bounds within 0 and 1.");
                }
                if (upperBounds[i] > 1) {
                    throw new
                        IllegalArgumentException("Upper bound for asset number `" +
                                                 (i + 1) +
                                                 "' greater than 1. Please provide upper bounds within 0 and 1.");
                }
                if (lowerBounds[i] > 1) {
                    throw new
                        IllegalArgumentException("Lower bound for asset number `" +
                                                 (i + 1) +
                                                 "' is greater than 1. Please provide lower bounds within 0 and 1.");
                }
                if (upperBounds[i] < 0) {
                    throw new
                        IllegalArgumentException("Upper bound for asset number `" +
                                                 (i + 1) +
                                                 "' less than 0. Please provide upper bounds within 0 and 1.");
                }
                if (lowerBounds[i] > upperBounds[i]) {
                    throw new
                        IllegalArgumentException("Lower bound for asset number `" +
                                                 (i + 1) +
                                                 "' greater than corresponding upper bound (" +
                                                 lowerBounds[i] + " > " +
                                                 upperBounds[i] + ")");
                }
                // Equal bounds are widened by 1.E-10 so the solver keeps a non-empty interval. For
                // example 0.3/0.3 becomes 0.3/0.3000000001; when both are 1, the lower bound moves
                // down instead, and the stored arrays are changed in place.
                if (lowerBounds[i] == upperBounds[i]) {
                    double eps = 1.E-10;
                    if (upperBounds[i] <= 1.0 - eps) {
                        upperBounds[i] += eps;
                    }
                    else if (lowerBounds[i] >= eps) {
                        lowerBounds[i] -= eps;
                    }
                }
            }
            // If the lowers summed to more than 1, every feasible vector would exceed the budget;
            // for example lowers 0.6 and 0.5 throw here.
            double temp = 0;
            for (int i = 0; i < noOfAssets; i++) {
                temp += lowerBounds[i];
            }
            if (temp > 1) {
                throw new
                    IllegalArgumentException("The sum of all lower bounds is greater than 1. Please provide lower bounds whose sum is less than or equal to 1.");
            }
            temp = 0;
            for (int i = 0; i < noOfAssets; i++) {
                temp += upperBounds[i];
            }
            if (temp < 1) {
                throw new
                    IllegalArgumentException("The sum of all upper bounds is less than 1. Please provide upper bounds whose sum is greater than or equal to 1.");
            }
        }

        /**
         * Uses the full reachable range, so the first and last sampled points are the greedy
         * minimum-return and maximum-return allocations.
         */
        public void calculateEfficientFrontier(double[][] returns,
                                               double[] expectedReturns,
                                               int points, double tolerance) throws
            NoSolutionException {
            calculateEfficientFrontier_Internal(minFrontierReturn(
                expectedReturns), maxFrontierReturn(expectedReturns),
                                                returns, expectedReturns,
                                                points, tolerance);
        }

        /**
         * Requested limits outside the reachable range are pulled in. For example, with a
         * reachable range of 0.04 to 0.12, a request for 0.0 to 0.2 samples from 0.04 to 0.12;
         * limits inside the range are kept.
         */
        public void calculateEfficientFrontier(double minRange,
                                               double maxRange,
                                               double[][] returns,
                                               double[] expectedReturns,
                                               int points, double tolerance) throws
            NoSolutionException {
            double minE = minFrontierReturn(expectedReturns);
            double maxE = maxFrontierReturn(expectedReturns);
            if (minRange < minE) {
                minRange = minE;
            }
            if (maxRange > maxE) {
                maxRange = maxE;
            }
            calculateEfficientFrontier_Internal(minRange, maxRange, returns,
                                                expectedReturns, points,
                                                tolerance);
        }

        // Samples the frontier at evenly spaced expected returns (indices 1..points) and fits a spline
        // through the weights of every asset but the last one.
        private void calculateEfficientFrontier_Internal(double minRange,
                                                         double maxRange,
                                                         double[][] returns,
                                                         double[] expectedReturns,
                                                         int points,
                                                         double tolerance) throws
            NoSolutionException {
            // The arrays use indices 1..points and leave index 0 unused, because spline and splint
            // work 1-based; points needs to be at least 2, since the spacing divides by points−1.
            try {
                // Kept so that efficientFrontier(double,int) can later recompute the allowed
                // return range without the caller passing the returns again.
                storedExpectedReturns = expectedReturns;
                int noOfAssets = expectedReturns.length;
                validateConstraints(noOfAssets);
                n_interp = points;
                efficient_frontier_x = new double[points + 1];
                // Only noOfAssets−1 weight rows are stored; the last asset's weight is always
                // rebuilt later as 1 minus the others.
                interpolate = new double[noOfAssets - 1][points + 1];
                efficient_frontier_y = new double[noOfAssets - 1][points + 1];
                for (int i = 0; i <= points - 1; i++) {
                    // Evenly spaced targets: with minRange 0.05, maxRange 0.09 and points 5, the
                    // step is 0.04/4 = 0.01, giving 0.05, 0.06, 0.07, 0.08 and 0.09 at indices
                    // 1..5.
                    efficient_frontier_x[i + 1] = minRange +
                        i * (maxRange - minRange) / (points - 1);
                    // minRisk6 reads the array received here as its covariance matrix, indexing it
                    // up to [noOfAssets−1][noOfAssets−1]; any NoSolutionException aborts the whole
                    // sampling.
                    double[] weights = minRisk6(efficient_frontier_x[i + 1],
                                                returns, expectedReturns,
                                                noOfAssets, lowerBounds,
                                                upperBounds, tolerance);
                    for (int j = 0; j <= noOfAssets - 2; j++) {
                        efficient_frontier_y[j][i + 1] = weights[j];
                    }
                }
                for (int i = 0; i <= noOfAssets - 2; i++) {
                    // Passing 0.0 for both end slopes (below the 0.99e30 switch in spline) makes
                    // each weight curve's first derivative zero at the two ends of the grid.
                    interpolate[i] = spline(efficient_frontier_x,
                                            efficient_frontier_y[i], points,
                                            0.0, 0.0);
                }
            }
            catch (NoSolutionException noSolutionException) {
                // All three frontier arrays are cleared together, so a later efficientFrontier
                // lookup fails with NullPointerException and is reported as
                // EfficientFrontierNotCalculatedException, instead of mixing old samples with a
                // new grid.
                efficient_frontier_x = null;
                interpolate = null;
                efficient_frontier_y = null;
                throw new NoSolutionException(
                    "The expected returns interval [Emin, Emax] is too large. There are values in it for which there is no point on the efficient frontier.");
            }
        }

        /**
         * The stored array is returned itself, so index 0 is unused and changes made by the caller
         * alter the frontier that later lookups interpolate.
         */
        public double[] expectedReturnEfficientFrontier() {
            return efficient_frontier_x;
        }

        /**
         * Row j holds asset j's weights along the grid (indices 1..points); the last asset has no
         * row.
         */
        public double[][] assetWeightsEfficientFrontier() {
            return efficient_frontier_y;
        }

        public PointsOnEfficientFrontier getPointsOnEfficientFrontier() {
            return new PointsOnEfficientFrontier(efficient_frontier_x,
                                                 efficient_frontier_y);
        }

        public double[] portfolioRisksEfficientFrontier(double[][] cov) {
            double[] sdArray = new double[n_interp];
            for (int i = 0; i <= n_interp - 1; i++) {
                sdArray[i] = portfolioRisk(efficient_frontier_y[i], cov);
            }
            return sdArray;
        }

        /**
         * Interpolates the stored frontier at expectedReturn: the first noOfAssets−1 weights come
         * from their splines, and the last weight closes the budget. The range check uses
         * storedExpectedReturns with the bounds as they are now.
         */
        public double[] efficientFrontier(double expectedReturn,
                                          int noOfAssets) throws
            EfficientFrontierNotCalculatedException {
            try {
                // If nothing was ever sampled, storedExpectedReturns is null and the frontier is
                // reported as not calculated.
                if (storedExpectedReturns == null) {
                    throw new EfficientFrontierNotCalculatedException();
                }
                double minRange_ =
                    minFrontierReturn(storedExpectedReturns);
                double maxRange_ =
                    maxFrontierReturn(storedExpectedReturns);

                // Requests outside the reachable range are refused rather than extrapolated, since
                // splint would otherwise extend the end cubic pieces.
                if (expectedReturn < minRange_) {
                    throw new
                        PortfolioException("Given expected return below minimum frontier return (" +
                                           expectedReturn + " < " + minRange_ +
                                           ")");
                }

                if (expectedReturn > maxRange_) {
                    throw new
                        PortfolioException("Given expected return above maximum frontier return (" +
                                           expectedReturn + " > " + maxRange_ +
                                           ")");
                }

                // noOfAssets must match the sampled asset count; a larger value runs past the
                // stored rows and ends up in the NullPointerException branch or the generic catch.
                double[] weights = new double[noOfAssets];
                for (int i = 0; i <= noOfAssets - 2; i++) {
                    weights[i] = splint(efficient_frontier_x,
                                        efficient_frontier_y[i],
                                     interpolate[i],
                                        n_interp,
                                        expectedReturn);
                }
                // Budget rule: for interpolated weights 0.3 and 0.5, the last asset gets 1 − 0.8 =
                // 0.2.
                weights[noOfAssets - 1] = 1;
                for (int i = 0; i <= noOfAssets - 2; i++) {
                    weights[noOfAssets - 1] -= weights[i];
                }
                return weights;
            }
            catch (NullPointerException nullPointerException) {
                // A null frontier array, left by an uncalculated or failed frontier, is turned
                // into the exception the signature declares.
                throw new EfficientFrontierNotCalculatedException();
            }
            catch (PortfolioException portfolioException) {
                // The out-of-range PortfolioException goes to the caller unchanged instead of
                // reaching the generic handler below.
                throw portfolioException;
            }
            catch (Exception exception) {
                // Other failures are only printed, and the method falls through to an empty
                // result.
                exception.printStackTrace();
            }
            // A zero-length array is the result only after an exception was caught and printed
            // above.
            return new double[0];
        }


        /**
         * Sets the asset limits of the weight vector of portfolio when calculating the efficient frontier.
         *
         * <p>
         *
         * Subsequent calls to the <code>calculateEfficientFrontier</code> method will use these limits in the
         * calculation of the efficient frontier. However, whenever one of the two methods available for this
         * calculation is called, a check is made to see if the last set of constraints are feasible. If these
         * are not feasible (for instance the number of lower or upper bounds is less than the number of
         * assets) an <code>IllegalArgumentException</code> will be thrown.
         *
         * @param lowerBounds the lower bounds for all assets
         * @param upperBounds the upper bounds for all assets
         */
        public void setConstraints(double[] lowerBounds,
                                        double[] upperBounds) {
            // Later validation reads these same array objects, and the flag set below stops
            // defaults from ever replacing them.
            this.lowerBounds = lowerBounds;
            this.upperBounds = upperBounds;
            // Once set, the flag stays true for the object's lifetime; no shown code resets it.
            manuallySetConstraints = true;
        }


        /**
         * Returns a copy of the lower bounds currently in use, either set by <code>setConstraints</code>
         * or filled in with defaults when the constraints were validated.
         *
         * @return a copy of the lower bounds array
         */
        public double[] getLowerConstraints() {
            // A fresh array of the same length is filled element by element, so the stored bounds
            // cannot be changed through the result.
            double[] lowerBounds_ = new double[lowerBounds.length];
            for (int i = 0; i < lowerBounds.length; i++) {
                lowerBounds_[i] = lowerBounds[i];
            }
            return lowerBounds_;
        }

        /**
         * Returns a copy of the upper bounds currently in use, either set by <code>setConstraints</code>
         * or filled in with defaults when the constraints were validated.
         *
         * @return a copy of the upper bounds array
         */
        public double[] getUpperConstraints() {
            // Same copying as getLowerConstraints, over the whole stored length, which may exceed
            // the number of assets.
            double[] upperBounds_ = new double[upperBounds.length];
            for (int i = 0; i < upperBounds.length; i++) {
                upperBounds_[i] = upperBounds[i];
            }
            return upperBounds_;
        }

        /**
         * Solves one frontier point directly with minRisk6 instead of interpolating, so no stored
         * frontier is needed; cov must be square with side expectedReturns.length.
         */
        public double[] efficientFrontier(double expectedReturn,
                                          double[][] cov,
                                          double[] expectedReturns,
                                          double tolerance) throws
            NoSolutionException {
            int noOfAssets = expectedReturns.length;
            // Installs or checks the bounds before the solver reads them, and may nudge equal
            // bounds apart.
            validateConstraints(noOfAssets);
            return minRisk6(expectedReturn, cov, expectedReturns, noOfAssets,
                            lowerBounds, upperBounds, tolerance);
        }

        public double[] marketPortfolio(double[][] cov,
                                        double[] expectedReturns) throws
            EfficientFrontierNotCalculatedException {
            // Both ends are recomputed from the current bounds, then the search runs over that
            // whole range.
            return marketPortfolio(minFrontierReturn(expectedReturns),
                                   maxFrontierReturn(expectedReturns), cov);
        }

        // Searches the efficient frontier between minRange and maxRange for the portfolio with the
        // highest ratio of expected return to risk.
        public double[] marketPortfolio(double minRange, double maxRange,
                                        double[][] cov) throws
            EfficientFrontierNotCalculatedException {
            // The asset count is taken from cov's row count and must match the stored frontier,
            // because every probe goes through efficientFrontier(double,int).
            int noOfAssets = cov.length;
            // Records whether the previous pass flipped sign because the ratio fell, so that the
            // second flip in a row resets it instead of looping.
            int reversed = 0;
            // Stays 1.0 throughout, so every probe moves toward higher returns.
            double direction = 1.0;
            // The search starts at the low end of the range, and its ratio is the first candidate
            // for the best ratio.
            double current = minRange;
            double bestReturn = current;
            double bestRatio = current /
                portfolioRisk(efficientFrontier(current, noOfAssets), cov);
            // Probe spacing is 1/200 of the range; for 0.05 to 0.09 the density is 5000, so one
            // unit step is 0.0002.
            double density = 200.0 / (maxRange - minRange);
            // Every ratio is multiplied by sign; with sign −1 the comparisons below look for
            // falling rather than rising ratios.
            int sign = 1;
            while (true) {
                // Ratio of expected return to risk with no risk-free rate subtracted; each probe
                // interpolates weights on the stored frontier.
                double ratio0 = sign * current /
                    portfolioRisk(efficientFrontier(current, noOfAssets), cov);
                // Probe one unit step ahead of current.
                double return1 = current + 1.0 / density * direction;
                double ratio1 = sign * return1 /
                    portfolioRisk(efficientFrontier(return1, noOfAssets), cov);
                double return2 = current + 2.0 / density * direction;
                if (return2 > maxRange) {
                    return2 = maxRange;
                }
                if (return2 < minRange) {
                    return2 = minRange;
                }
                double ratio2 = sign * return2 /
                    portfolioRisk(efficientFrontier(return2, noOfAssets), cov);
                // Offsets of the three probes from current, later fed to the parabola fit.
                double step0 = 0.0;
                double step1 = 1.0 / density;
                double step2 = 2.0 / density;
                // A falling ratio between the second and third probe flips sign and restarts the
                // pass once; the next time it happens, sign flips back and the pass goes on.
                if (ratio2 < ratio1) {
                    if (reversed != 1) {
                        sign *= -1;
                        reversed = 1;
                        continue;
                    }
                    sign *= -1;
                    reversed = 0;
                }
                // While the ratio keeps rising, the far probe moves outward by a factor of 1.2
                // each time (3, 3.6, 4.32 unit steps), and the older probes shift down one place.
                double multiple = 3.0;
                while (ratio2 - ratio1 > 0.0 && return2 <= maxRange) {
                    step0 = step1;
                    step1 = step2;
                    step2 = multiple / density;
                    return2 = current + multiple / density * direction;
                    if (return2 > maxRange) {
                        return2 = maxRange;
                    }
                    if (return2 < minRange) {
                        return2 = minRange;
                    }
                    ratio0 = ratio1;
                    ratio1 = ratio2;
                    ratio2 = sign * return2 /
                        portfolioRisk(efficientFrontier(return2, noOfAssets), cov);
                    // The factor grows geometrically, so long rising stretches are crossed in few
                    // evaluations.
                    multiple *= 1.2;
                }
                double nextReturn;
                double nextRatio;
                // The vertex of the parabola through the offsets step0, step1 and step2 with their
                // ratios, measured from current, is tried as the next point.
                if (return2 < maxRange) {
                    // parabolic interpolation through the last three points
                    nextReturn = current + 0.5 *
                        (ratio0 * (step2 * step2 - step1 * step1) +
                         ratio1 * (step0 * step0 - step2 * step2) +
                         ratio2 * (step1 * step1 - step0 * step0)) /
                        (ratio0 * (step2 - step1) + ratio1 * (step0 - step2) +
                         ratio2 * (step1 - step0)) * direction;
                    if (nextReturn > maxRange) {
                        nextReturn = maxRange;
                    }
                    if (nextReturn < minRange) {
                        nextReturn = minRange;
                    }
                    try {
                        // Pauses 100 milliseconds per pass; an InterruptedException is swallowed,
                        // so an interrupt does not end the search.
                        Thread.sleep(100L);
                    }
                    catch (Exception exception) {}
                    nextRatio = sign * nextReturn /
                        portfolioRisk(efficientFrontier(nextReturn, noOfAssets), cov);
                    // If the parabola's vertex is no better than the middle probe, the search
                    // falls back to one unit step.
                    if (nextRatio <= ratio1) {
                        nextReturn = current + step1 * direction;
                        if (nextReturn > maxRange) {
                            nextReturn = maxRange;
                        }
                        if (nextReturn < minRange) {
                            nextReturn = minRange;
                        }
                        nextRatio = sign * nextReturn /
                            portfolioRisk(efficientFrontier(nextReturn, noOfAssets), cov);
                    }
                }
                else {
                    // Once the far probe reached maxRange, the next point is maxRange itself,
                    // which ends the loop below.
                    nextReturn = maxRange;
                    nextRatio = sign * nextReturn /
                        portfolioRisk(efficientFrontier(nextReturn, noOfAssets), cov);
                }
                // Only ratios computed with sign 1 are true return-to-risk values, so only those
                // can replace the best so far.
                if (sign == 1 && nextRatio > bestRatio) {
                    bestRatio = nextRatio;
                    bestReturn = nextReturn;
                }
                // sign alternates every pass, so passes that record a best value alternate with
                // passes that do not.
                sign *= -1;
                current = nextReturn;
                // The loop ends only when the next point is not below maxRange; the endpoint's own
                // ratio is compared once more before the best weights are interpolated.
                if (!(nextReturn < maxRange)) {
                    double maxRatio = maxRange /
                        portfolioRisk(efficientFrontier(maxRange, noOfAssets), cov);
                    if (maxRatio > bestRatio) {
                        bestReturn = maxRange;
                    }
                    // The weights are interpolated again at the best return found, not reused from
                    // a probe.
                    return efficientFrontier(bestReturn, noOfAssets);
                }
            }
        }

        /**
         * Weights historical mean returns per asset; the loop length comes from marketWeights. For
         * example weights {0.5,0.5} with row means {0.1,0.2} give 0.15.
         */
        public double marketPortfolioExpectedReturn(double[] marketWeights,
                                                    double[][] returns) {
            double[] er = expectedReturns(returns);
            double s = 0.0;
            for (int i = 0; i < marketWeights.length; i++) {
                s += marketWeights[i] * er[i];
            }
            return s;
        }

        public double marketPortfolioRisk(double[] marketWeights,
                                          double[][] covariance) {
            // Same quadratic form and square root as portfolioRisk; covariance must be square with
            // side at least marketWeights.length.
            return portfolioRisk(marketWeights, covariance);
        }

        /**
         * Fraction of wealth in the market portfolio on the capital market line. For example
         * target 0.08, risk-free 0.03 and market 0.13 give 0.05/0.10 = 0.5.
         */
        public double weightCML(double targetReturn,
                                double marketPortfolioReturn,
                                double riskFreeReturn) {
            // A market return equal to the risk-free return divides by zero and yields an infinite
            // or NaN value.
            return (targetReturn - riskFreeReturn) /
                (marketPortfolioReturn - riskFreeReturn);
        }

        /**
         * Return on the capital market line at a given risk. For example risk 0.1, market risk
         * 0.2, market return 0.13 and risk-free 0.03 give 0.5·0.10 + 0.03 = 0.08.
         */
        public double returnCML(double risk, double marketPortfolioRisk,
                                double marketPortfolioReturn,
                                double riskFreeReturn) {
            return risk / marketPortfolioRisk *
                (marketPortfolioReturn - riskFreeReturn) + riskFreeReturn;
        }

        /**
         * Inverse of returnCML: with the numbers above, a target of 0.08 gives weight 0.5 and risk
         * 0.5·0.2 = 0.1.
         */
        public double riskCML(double targetReturn, double mktPtf_Return,
                              double riskFreeReturn, double mktPtf_Risk) {
            return weightCML(targetReturn, mktPtf_Return, riskFreeReturn) *
                mktPtf_Risk;
        }

        /**
         * Risk of a mix holding weight in the market portfolio and the rest risk-free; the
         * risk-free part adds no risk, so 0.5 with 0.2 gives 0.1.
         */
        public double weight2Risk(double weight, double marketPortfolioRisk) {
            return weight * marketPortfolioRisk;
        }

        /**
         * Beta as population covariance over population variance. For example asset {2,6} against
         * market {1,3} gives 2/1 = 2.
         */
        public double betaCoeff(double[] assetReturns, double[] marketReturns) {
            return covariance(assetReturns, marketReturns) /
                variance(marketReturns);
        }

        public double characteristicLine(double alpha, double beta,
                                         double marketReturn) {
            return alpha + beta * marketReturn;
        }

        /**
         * Security market line: risk-free 0.03, beta 1.2 and market 0.08 give 0.03 + 0.05·1.2 =
         * 0.09.
         */
        public double securityMarketLine(double riskFreeReturn, double beta,
                                         double marketReturn) {
            return riskFreeReturn + (marketReturn - riskFreeReturn) * beta;
        }

        /**
         * The highest return any bounded, fully invested portfolio can reach, because the greedy
         * fill below puts the spare weight on the best assets first.
         */
        public double maxFrontierReturn(double[] expectedReturns) {
            return portfolioReturn(maxFrontierReturnWeights(expectedReturns),
                                   expectedReturns);
        }

        // Greedy allocation: every asset gets its lower bound, the remaining weight goes to the assets
        // with the highest expected returns, up to their upper bounds.
        public double[] maxFrontierReturnWeights(double[] expectedReturns) {
            // Validation runs after this null check, so it can install default bounds as a side
            // effect.
            if (expectedReturns == null) {
                throw new IllegalArgumentException(
                    "The given array of expected returns is null.");
            }
            int noOfAssets = expectedReturns.length;
            validateConstraints(noOfAssets);
            double[] w = new double[noOfAssets];
            // The spare budget is what is left after every asset gets its lower bound; validation
            // guarantees it is not negative.
            double remaining = 1.0;
            for (int i = 0; i < noOfAssets; i++) {
                remaining -= lowerBounds[i];
                w[i] = -1.0;
            }
            // Each pass picks the unassigned asset (marked −1.0) with the highest return, gives it
            // its lower bound plus as much of the spare budget as its upper bound allows, and
            // repeats until every asset is assigned.
            int best = 0;
            for (int k = 0; k < noOfAssets; k++) {
                double bestReturn = Double.NEGATIVE_INFINITY;
                for (int j = 0; j < noOfAssets; j++) {
                    // Strict comparison keeps the first of several tied assets, so ties are filled
                    // in index order.
                    if (w[j] < 0.0 && expectedReturns[j] > bestReturn) {
                        bestReturn = expectedReturns[j];
                        best = j;
                    }
                }
                // Example with returns {0.1,0.2,0.05} and uppers 0.6: asset 1 gets 0.6, asset 0
                // gets the remaining 0.4, and asset 2 gets its lower bound 0, giving {0.4,0.6,0}.
                if (remaining > 0.0) {
                    if (remaining + lowerBounds[best] < upperBounds[best]) {
                        w[best] = remaining + lowerBounds[best];
                    }
                    else {
                        w[best] = upperBounds[best];
                    }
                    // Only the part above the lower bound comes out of the spare budget, since the
                    // lower bounds were subtracted at the start.
                    remaining -= w[best] - lowerBounds[best];
                }
                else {
                    // Once the budget is used up, every asset still unassigned gets its lower
                    // bound exactly.
                    w[best] = lowerBounds[best];
                }
            }
            return w;
        }

        public double minFrontierReturn(double[] expectedReturns) {
            return portfolioReturn(minFrontierReturnWeights(expectedReturns),
                                   expectedReturns);
        }

        // Greedy allocation: every asset gets its lower bound, the remaining weight goes to the assets
        // with the lowest expected returns, up to their upper bounds.
        public double[] minFrontierReturnWeights(double[] expectedReturns) {
            // Mirror of maxFrontierReturnWeights, with the spare weight given to the lowest-return
            // assets first.
            if (expectedReturns == null) {
                throw new IllegalArgumentException(
                    "The given array of expected returns is null.");
            }
            int noOfAssets = expectedReturns.length;
            validateConstraints(noOfAssets);
            double[] w = new double[noOfAssets];
            double remaining = 1.0;
            for (int i = 0; i < noOfAssets; i++) {
                remaining -= lowerBounds[i];
                w[i] = -1.0;
            }
            int best = 0;
            for (int k = 0; k < noOfAssets; k++) {
                // −1.0 serves as "nothing picked yet in this pass", so the first unassigned asset
                // is taken as the starting candidate.
                double bestReturn = -1.0;
                for (int j = 0; j < noOfAssets; j++) {
                    // Strict less-than keeps the first of several tied lowest returns.
                    if (w[j] < 0.0 &&
                        (bestReturn == -1.0 || expectedReturns[j] < bestReturn)) {
                        bestReturn = expectedReturns[j];
                        best = j;
                    }
                }
                if (remaining > 0.0) {
                    if (remaining + lowerBounds[best] < upperBounds[best]) {
                        w[best] = remaining + lowerBounds[best];
                    }
                    else {
                        w[best] = upperBounds[best];
                    }
                    remaining -= w[best] - lowerBounds[best];
                }
                else {
                    w[best] = lowerBounds[best];
                }
            }
            return w;
        }

        /**
         * Used as "no limit" for step lengths in the line search and as the starting value in
         * minRisk6Alternative.
         */
        private double INF = 1.e+300;
        /**
         * Target returns of the sampled frontier at indices 1..n_interp; index 0 stays 0.
         */
        private double[] efficient_frontier_x;
        /**
         * Sampled weights per asset, one row for each of the first noOfAssets−1 assets, indexed
         * like efficient_frontier_x.
         */
        private double[][] efficient_frontier_y;
        /**
         * Spline second derivatives, one row per asset, matching efficient_frontier_y.
         */
        private double[][] interpolate = null;
        /**
         * Number of sampled points, passed to splint as the upper index.
         */
        private int n_interp;
        /**
         * True after setConstraints, after which validation never substitutes default bounds.
         */
        private boolean manuallySetConstraints = false;
        /**
         * Shared by validation, the greedy allocations and minRisk6; may be the caller's own
         * array.
         */
        private double[] lowerBounds = null;
        private double[] upperBounds = null;
        /**
         * The expected returns of the last frontier calculation, used to re-derive its allowed
         * return range.
         */
        private double[] storedExpectedReturns = null;

        /**
         * Non-static inner class: each instance belongs to an implementation object because it
         * uses that object's spline and splint.
         */
        public class UtilityFunction implements Serializable {
            /**
             * Mode constants choose between a spline through sample points and a polynomial.
             */
            final int INTERPOLATE = 0;
            final int POLYNOM = 1;
            int mode;
            int n;
            double[] utility_x;
            double[] utility_y;
            // second derivatives for interpolation, or polynomial coefficients
            double[] c;

            /**
             * Copies the samples into 1-based arrays and precomputes the spline second
             * derivatives, with zero end slopes as for the frontier.
             */
            public UtilityFunction(double[] x0, double[] y0) {
                int length = x0.length;
                utility_x = new double[length + 1];
                System.arraycopy(x0, 0, utility_x, 1, length);
                utility_y = new double[length + 1];
                System.arraycopy(y0, 0, utility_y, 1, length);
                n = length;
                mode = INTERPOLATE;
                // x0 needs at least two strictly increasing values for the spline divisions.
                c = spline(utility_x, utility_y, length, 0.0, 0.0);
            }

            /**
             * coefficients[i] multiplies x to the power i, so the polynomial's degree n is one
             * less than the array length.
             */
            public UtilityFunction(double[] coefficients) {
                int length = coefficients.length;
                c = new double[length];
                System.arraycopy(coefficients, 0, c, 0, length);
                // With n the degree, f's loop covers indices 0..n inclusive.
                n = length - 1;
                mode = POLYNOM;
            }

            /**
             * Evaluates the spline or the polynomial; any other mode value returns 0.
             */
            double f(double x) {
                double y = 0.0;
                switch (mode) {
                    case INTERPOLATE:
                        y = splint(utility_x, utility_y, c, n, x);
                        break;
                    case POLYNOM:
                        // Powers are built by repeated multiplication; for example c={1,2,3} at
                        // x=2 gives 1 + 4 + 12 = 17.
                        for (int i = 0; i <= n; i++) {
                            double term = 1.0;
                            for (int j = 1; j <= i; j++) {
                                term *= x;
                            }
                            y += c[i] * term;
                        }
                        break;
                    default:
                        break;
                }
                return y;
            }
        }

        /**
         * Returns the vector of weights, w, such that wT*expectedReturns = E and the portfolio risk is
         * minimum, subject to the given lower and upper bounds of the weights.
         *
         * @param E the expected return of the portfolio
         * @param cov the covariances of returns for all assets
         * @param expectedReturns the expected returns of all assets
         * @param noOfAssets the number of assets
         * @param lowerBounds the lower bounds of the weights
         * @param upperBounds the upper bounds of the weights
         * @param tolerance The accuracy to which the portfolio asset weights are to be localized
         * @return the vector of weights, w, such that wT*expectedReturns = E and the portfolio risk is minimum
         * @exception NoSolutionException if E lies outside the range of expected returns reachable within
         *                                the bounds
         */
        private double[] minRisk6(double E, double[][] cov,
                                  double[] expectedReturns,
                                  int noOfAssets,
                                  double[] lowerBounds, double[] upperBounds,
                                  double tolerance) throws
            NoSolutionException {
            // The last asset is eliminated through the budget, so the solver's variables are the
            // first ndim weights and the last weight is 1 minus their sum.
            int ndim = noOfAssets - 1;

            // portfolio variance with the last weight replaced by 1 minus the sum of the others
            class CostFunction implements DerivableFunction, Serializable {
                double k1 = 1.e+5;
                double k2 = 1.e+10;

                /**
                 * The full portfolio variance with s standing for the last weight. For two assets,
                 * w0=0.5 gives s=0.5 and c00·0.25 + 2·c01·0.25 + c11·0.25.
                 */
                public double f(double[] w, int n) {
                    double m = 0,
                           s = 1;
                    for (int i = 0; i <= ndim - 1; i++) {
                        for (int j = 0; j <= ndim - 1; j++) {
                            m += cov[i][j] * w[i] * w[j];
                        }
                    }
                    for (int i = 0; i <= ndim - 1; i++) {
                        s -= w[i];
                    }
                    // Cross terms between each free weight and the implied last weight, counted
                    // twice for the symmetric pair.
                    for (int i = 0; i <= ndim - 1; i++) {
                        m += 2 * cov[i][ndim] * w[i] * s;
                    }
                    m += cov[ndim][ndim] * s * s;
                    return m;
                }

                /**
                 * Exact gradient of f: df[j] = 2·(Σᵢ (cᵢⱼ − cᵢₙ − cⱼₙ + cₙₙ)·wᵢ + cⱼₙ − cₙₙ),
                 * where n is the last index, obtained by differentiating through s = 1 − Σw.
                 */
                public void nabla(double[] df, double[] w, int n) {
                    double s;
                    for (int j = 0; j <= ndim - 1; j++) {
                        s = 0;
                        double t = 1;
                        for (int i = 0; i <= ndim - 1; i++) {
                            s += (cov[i][j] - cov[i][ndim] - cov[j][ndim] + cov[ndim][ndim]) * w[i];
                            t -= w[i];
                        }
                        // The constant part comes from differentiating s and s², which each depend
                        // on every free weight with coefficient −1.
                        df[j] = 2 * (s - cov[ndim][ndim] + cov[j][ndim]);
                    }

                }
            }

            // The cost function reads cov and ndim from the enclosing method, so it is only valid
            // within this call.
            CostFunction costFunction = new CostFunction();

            double[] w = new double[noOfAssets];
            // Rows 0–2 are fixed (last weight at or above its lower bound, target return, last
            // weight at or below its upper bound), plus at most one upper-bound row for each free
            // weight.
            int nrConstraints = 3 + ndim;
            double[][] constraintMatrix = new double[nrConstraints][ndim];
            double[] constraintLimits = new double[nrConstraints];
            int[] s = new int[ndim];
            double[] L = new double[ndim];
            // The starting offsets away from the bounds begin at the square root of the tolerance,
            // for example 1e-3 for 1e-6.
            double sqrtTolerance = Math.sqrt(tolerance);

            // The greedy extremes give both the feasibility limits and the starting weights.
            double[] maxW = maxFrontierReturnWeights(expectedReturns);
            double maxE = portfolioReturn(maxW, expectedReturns);
            double[] minW = minFrontierReturnWeights(expectedReturns);
            double minE = portfolioReturn(minW, expectedReturns);

            // Targets outside the reachable interval have no bounded portfolio, so the call fails
            // instead of solving.
            if (minE > E)
                throw new NoSolutionException(
                    "The given value of the expected return is less than the lower bound of the expected return of the Efficient Frontier. Either lower the lower-bound constraints or increase the value of the given expected return.");
            if (maxE < E)
                throw new NoSolutionException(
                    "The given value of the expected return is greater than the upper bound of the expected return of the Efficient Frontier. Either increase the upper-bound constraints or lower the value of the given expected return.");
            // Within tolerance of an end, the greedy vector is returned as is, because that end
            // holds only a single allocation.
            if (E - tolerance <= minE)
                return minW;
            if (E + tolerance >= maxE)
                return maxW;

            // starting point: the maximum return weights moved slightly away from the bounds they touch
            for (int i = 0; i < noOfAssets; i++)
                w[i] = maxW[i];
            // ks counts assets sitting at their lower bound and kr those at their upper bound,
            // leaving out assets whose bounds are equal.
            int ks = 0;
            int kr = 0;
            // alfa1 is the shift up from lower bounds and alfa2 the shift down from upper bounds,
            // each capped at half that asset's bound width.
            double alfa1 = sqrtTolerance;
            double alfa2 = sqrtTolerance;
            for (int i = 0; i < noOfAssets; i++) {
                if (maxW[i] == upperBounds[i]) {
                    if (upperBounds[i] > lowerBounds[i]) {
                        double alfaMax = (upperBounds[i] - lowerBounds[i]) / 2;
                        if (alfaMax < alfa2) {
                            alfa2 = alfaMax;
                        }
                        kr++;
                    }
                }
                else if (maxW[i] == lowerBounds[i]) {
                    if (upperBounds[i] > lowerBounds[i]) {
                        double alfaMax = (upperBounds[i] - lowerBounds[i]) / 2;
                        if (alfaMax < alfa1) {
                            alfa1 = alfaMax;
                        }
                        ks++;
                    }
                }
            }
            // Balances the shifts so ks·alfa1 equals kr·alfa2 and the weights still sum to 1. For
            // example ks=2, kr=1 and both at 0.001: 0.002 exceeds 0.001, so alfa1 becomes 0.0005
            // and 2·0.0005 = 0.001 is removed.
            if (alfa1 * ks / kr <= alfa2)
               alfa2 = alfa1 * ks / kr;
            else
                alfa1 = alfa2 * kr / ks;
            // The offsets shrink tenfold per try until alfa1 drops to its starting value squared;
            // from 1e-3 that allows tries at 1e-3, 1e-4 and 1e-5.
            double minAlfa1 = alfa1 * alfa1;
            double muTest;
            // Moving weight off the maximum-return allocation lowers the return, so the loop stops
            // at the first offset whose return still reaches E.
            do {
                for (int i = 0; i < noOfAssets; i++) {
                    if (maxW[i] == upperBounds[i]) {
                        w[i] = maxW[i] - alfa2;
                    }
                    else if (maxW[i] == lowerBounds[i]) {
                        w[i] = maxW[i] + alfa1;
                    }
                }
                muTest = portfolioReturn(w, expectedReturns);
                alfa2 *= 0.1;
                alfa1 *= 0.1;
            }
            while (E > muTest && alfa1 > minAlfa1);
            // If no tried offset keeps the return at or above E, the solver starts from the
            // unshifted greedy vector.
            if (E > muTest) {
                for (int i = 0; i < noOfAssets; i++) {
                    w[i] = maxW[i];
                }
            }

            // constraints: bounds of the last weight, target return, upper bounds below 1
            for (int i = 0; i <= ndim - 1; i++) {
                // Bound entries for the solver's x[s[j]] ≥ L[j]; s is the identity, and negative
                // lower bounds are raised to 0.
                L[i] = (lowerBounds[i] < 0) ? 0 : lowerBounds[i];
                s[i] = i;
                // Row 0 reads −Σw ≥ lower_last − 1, that is Σw ≤ 1 − lower_last, so the implied
                // last weight stays at or above its lower bound.
                constraintMatrix[0][i] = -1;
                // Row 1 uses returns relative to the last asset, so Σ(μᵢ − μₙ)wᵢ ≥ E − μₙ means
                // the full portfolio return is at least E.
                constraintMatrix[1][i] = expectedReturns[i] -
                    expectedReturns[noOfAssets - 1];
            }
            constraintLimits[0] = lowerBounds[noOfAssets - 1] - 1;
            constraintLimits[1] = E - expectedReturns[noOfAssets - 1];

            double eps = 1.0e-7;
            int nrcrt = 2;
            // Row 2 reads Σw ≥ 1 − upper_last, so the implied last weight stays at or below its
            // upper bound.
            for (int j = 0; j < noOfAssets - 1; j++) {
                constraintMatrix[nrcrt][j] = 1;
            }
            constraintLimits[nrcrt] = 1 - upperBounds[noOfAssets - 1];
            nrcrt++;

            // Upper bounds within 1e-7 of 1 get no row, because non-negative weights with the
            // budget rows already keep each weight at or below 1.
            for (int i = 0; i <= ndim - 1; i++) {
                if (Math.abs(upperBounds[i] - 1) > eps) {
                    constraintMatrix[nrcrt][i] = -1;
                    constraintLimits[nrcrt] = -((upperBounds[i] < 1) ?
                        upperBounds[i] : 1);
                    nrcrt++;
                }
            }

            // The solver starts from w and writes its minimum into the first ndim entries of maxW,
            // overwriting the greedy vector.
            multiLocalDerivLinearConstraintRosen(maxW, w, costFunction,
                                                 constraintMatrix,
                                                 constraintLimits, ndim, nrcrt,
                                                 s, L, ndim, tolerance);

            // Rebuilds the last weight from the budget so the returned vector sums exactly to 1.
            maxW[noOfAssets - 1] = 1;
            for (int i = 0; i <= ndim - 1; i++) {
                maxW[noOfAssets - 1] -= maxW[i];
            }
            return maxW;
        }

        /**
         * Simpler frontier point: starts with all weight on the highest-return asset, spreads a
         * small amount to every asset, and then runs the same solver with only the two budget and
         * return rows.
         */
        private double[] minRisk6Alternative(double E, double[][] cov,
                                             double[] expectedReturns,
                                             int noOfAssets,
                                             double[] lowerBounds,
                                             double[] upperBounds,
                                             double tolerance) throws
            NoSolutionException {
            int ndim = noOfAssets - 1;

            class CostFunction implements DerivableFunction, Serializable {
                double k1 = 1.e+5;
                double k2 = 1.e+10;

                public double f(double[] w, int n) {
                    double m = 0, s = 1;
                    for (int i = 0; i <= ndim - 1; i++) {
                        for (int j = 0; j <= ndim - 1; j++) {
                            m += cov[i][j] * w[i] * w[j];
                        }
                    }
                    for (int i = 0; i <= ndim - 1; i++) {
                        s -= w[i];
                    }
                    for (int i = 0; i <= ndim - 1; i++) {
                        m += 2 * cov[i][ndim] * w[i] * s;
                    }
                    m += cov[ndim][ndim] * s * s;
                    return m;
                }

                public void nabla(double[] df, double[] w, int n) {
                    double s;

                    for (int j = 0; j <= ndim - 1; j++) {
                        s = 0;
                        double t = 1;
                        for (int i = 0; i <= ndim - 1; i++) {
                            s += (cov[i][j] - cov[i][ndim] - cov[j][ndim] + cov[ndim][ndim]) * w[i];
                            t -= w[i];
                        }
                        df[j] = 2 * (s - cov[ndim][ndim] + cov[j][ndim]);
                    }

                }
            }

            CostFunction costFunction = new CostFunction();

            double[] w = new double[noOfAssets];
            double[] wMax = new double[noOfAssets];
            int nrConstraints = 2 + ndim;
            double[][] constraintMatrix = new double[nrConstraints][ndim];
            double[] constraintLimits = new double[nrConstraints];
            int[] s = new int[ndim];
            double[] L = new double[ndim];
            double alfa = INF;

            // Finds the highest expected return; muMax starts at 0, so an asset is chosen only if
            // its return is positive.
            int maxIndex = 0;
            double muMax = 0;
            double alfa1 = Math.sqrt(tolerance);
            for (int i = 0; i <= noOfAssets - 1; i++) {
                if (expectedReturns[i] > muMax) {
                    muMax = expectedReturns[i];
                    maxIndex = i;
                }
            }

            for (int i = 0; i <= noOfAssets - 1; i++) {
                w[i] = 0;
            }
            // The starting point holds everything in the best asset.
            w[maxIndex] = 1;
            // Even the best single asset cannot reach E, so no mix can.
            if (muMax < E)
                throw new NoSolutionException(
                    "There is no combination of weights which can give the desired return");

            double m;
            do {
                // Each try gives every asset alfa1 and takes noOfAssets·alfa1 from the best asset,
                // then divides alfa1 by 10 for the next try.
                for (int i = 0; i <= noOfAssets - 1; i++) {
                    wMax[i] = alfa1;
                }
                wMax[maxIndex] = 1 - noOfAssets * alfa1;
                m = portfolioReturn(wMax, expectedReturns);
                alfa1 /= 10;
            }
            while (E > m && alfa1 > tolerance * tolerance);
            // If no spread keeps the return at E before alfa1 falls to tolerance squared, the
            // single-asset vector is returned.
            if (alfa1 <= tolerance * tolerance)
                return w;

            // Same relative-return row layout as in minRisk6, here with only the first two rows
            // counted.
            for (int i = 0; i <= ndim - 1; i++) {
                s[i] = i;
                constraintMatrix[0][i] = -1;
                constraintMatrix[1][i] = expectedReturns[i] -
                    expectedReturns[noOfAssets - 1];
            }

            int nrcrt = 2;

            // Here the solver writes into w starting from wMax, the reverse of minRisk6's argument
            // order.
            multiLocalDerivLinearConstraintRosen(w, wMax, costFunction,
                                                 constraintMatrix,
                                                 constraintLimits, ndim, nrcrt,
                                                 s, L, ndim, tolerance);

            // The budget rule again fills in the last weight.
            w[noOfAssets - 1] = 1;
            for (int i = 0; i <= ndim - 1; i++) {
                w[noOfAssets - 1] -= w[i];
            }
            return w;
        }

        /*
         * Rosen's gradient projection method: minimizes costFunction starting from x0 subject to the linear
         * constraints A[k] * x >= b[k] and the bounds x[s[j]] >= L[j]. The minimum point is stored in x and
         * the function value there is returned.
         */
        private double multiLocalDerivLinearConstraintRosen(double[] x,
                                                            double[] x0,
                                                            DerivableFunction costFunction,
                                                            double[][] A,
                                                            double[] b,
                                                            int ndim,
                                                            int nrConstraints,
                                                            int[] s,
                                                            double[] L,
                                                            int nrBounds,
                                                            double precision) {
            // Working arrays: lambda and ratio are indexed with bounds first (0..nrBounds−1) and
            // general constraints after them at nrBounds+k.
            double[] grad = new double[ndim];
            double[] dir = new double[ndim];
            // One multiplier per possible active entry; the least-squares solve fills only the
            // first col of them.
            double[] lambda = new double[nrBounds + nrConstraints];
            double[] step = new double[ndim];
            double[] xTrial = new double[ndim];
            double[] ratio = new double[nrConstraints + nrBounds];
            double[][] normA = new double[nrConstraints][ndim];
            double[][] projA = new double[nrConstraints][ndim];
            // Indices of the entries that block the current step; several are kept when their step
            // ratios tie.
            int[] blocking = new int[nrConstraints + nrBounds];
            boolean[] active = new boolean[nrConstraints + nrBounds];
            // The active set starts empty, so the first direction is plain steepest descent.
            for (int j = 0; j <= nrBounds - 1; j++) {
                active[j] = false;
            }
            for (int k = 0; k <= nrConstraints - 1; k++) {
                active[nrBounds + k] = false;
            }
            double sqrtPrecision = Math.sqrt(precision);
            // Unit normals of the constraint rows, used only for the direction projections.
            for (int k = 0; k <= nrConstraints - 1; k++) {
                double norm = 0.0;
                for (int j = 0; j <= ndim - 1; j++) {
                    norm += A[k][j] * A[k][j];
                }
                norm = Math.sqrt(norm);
                for (int j = 0; j <= ndim - 1; j++) {
                    normA[k][j] = A[k][j] / norm;
                }
            }
            // Only the first ndim entries are copied, so the last asset of a full weight vector is
            // ignored.
            for (int j = 0; j <= ndim - 1; j++) {
                x[j] = x0[j];
            }
            // The outer loop restarts with a fresh gradient after a step lands on a blocking
            // constraint; the inner loop does one line search and then checks the multipliers.
            outer:
            while (true) {
                int done = 0;
                // The gradient at the current point, recomputed on every outer pass.
                costFunction.nabla(grad, x, ndim);
                inner:
                while (done == 0) {
                    // project the steepest descent direction onto the active constraints
                    for (int j = 0; j <= ndim - 1; j++) {
                        // Starts from minus the gradient before the active constraints remove
                        // parts of it.
                        dir[j] = -grad[j];
                    }
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        for (int j = 0; j <= ndim - 1; j++) {
                            projA[k][j] = normA[k][j];
                        }
                    }
                    // An active bound fixes its variable, so that component is removed from the
                    // direction and from every active constraint normal.
                    for (int j = 0; j <= nrBounds - 1; j++) {
                        if (active[j]) {
                            dir[s[j]] = 0.0;
                            for (int k = 0; k <= nrConstraints - 1; k++) {
                                if (active[nrBounds + k]) {
                                    projA[k][j] = 0.0;
                                }
                            }
                        }
                    }
                    // Normals are rescaled after components were zeroed; an all-zero normal is
                    // left as is.
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        normalize(projA[k], ndim);
                    }
                    // Removes from the direction its component along each active normal in turn,
                    // and makes later active normals orthogonal to it, so the result keeps all
                    // active constraints tight.
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        if (active[nrBounds + k]) {
                            projection(dir, projA[k], ndim);
                            for (int l = k + 1; l <= nrConstraints - 1; l++) {
                                if (active[nrBounds + l]) {
                                    projection(projA[l], projA[k], ndim);
                                    normalize(projA[l], ndim);
                                }
                            }
                        }
                    }
                    // The squared length of the projected direction decides below whether a step
                    // is worth taking.
                    double dirNorm = 0.0;
                    for (int j = 0; j <= ndim - 1; j++) {
                        dirNorm += dir[j] * dir[j];
                    }
                    costFunction.nabla(grad, x, ndim);
                    double slope = scalarProduct(grad, dir, ndim);
                    // A step is taken only for a non-negligible downhill direction; otherwise
                    // control goes straight to the multiplier test.
                    if (Math.abs(dirNorm) > precision && slope < 0.0) {
                        double maxAbs = 0.0;
                        double growth = 5.0;
                        double maxStep = INF;
                        int nBlocking = 0;
                        for (int j = 0; j <= ndim - 1; j++) {
                            step[j] = dir[j];
                        }
                        // Scales the step so its largest component has size 1, making step lengths
                        // comparable between passes.
                        for (int j = 0; j <= ndim - 1; j++) {
                            if (Math.abs(step[j]) > maxAbs) {
                                maxAbs = Math.abs(step[j]);
                            }
                        }
                        for (int j = 0; j <= ndim - 1; j++) {
                            step[j] /= maxAbs;
                        }
                        double f0;
                        double scale;
                        double f1;
                        double slope0;
                        double slope1;
                        double lo;
                        double hi;
                        // Finds the longest step that keeps the point feasible, tries 1/100 of the
                        // unit step, and shrinks the step by a factor of 3 whenever that trial
                        // raises the cost too much.
                        while (true) {
                            // The cost at the current point is the reference for the growth test.
                            f0 = costFunction.f(x, ndim);
                            // largest feasible step along the direction
                            for (int j = 0; j <= nrBounds - 1; j++) {
                                // A bound's ratio is the multiple of the step that reaches it;
                                // only positive ratios, when moving toward the bound, can block.
                                if (step[j] != 0.0) {
                                    ratio[j] = (L[s[j]] - x[s[j]]) / step[s[j]];
                                }
                                else {
                                    ratio[j] = INF;
                                }
                                // Ties with the smallest ratio so far are all recorded, so every
                                // constraint reached together becomes active at once.
                                if (ratio[j] <= maxStep && ratio[j] > 0.0 && !active[j]) {
                                    if (ratio[j] == maxStep) {
                                        nBlocking++;
                                    }
                                    else {
                                        nBlocking = 1;
                                    }
                                    maxStep = ratio[j];
                                    blocking[nBlocking - 1] = j;
                                }
                            }
                            for (int k = 0; k <= nrConstraints - 1; k++) {
                                double denom = 0.0;
                                ratio[nrBounds + k] = 0.0;
                                for (int j = 0; j <= ndim - 1; j++) {
                                    ratio[nrBounds + k] += A[k][j] * x[j];
                                    denom += A[k][j] * step[j];
                                }
                                // For a row, (b − A·x)/(A·step) is the step multiple at which A·x
                                // reaches b.
                                ratio[nrBounds + k] = b[k] - ratio[nrBounds + k];
                                ratio[nrBounds + k] /= denom;
                                if (ratio[nrBounds + k] <= maxStep && ratio[nrBounds + k] > 0.0 &&
                                    !active[nrBounds + k]) {
                                    if (ratio[nrBounds + k] == maxStep) {
                                        nBlocking++;
                                    }
                                    else {
                                        nBlocking = 1;
                                    }
                                    maxStep = ratio[nrBounds + k];
                                    blocking[nBlocking - 1] = nrBounds + k;
                                }
                            }
                            // The trial point lies 1/100 of the scaled step away.
                            scale = 100.0;
                            double t = 1.0;
                            for (int j = 0; j <= ndim - 1; j++) {
                                xTrial[j] = x[j] + t / scale * step[j];
                            }
                            f1 = costFunction.f(xTrial, ndim);
                            costFunction.nabla(grad, x, ndim);
                            slope0 = scalarProduct(grad, step, ndim);
                            // A positive slope along the step ends the whole Java process through
                            // System.exit(-1).
                            if (slope0 > 0.0) {
                                System.exit(-1);
                            }
                            costFunction.nabla(grad, xTrial, ndim);
                            slope1 = scalarProduct(grad, step, ndim);
                            lo = 0.0;
                            hi = 1.0 / scale;
                            // The trial is kept unless the cost rises by more than 5 times its
                            // current size; for example f0=1 and f1=7 give 6 > 5, so the step is
                            // divided by 3.
                            if (!(f1 - f0 > 0.0) || !((f1 - f0) / Math.abs(f0) > growth)) {
                                break;
                            }
                            // After shrinking, the blocking search restarts from no limit.
                            for (int j = 0; j <= ndim - 1; j++) {
                                step[j] /= 3.0;
                            }
                            maxStep = INF;
                            nBlocking = 0;
                        }
                        // bracket the minimum along the direction
                        double t = 2.0;
                        // Doubles the trial distance (0.02, 0.04, 0.08 of the step) while the cost
                        // still falls and the slope is still negative; the last two points then
                        // bracket the minimum.
                        while (slope1 < 0.0 && f1 - f0 < 0.0) {
                            hi = t / scale;
                            lo = t / (2.0 * scale);
                            for (int j = 0; j <= ndim - 1; j++) {
                                xTrial[j] = x[j] + t / scale * step[j];
                            }
                            // The previous far point becomes the near end of the bracket.
                            f0 = f1;
                            f1 = costFunction.f(xTrial, ndim);
                            slope0 = slope1;
                            costFunction.nabla(grad, xTrial, ndim);
                            slope1 = scalarProduct(grad, step, ndim);
                            t *= 2.0;
                        }
                        // cubic interpolation inside the bracket
                        while (true) {
                            // Cubic fit from the costs and slopes at both ends of the bracket;
                            // alpha is the step multiple of the fitted minimum.
                            double z = 3.0 * (f0 - f1) / (hi - lo) + slope0 + slope1;
                            double w = Math.sqrt(z * z - slope0 * slope1);
                            double alpha = hi - (slope1 + w - z) * (hi - lo) /
                                (slope1 - slope0 + 2.0 * w);
                            for (int j = 0; j <= ndim - 1; j++) {
                                xTrial[j] = x[j] + alpha * step[j];
                            }
                            double f2 = costFunction.f(xTrial, ndim);
                            // A point no higher than both ends is accepted.
                            if (f0 >= f2 && f1 >= f2) {
                                // If the accepted point lies past the first blocking constraint,
                                // the step stops at that constraint instead.
                                if (alpha > maxStep) {
                                    // stop on the blocking constraints and make them active
                                    for (int j = 0; j <= ndim - 1; j++) {
                                        // Moves exactly to the blocking distance; the constraints
                                        // hit there are then marked active.
                                        x[j] += maxStep * step[j];
                                    }
                                    for (int j = 0; j <= nBlocking - 1; j++) {
                                        active[blocking[j]] = true;
                                        if (blocking[j] <= nrBounds - 1) {
                                            // Sets a blocking bound's variable exactly to its
                                            // limit, so rounding leaves no small violation.
                                            x[s[blocking[j]]] = L[blocking[j]];
                                        }
                                    }
                                    // After new constraints become active, the direction must be
                                    // projected again, which the outer loop does.
                                    continue outer;
                                }
                                // Otherwise the fitted point becomes the new position, and the
                                // inner loop ends after the multiplier test.
                                for (int j = 0; j <= ndim - 1; j++) {
                                    x[j] = xTrial[j];
                                }
                                done = 1;
                                continue inner;
                            }
                            costFunction.nabla(grad, xTrial, ndim);
                            double slope2 = scalarProduct(grad, step, ndim);
                            // Keeps the bracket around the minimum: a positive slope at alpha
                            // replaces the far end, a non-positive one the near end.
                            if (slope2 > 0.0) {
                                hi = alpha;
                                f1 = costFunction.f(xTrial, ndim);
                                slope1 = slope2;
                            }
                            else {
                                lo = alpha;
                                f0 = costFunction.f(xTrial, ndim);
                                slope0 = slope2;
                            }
                        }
                    }
                    // Lagrange multipliers of the active constraints; a negative one is released
                    int nActive = 0;
                    // Set when an active entry with a negative multiplier is dropped, which sends
                    // control back for another step.
                    int released = 0;
                    // The cost at the final point is what the method returns once no entry is
                    // dropped.
                    double f = costFunction.f(x, ndim);
                    for (int j = 0; j <= nrBounds - 1; j++) {
                        if (active[j]) {
                            nActive++;
                        }
                    }
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        if (active[nrBounds + k]) {
                            nActive++;
                        }
                    }
                    // One column per active entry: a unit vector for a bound and the raw row of A
                    // for a constraint, in the same order as lambda.
                    double[][] activeMatrix = new double[ndim][nActive];
                    double[] rhs = new double[ndim];
                    int col = 0;
                    for (int j = 0; j <= nrBounds - 1; j++) {
                        if (active[j]) {
                            for (int r = 0; r <= ndim - 1; r++) {
                                if (r == s[j]) {
                                    activeMatrix[r][col] = 1.0;
                                }
                                else {
                                    activeMatrix[r][col] = 0.0;
                                }
                            }
                            col++;
                        }
                    }
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        if (active[nrBounds + k]) {
                            for (int r = 0; r <= ndim - 1; r++) {
                                activeMatrix[r][col] = A[k][r];
                            }
                            col++;
                        }
                    }
                    // Solves activeMatrix·λ ≈ gradient by least squares, so λ holds the
                    // multipliers of the active entries.
                    for (int r = 0; r <= ndim - 1; r++) {
                        rhs[r] = grad[r];
                    }
                    // When no descent step was taken, the solve is given a precision 100 times
                    // looser.
                    if (slope >= 0.0) {
                        pseudoSolveLinearSystem(lambda, activeMatrix, rhs, ndim, col,
                                                sqrtPrecision * 100.0);
                    }
                    else {
                        pseudoSolveLinearSystem(lambda, activeMatrix, rhs, ndim, col,
                                                sqrtPrecision);
                    }
                    // Bound multipliers come first in lambda, matching the column order above.
                    int idx = 0;
                    for (int j = 0; j <= nrBounds - 1; j++) {
                        if (active[j]) {
                            // A negative multiplier means leaving that bound would lower the cost,
                            // so only the first such entry is released.
                            if (lambda[idx] < 0.0) {
                                active[j] = false;
                                released = 1;
                                break;
                            }
                            idx++;
                        }
                    }
                    if (released == 1) {
                        // Re-tests the inner loop condition: after a completed line search it
                        // exits, and the outer loop restarts with that entry released.
                        continue;
                    }
                    for (int k = 0; k <= nrConstraints - 1; k++) {
                        if (active[nrBounds + k]) {
                            if (lambda[idx] < 0.0) {
                                active[nrBounds + k] = false;
                                released = 1;
                                break;
                            }
                            idx++;
                        }
                    }
                    // With no negative multiplier, the point is treated as the constrained
                    // minimum.
                    if (released != 1) {
                        return f;
                    }
                }
            }
        }

        private final double TINY = 1.e-10;
        private final int NMAX = 50000;

        /**
         * Dot product over the first n entries only.
         */
        private double scalarProduct(double[] v1, double[] v2, int n) {
            double s = 0;
            for (int i = 0; i <= n - 1; i++)
                s += v1[i] * v2[i];
            return s;
        }

        /**
         * Computes v·a over n entries and compares it with alfa.
         */
        private boolean isInHiperplane(double[] v, double[] a, double alfa,
                                       int n, double tolerance) {
            int i;
            double s = 0.0;
            for (i = 0; i <= n - 1; i++) {
                s += v[i] * a[i];
            }

            // The comparison is exact, so any rounding difference gives false.
            if (Math.abs(s - alfa) == 0.0) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Same convention as the solver: a point is inside when every row's product with x is at
         * least its limit.
         */
        private boolean isInsideConstraints(double[] x, double[][] constraintMatrix,
            double[] constraintLimits,
            int ndim,
            int nrConstraints) {
            for (int i = 0; i <= nrConstraints - 1; i++) {
                double s = 0.0;
                for (int j = 0; j <= ndim - 1; j++) {
                    s += constraintMatrix[i][j] * x[j];
                }
                // Returns false at the first row that falls short.
                if (s < constraintLimits[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For each of ndim rows, divides the row's limit by the row's product with lambda; the
         * matrix is read as square ndim by ndim.
         */
        private void firstIntersection(double[] deltaLambda,
                                       double[] lambda,
                                       double[][] constraintMatrix,
                                       double[] constraintLimits,
                                       int ndim) {
            int i, j;
            for (i = 0; i <= ndim - 1; i++) {
                deltaLambda[i] = 0.0;
                for (j = 0; j <= ndim - 1; j++) {
                    deltaLambda[i] += constraintMatrix[i][j] * lambda[j];
                }
                deltaLambda[i] = constraintLimits[i] / deltaLambda[i];
            }
        }

        // Least squares / minimum norm solution of A x = b using Givens rotations.
        private void pseudoSolveLinearSystem(double[] x,
                                             double[][] A,
                                             double[] b,
                                             int n,
                                             int m,
                                             double precision) {
            // A is n rows by m columns; both A and b are overwritten during the solve.
            double[][] Q;
            double[] z;
            double c, s, d, t, norm;
            int i, j, k, kk;

            // With at least as many rows as columns, Givens rotations reduce A to upper triangular
            // form, then back substitution gives the least-squares solution.
            if (n >= m) {
                // In the square case the last column has no rows below its diagonal, so
                // elimination can stop one column earlier.
                if (n == m)
                    kk = n - 2;
                else
                    kk = m - 1;
                for (k = 0; k <= kk; k++) {
                    for (i = k + 1; i <= n - 1; i++) {
                        d = A[k][k] * A[k][k] + A[i][k] * A[i][k];
                        // When the entry is already zero the rotation is the identity, and the
                        // diagonal keeps its sign.
                        if (A[i][k] == 0.0) {
                            norm = A[k][k];
                            c = 1.0;
                            s = 0.0;
                        }
                        else {
                            norm = Math.sqrt(d);
                            c = A[k][k] / norm;
                            s = A[i][k] / norm;
                        }
                        A[k][k] = norm;
                        A[i][k] = 0.0;
                        // The same rotation is applied to the rest of rows k and i and to b,
                        // keeping A·x = b equivalent.
                        for (j = k + 1; j <= m - 1; j++) {
                            t = A[k][j];
                            A[k][j] = c * A[k][j] + s * A[i][j];
                            A[i][j] = -s * t + c * A[i][j];
                        }
                        t = b[k];
                        b[k] = c * b[k] + s * b[i];
                        b[i] = -s * t + c * b[i];
                    }
                }
                // Back substitution on the upper triangle gives x[m−1] first and then works
                // upward.
                for (i = m - 1; i >= 0; i--) {
                    x[i] = b[i] / A[i][i];
                    for (j = 0; j <= i - 1; j++) {
                        b[j] = b[j] - A[j][i] * x[i];
                    }
                }
                return;
            }
            else {
                // With fewer rows than columns, column rotations reduce A to lower triangular form
                // while Q collects them, giving the minimum-norm solution x = Qᵀz.
                Q = new double[m][m];
                z = new double[m];
                for (i = 0; i <= m - 1; i++) {
                    for (j = 0; j <= m - 1; j++) {
                        if (i == j)
                            Q[i][j] = 1.0;
                        else
                            Q[i][j] = 0.0;
                    }
                }
                // Each rotation zeroes A[i][j] against the diagonal of row i and is applied to all
                // later rows and to Q.
                for (i = 0; i <= n - 1; i++) {
                    for (j = i + 1; j <= m - 1; j++) {
                        d = A[i][i] * A[i][i] + A[i][j] * A[i][j];
                        d = Math.sqrt(d);
                        c = A[i][i] / d;
                        s = A[i][j] / d;
                        A[i][i] = d;
                        A[i][j] = 0.0;
                        for (k = i + 1; k <= n - 1; k++) {
                            t = A[k][i];
                            A[k][i] = c * A[k][i] + s * A[k][j];
                            A[k][j] = -s * t + c * A[k][j];
                        }
                        for (k = 0; k <= m - 1; k++) {
                            t = Q[i][k];
                            Q[i][k] = c * Q[i][k] + s * Q[j][k];
                            Q[j][k] = -s * t + c * Q[j][k];
                        }
                    }
                }
                // Forward substitution on the lower triangle fills the first n entries of z.
                for (i = 0; i <= n - 1; i++) {
                    z[i] = b[i] / A[i][i];
                    for (j = i + 1; j <= n - 1; j++) {
                        b[j] = b[j] - z[i] * A[j][i];
                    }
                }
                // Entries from n+1 on are set to zero; z[n] keeps the 0 it was allocated with.
                for (i = n + 1; i <= m - 1; i++) {
                    z[i] = 0.0;
                }
                // Maps z back through the accumulated rotations.
                for (i = 0; i <= m - 1; i++) {
                    x[i] = 0.0;
                    for (j = 0; j <= m - 1; j++) {
                        x[i] += Q[j][i] * z[j];
                    }
                }
                return;
            }
        }

        private void projection(double[] a,
                                double[] b,
                                int n) {
            // a := a - alfa * b, where alfa = a * b
            int i;
            double alfa;

            // When b has unit length, the result is orthogonal to b; the direction projection
            // relies on this by normalizing normals first.
            alfa = scalarProduct(b, a, n);
            for (i = 0; i <= n - 1; i++) {
                a[i] -= alfa * b[i];
            }

        }

        private void normalize(double[] a,
                               int n) {
            int i;
            double normx;

            normx = 0.0;
            for (i = 0; i <= n - 1; i++) {
                normx += a[i] * a[i];
            }
            // A zero vector is left unchanged instead of being divided by zero.
            if (normx == 0.0) {
                return;
            }
            else {
                normx = Math.sqrt(normx);
                for (i = 0; i <= n - 1; i++) {
                    a[i] /= normx;
                }
            }
        }

        // Second derivatives of the cubic spline through (x[1..n], y[1..n]).
        private double[] spline(double[] x, double[] y, int n, double yp1,
                                double ypn) {
            // Builds the cubic spline's second derivatives by solving a tridiagonal system with
            // 1-based arrays; x must strictly increase and n must be at least 2.
            int i, k;
            double p, qn, sig, un;
            // u holds the decomposition's intermediate terms; y2 becomes the result.
            double[] u = new double[n + 1], y2 = new double[n + 1];

            // A boundary slope above 0.99e30 selects a zero second derivative at that end; smaller
            // values, such as the 0.0 every caller passes, fix the first derivative there.
            if (yp1 > 0.99e30) {
                y2[1] = u[1] = 0.0;
            }
            else {
                y2[1] = -0.5;
                u[1] = (3.0 / (x[2] - x[1])) * ( (y[2] - y[1]) / (x[2] - x[1]) - yp1);
            }
            // The forward sweep eliminates the lower diagonal using sig, the relative position of
            // x[i] between its neighbours.
            for (i = 2; i <= n - 1; i++) {
                sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
                p = sig * y2[i - 1] + 2.0;
                y2[i] = (sig - 1.0) / p;
                u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
                u[i] = (6.0 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
            }
            if (ypn > 0.99e30) {
                qn = un = 0.0;
            }
            else {
                qn = 0.5;
                un = (3.0 / (x[n] - x[n - 1])) * (ypn - (y[n] - y[n - 1]) / (x[n] - x[n - 1]));
            }
            // The last row combines the end condition with the forward sweep before back
            // substitution.
            y2[n] = (un - qn * u[n - 1]) / (qn * y2[n - 1] + 1.0);
            // Back substitution fills y2[n−1] down to y2[1]; y2[0] stays unused.
            for (k = n - 1; k >= 1; k--) {
                y2[k] = y2[k] * y2[k + 1] + u[k];
            }

            return y2;
        }

        // Cubic spline interpolation at x using the second derivatives from spline().
        private double splint(double[] xa, double[] ya, double[] y2a, int n,
                              double x) {
            // Returns 0 when the chosen interval has zero width.
            int k;
            double y = 0.0;

            // Bisection narrows klo..khi to neighbouring grid indices around x; x outside the grid
            // uses the first or last interval, which extends that cubic.
            int klo = 1,
                khi = n;
            while (khi - klo > 1) {
                k = (khi + klo) >> 1;
                if (xa[k] > x) {
                    khi = k;
                }
                else {
                    klo = k;
                }
            }

            double h = xa[khi] - xa[klo];
            if (h == 0.0) {
                return 0;
            }
            // a and b are the fractional distances from the two interval ends; at the midpoint
            // both are 0.5.
            double a = (xa[khi] - x) / h;
            double b = (x - xa[klo]) / h;
            // At the midpoint a³−a = −0.375, so y = (ylo+yhi)/2 − 0.0625·(y2lo+y2hi)·h²; at a grid
            // point it equals the sample exactly.
            y = a * ya[klo] + b * ya[khi] +
                ( (a * a * a - a) * y2a[klo] + (b * b * b - b) * y2a[khi]) *
                (h * h) / 6.0;

            return y;
        }

        // Ridders' method for a root of fun in [x1, x2].
        private double ridders(double x1,
                               double x2,
                               double xacc,
                               SimpleFunction fun) throws PortfolioException {
            // Needs fun(x1) and fun(x2) of opposite sign; otherwise only an exact zero at an end
            // is returned, and anything else gives NaN.
            int j;
            double fh, fl, fm, fnew, s, xh, xl, xm, xnew;
            fl = fun.f(x1);
            fh = fun.f(x2);
            // ans holds the latest estimate, and the stopping tests compare each new estimate with
            // it.
            double ans = x1;

            // A strict sign change is required, so an exact zero at an end is handled in the else
            // branch.
            if ( (fl > 0.0 && fh < 0.0) || (fl < 0.0 && fh > 0.0)) {
                xl = x1;
                xh = x2;
                for (j = 1; j <= 1000; j++) {
                    xm = 0.5 * (xl + xh);
                    fm = fun.f(xm);
                    // s is zero only when fm is zero and the end values' product is zero, so the
                    // current estimate is returned.
                    s = Math.sqrt(fm * fm - fl * fh);
                    if (s == 0.0) {
                        return ans;
                    }
                    // Moves from the midpoint by (xm−xl)·fm/s, with the sign chosen by which end
                    // is higher; the new point always stays within the bracket.
                    xnew = xm +
                        (xm - xl) * ( (fl >= fh ? 1.0 : -1.0) * fm / s);
                    // Stops when successive estimates agree within xacc.
                    if (Math.abs(xnew - ans) <= xacc) {
                        return ans;
                    }
                    ans = xnew;
                    fnew = fun.f(ans);
                    if (fnew == 0.0) {
                        return ans;
                    }
                    // Keeps a bracket with a sign change, preferring the midpoint and new estimate
                    // when they straddle the root.
                    if (fm * fnew <= 0.0) {
                        xl = xm;
                        fl = fm;
                        xh = ans;
                        fh = fnew;
                    }
                    else if (fl * fnew <= 0.0) {
                        xh = ans;
                        fh = fnew;
                    }
                    else if (fh * fnew <= 0.0) {
                        xl = ans;
                        fl = fnew;
                    }
                    // Stops when the bracket has shrunk within xacc.
                    if (Math.abs(xh - xl) <= xacc) {
                        return ans;
                    }
                }
                // After 1000 passes without meeting either test, NaN is returned.
                return Double.NaN;
            }
            else {
                if (fl == 0.0) {
                    return x1;
                }
                if (fh == 0.0) {
                    return x2;
                }
                return Double.NaN;
            }
        }

        /**
         * Returns a with b's sign applied: −a for negative b, a for positive b, and 0 when b is
         * zero, whatever a is.
         */
        private double SIGN(double a, double b) {
            return b < 0.0 ? -a : (b > 0.0 ? a : 0.0);
        }
    }

    /**
     * The solver calls nabla with a preallocated array and reads the gradient from it, so
     * implementations must write all n entries.
     */
    interface DerivableFunction extends Function
    {
        /**
         * Computes the function's gradient at the point x into deriv.
         */
        public void nabla(double deriv[], double x[], int n);
    }

    interface Function
    {
        /**
         * Returns the function value.
         *
         * @param x the x values
         * @param n the size of the array x
         */
        public double f(double x[], int n);
    }

    /**
     * Single-variable function for ridders; any PortfolioException it throws passes straight out
     * of ridders.
     */
    interface SimpleFunction
    {
        public double f(double x) throws PortfolioException;
    }

    /**
     * Static, so the count is shared by every CapitalMarket in the class's loaded copy, is not
     * saved with a serialized object, and starts again only when the class is loaded anew.
     */
    private static int creditsLeft = 1700;

    // Demo limit: each public call consumes one credit.
    private void payUp() throws CapitalMarketDemoException {
        // The check comes before the decrement, so exactly 1700 calls succeed, and every later
        // call throws without delegating.
        if (creditsLeft == 0) {
            throw new CapitalMarketDemoException(
                "The demo version of the `CapitalMarket' class became unavailable after 1700 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }
        // Unsynchronized read and write of the shared count; each public call spends one credit
        // whatever it then does.
        creditsLeft--;
    }
}
