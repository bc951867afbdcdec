/*
 * Exercises Markowitz on three assets over six periods: return statistics, frontiers over full and
 * given ranges, interpolation, weight bounds, and the optimal portfolio where a utility curve
 * meets the frontier. EXPECTED holds the row means of RETURNS (0.36/6, 0.15/6, 0.5/6), and
 * CapitalMarketTest shares both arrays. JUnit builds a fresh instance for each test, so state set
 * in one test does not carry into another.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class MarkowitzTest
{
      static final double[][] RETURNS = {
            {0.10, 0.05, -0.02, 0.08, 0.12, 0.03},
            {0.02, 0.03,  0.04, 0.01, 0.03, 0.02},
            {0.20, -0.10, 0.15, 0.05, 0.25, -0.05}};
      static final double[] EXPECTED = {0.06, 0.025, 0.25 / 3};

      private final Markowitz markowitz = new Markowitz();
      private double[][] covariance;

      @Before
      public void setUp() throws Exception
      {
            // Recomputed before every test; the values checked below show that it divides by the
            // six periods.
            covariance = markowitz.covarianceMatrix(RETURNS);
      }

      private static double dot(double[] a, double[] b)
      {
            double sum = 0;
            for (int i = 0; i < a.length; i++)
                  sum += a[i] * b[i];
            return sum;
      }

      @Test
      public void statisticsOfTheReturns() throws Exception
      {
            assertArrayEquals(EXPECTED, markowitz.expectedReturns(RETURNS), 1e-12);
            // The deviations of asset 0 from 0.06, times those of asset 2 from 0.25/3, sum to
            // 0.0145, and 0.0145/6 = 0.0024166667.
            assertEquals(0.0024166667, covariance[0][2], 1e-9);
            assertEquals(-0.0002166667, covariance[1][0], 1e-9);
            // These weights apply to periods, not assets. Only the first two periods count, each
            // at a half, giving means (0.10+0.05)/2 = 0.075, 0.025 and (0.20-0.10)/2 = 0.05, and a
            // variance of 0.025 squared for asset 0.
            double[] periods = {0.5, 0.5, 0, 0, 0, 0};
            assertArrayEquals(new double[]{0.075, 0.025, 0.05}, markowitz.expectedReturns(periods, RETURNS), 1e-12);
            assertEquals(0.000625, markowitz.covarianceMatrix(periods, RETURNS)[0][0], 1e-12);
            double[] weights = {0.2, 0.5, 0.3};
            double variance = markowitz.portfolioVariance(weights, covariance);
            assertEquals(0.00190625, variance, 1e-12);
            assertEquals(Math.sqrt(variance), markowitz.portfolioRisk(weights, covariance), 1e-12);
      }

      @Test
      public void frontierOverTheFullRange() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 8, 1e-8);
            double[] returns = markowitz.expectedReturnEfficientFrontier();
            double[][] weights = markowitz.assetWeightsEfficientFrontier();
            double[] risks = markowitz.portfolioRisksEfficientFrontier(covariance);
            // Eight evenly spaced returns from 0.025 to 0.25/3 are about 0.00833 apart, so index 3
            // is 0.025 + 3 x 0.00833 = 0.05.
            assertEquals(8, returns.length);
            assertEquals(0.025, returns[0], 1e-12);
            assertEquals(0.25 / 3, returns[7], 1e-12);
            // minimum-risk weights for E = 0.05, found by a grid search over the budget line
            assertArrayEquals(new double[]{0.6305, 0.3192, 0.0503}, weights[3], 2e-4);
            assertEquals(0.0314, risks[3], 1e-4);
            // Each frontier point must be fully invested and must reach its target return.
            for (int i = 0; i < 8; i++)
            {
                  assertEquals(1.0, weights[i][0] + weights[i][1] + weights[i][2], 1e-12);
                  assertEquals(returns[i], dot(weights[i], EXPECTED), 1e-6);
            }
            PointsOnEfficientFrontier points = markowitz.getPointsOnEfficientFrontier();
            assertEquals(8, points.getNumberOfPoints(), 0);
            assertEquals(returns[5], points.getExpectedReturn(5), 0);
            assertArrayEquals(weights[5], points.getAssetWeights(5), 0);
      }

      @Test
      public void frontierOverAGivenRangeIsClampedToTheReachableReturns() throws Exception
      {
            markowitz.calculateEfficientFrontier(0.0, 0.07, covariance, EXPECTED, 5, 1e-8);
            // The lower limit 0.0 is raised to the smallest asset return 0.025, and five points up
            // to 0.07 are 0.01125 apart.
            assertArrayEquals(new double[]{0.025, 0.03625, 0.0475, 0.05875, 0.07},
                              markowitz.expectedReturnEfficientFrontier(), 1e-12);
      }

      @Test
      public void interpolatedFrontierAgreesWithTheDirectSolve() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            double[] direct = markowitz.efficientFrontier(0.045, covariance, EXPECTED, 1e-8);
            assertEquals(0.045, dot(direct, EXPECTED), 1e-9);
            // The interpolation from the 20 computed points must stay within 1e-3 of the direct
            // solve.
            assertArrayEquals(direct, markowitz.efficientFrontier(0.045, 3), 1e-3);
            // 0.09 is above the largest asset return 0.25/3, so no fully invested portfolio
            // reaches it.
            try { markowitz.efficientFrontier(0.09, covariance, EXPECTED, 1e-8); fail(); }
            catch (NoSolutionException e) {}
      }

      @Test
      public void constraintsBoundTheFrontier() throws Exception
      {
            double[] lower = {0.1, 0.1, 0.1};
            double[] upper = {0.6, 0.7, 0.5};
            markowitz.setConstraints(lower, upper);
            assertArrayEquals(lower, markowitz.getLowerConstraints(), 0);
            assertArrayEquals(upper, markowitz.getUpperConstraints(), 0);
            // Starting from the lower bounds, the 0.7 left over first fills asset 1 (lowest
            // return) up to its bound 0.7, which takes 0.6, and the last 0.1 goes to asset 0. The
            // maximum fills asset 2 up to 0.5 and gives the remaining 0.3 to asset 0.
            assertArrayEquals(new double[]{0.2, 0.7, 0.1}, markowitz.minFrontierReturnWeights(EXPECTED), 1e-12);
            assertEquals(0.2 * 0.06 + 0.7 * 0.025 + 0.1 * 0.25 / 3, markowitz.minFrontierReturn(EXPECTED), 1e-12);
            assertArrayEquals(new double[]{0.4, 0.1, 0.5}, markowitz.maxFrontierReturnWeights(EXPECTED), 1e-12);
            assertEquals(0.4 * 0.06 + 0.1 * 0.025 + 0.5 * 0.25 / 3, markowitz.maxFrontierReturn(EXPECTED), 1e-12);
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 10, 1e-8);
            double[][] weights = markowitz.assetWeightsEfficientFrontier();
            for (int i = 0; i < weights.length; i++)
                  for (int j = 0; j < 3; j++)
                        assertTrue(weights[i][j] > lower[j] - 1e-9 && weights[i][j] < upper[j] + 1e-9);
      }

      @Test(expected = IllegalArgumentException.class)
      public void lowerBoundsSummingAboveOneAreRejected() throws Exception
      {
            // Lower bounds totalling 1.2 cannot be met by weights that sum to 1; the exception may
            // come from either call.
            markowitz.setConstraints(new double[]{0.5, 0.4, 0.3}, new double[]{1, 1, 1});
            markowitz.minFrontierReturn(EXPECTED);
      }

      private void assertOnUtilityLine(double[] weights) throws Exception
      {
            // the utility curve gives risk = 0.8 x expected return
            double expectedReturn = dot(weights, EXPECTED);
            // The band from 0.06 to 0.07 pins down where the line meets the frontier, and the risk
            // must match to within 5e-4.
            assertTrue(expectedReturn > 0.06 && expectedReturn < 0.07);
            assertEquals(0.8 * expectedReturn, markowitz.portfolioRisk(weights, covariance), 5e-4);
      }

      @Test
      public void optimalPortfolioForAPolynomialUtility() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            // With this curve the test expects exactly one crossing, and the same weights from
            // optimalPortfolioMaxExpected over the full range of returns.
            markowitz.setUtilityFunctionPoly(new double[]{0.0, 0.8});
            double[][] optimal = markowitz.optimalPortfolio(covariance, EXPECTED);
            assertEquals(1, optimal.length);
            assertOnUtilityLine(optimal[0]);
            assertArrayEquals(optimal[0], markowitz.optimalPortfolioMaxExpected(0.025, 0.25 / 3, covariance), 1e-12);
      }

      @Test
      public void optimalPortfolioForAUtilityGivenByPoints() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            // Each given risk is 0.8 times its return, the same line as in the polynomial test, so
            // the same crossing is expected.
            markowitz.setUtilityFunctionInterp(new double[]{0.02, 0.04, 0.06, 0.08, 0.09},
                                               new double[]{0.016, 0.032, 0.048, 0.064, 0.072});
            assertOnUtilityLine(markowitz.optimalPortfolio(0.025, 0.25 / 3, covariance)[0]);
      }

      /**
       * The timeout fails the test if a search has not finished after 20 seconds.
       */
      @Test(timeout = 20000)
      public void optimalPortfolioWithoutACrossingTellsWhereTheUtilityLies() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            // A constant risk of 1.0 lies far above the frontier's risks, so there is no crossing
            // and AboveException is expected.
            markowitz.setUtilityFunctionPoly(new double[]{1.0});
            try { markowitz.optimalPortfolioMaxExpected(0.025, 0.25 / 3, covariance); fail(); }
            catch (AboveException e) {}
            // At a return of 0.05 the line gives a risk of 0.8 x 0.05 = 0.04, above the frontier
            // risk of 0.0314 at that return, so the utility is again reported as above.
            markowitz.setUtilityFunctionPoly(new double[]{0.0, 0.8});
            // equal limits leave a single return to look at
            try { markowitz.optimalPortfolio(0.05, 0.05, covariance); fail(); }
            catch (AboveException e) {}
      }

      @Test(expected = EfficientFrontierNotCalculatedException.class)
      public void interpolationNeedsACalculatedFrontier() throws Exception
      {
            // No calculateEfficientFrontier call comes before this look-up in this test.
            markowitz.efficientFrontier(0.05, 3);
      }

      @Test(expected = UtilityFunctionNotInitializedException.class)
      public void optimalPortfolioNeedsAUtilityFunction() throws Exception
      {
            markowitz.calculateEfficientFrontier(covariance, EXPECTED, 5, 1e-8);
            // The frontier exists, but no utility function has been set.
            markowitz.optimalPortfolio(covariance, EXPECTED);
      }
}
