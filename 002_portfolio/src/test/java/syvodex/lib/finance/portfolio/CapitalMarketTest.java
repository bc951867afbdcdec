/*
 * Checks CapitalMarket's market portfolio against a brute-force search for the highest
 * return-to-risk ratio on a frontier built by a separate Markowitz from the same inputs, first
 * over the full range of returns and then under lower bounds. It also checks the capital market
 * line formulas on round numbers.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CapitalMarketTest
{
      private static final double[][] RETURNS = MarkowitzTest.RETURNS;
      private static final double[] EXPECTED = MarkowitzTest.EXPECTED;

      private final CapitalMarket market = new CapitalMarket();
      private final AssetParameters parameters = new AssetParameters();

      private double ratio(double[] weights, double[][] covariance) throws Exception
      {
            // Return over risk with no risk-free rate subtracted; this is the quantity the market
            // portfolio is judged on.
            return parameters.portfolioExpectedReturn(weights, EXPECTED) / parameters.portfolioRisk(weights, covariance);
      }

      /** The highest return/risk of the points of a frontier interpolated like CapitalMarket's. */
      private double bestRatioOnTheFrontier(Markowitz frontier, double low, double high, double[][] covariance) throws Exception
      {
            double best = 0;
            // Samples 101 evenly spaced returns from low to high, both ends included, taking each
            // point's weights from the calculated frontier.
            for (int i = 0; i <= 100; i++)
                  best = Math.max(best, ratio(frontier.efficientFrontier(low + i * (high - low) / 100, 3), covariance));
            return best;
      }

      @Test
      public void marketPortfolioOnTheFullFrontier() throws Exception
      {
            double[][] covariance = parameters.covarianceMatrix(RETURNS);
            market.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            Markowitz frontier = new Markowitz();
            frontier.calculateEfficientFrontier(covariance, EXPECTED, 20, 1e-8);
            // 0.025 and 0.25/3 are the smallest and largest expected returns of the three assets,
            // so the whole frontier is searched.
            double best = bestRatioOnTheFrontier(frontier, 0.025, 0.25 / 3, covariance);

            double[] weights = market.marketPortfolio(covariance, EXPECTED);
            // the highest ratio lies near E = 0.03; the middle of the range gives only about 1.46
            assertEquals(0.03, parameters.portfolioExpectedReturn(weights, EXPECTED), 0.002);
            // The 2% tolerance allows for the spacing of the 101-point grid.
            assertEquals(best, ratio(weights, covariance), 0.02 * best);
            // Passing the same full range explicitly must give identical weights.
            assertArrayEquals(weights, market.marketPortfolio(0.025, 0.25 / 3, covariance), 1e-12);

            // EXPECTED holds the row means of RETURNS, so a return computed from the raw returns
            // must agree.
            assertEquals(parameters.portfolioExpectedReturn(weights, EXPECTED),
                         market.marketPortfolioExpectedReturn(weights, RETURNS), 1e-12);
            assertEquals(parameters.portfolioRisk(weights, covariance), market.marketPortfolioRisk(weights, covariance), 1e-12);
      }

      @Test
      public void marketPortfolioOnAConstrainedRange() throws Exception
      {
            double[][] covariance = parameters.covarianceMatrix(RETURNS);
            double[] lower = {0.2, 0.2, 0.0};
            double[] upper = {1, 1, 1};
            market.setConstraints(lower, upper);
            assertArrayEquals(lower, market.getLowerConstraints(), 0);
            assertArrayEquals(upper, market.getUpperConstraints(), 0);
            // With 0.2 held in each of the first two assets, the remaining 0.6 goes to the
            // lowest-return asset (0.025) for the minimum, 0.012 + 0.02 = 0.032. For the maximum
            // it goes to the highest (0.25/3), giving 0.012 + 0.005 + 0.05 = 0.067.
            assertArrayEquals(new double[]{0.2, 0.8, 0}, market.minFrontierReturnWeights(EXPECTED), 1e-12);
            assertEquals(0.032, market.minFrontierReturn(EXPECTED), 1e-12);
            assertArrayEquals(new double[]{0.2, 0.2, 0.6}, market.maxFrontierReturnWeights(EXPECTED), 1e-12);
            assertEquals(0.067, market.maxFrontierReturn(EXPECTED), 1e-12);

            // A lower limit of 0.0 lies below the reachable 0.032; the comparison frontier is
            // given 0.032 directly.
            market.calculateEfficientFrontier(0.0, 0.06, covariance, EXPECTED, 15, 1e-8);
            Markowitz frontier = new Markowitz();
            frontier.setConstraints(lower, upper);
            frontier.calculateEfficientFrontier(0.032, 0.06, covariance, EXPECTED, 15, 1e-8);
            double best = bestRatioOnTheFrontier(frontier, 0.032, 0.06, covariance);

            double[] weights = market.marketPortfolio(0.032, 0.06, covariance);
            for (int j = 0; j < 3; j++)
                  assertTrue(weights[j] > lower[j] - 1e-3);
            assertEquals(best, ratio(weights, covariance), 0.02 * best);
      }

      @Test(expected = EfficientFrontierNotCalculatedException.class)
      public void marketPortfolioNeedsACalculatedFrontier() throws Exception
      {
            market.marketPortfolio(parameters.covarianceMatrix(RETURNS), EXPECTED);
      }

      @Test
      public void capitalMarketLine() throws Exception
      {
            // market portfolio return 0.13 at risk 0.2, risk-free return 0.03
            assertEquals(0.5, market.weightCML(0.08, 0.13, 0.03), 1e-12);
            // 0.03 + (0.1/0.2)*(0.13 - 0.03) = 0.08. riskCML runs this backwards: weight (0.08 -
            // 0.03)/(0.13 - 0.03) = 0.5, times 0.2, gives 0.1.
            assertEquals(0.08, market.returnCML(0.1, 0.2, 0.13, 0.03), 1e-12);
            assertEquals(0.1, market.riskCML(0.08, 0.13, 0.03, 0.2), 1e-12);
            assertEquals(0.1, market.weight2Risk(0.5, 0.2), 1e-12);
      }
}
