/*
 * Checks AssetParameters statistics on small hand-worked inputs; RETURNS holds two assets over
 * four periods, one row per asset. The expected values show that variances and covariances divide
 * by the number of periods, not by one less.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AssetParametersTest
{
      private final AssetParameters parameters = new AssetParameters();
      private static final double[][] RETURNS = {{0.10, 0.05, -0.02, 0.08}, {0.02, 0.03, 0.04, 0.01}};

      @Test
      public void pricesToReturnsAndBack() throws Exception
      {
            double[][] returns = parameters.absoluteToRelative(new double[][]{{100, 110, 99}});
            // 110/100 - 1 = 0.1 and 99/110 - 1 = -0.1; going back, the test expects the prices
            // after the first one, 110 and 99.
            assertArrayEquals(new double[]{0.1, -0.1}, returns[0], 1e-12);
            assertArrayEquals(new double[]{110, 99}, parameters.relativeToAbsolute(returns)[0], 1e-9);
      }

      @Test
      public void transposeSwapsRowsAndColumns() throws Exception
      {
            double[][] t = parameters.transpose(new double[][]{{1, 2, 3}, {4, 5, 6}});
            assertEquals(3, t.length);
            assertArrayEquals(new double[]{3, 6}, t[2], 0);
      }

      @Test
      public void covariancesPlainAndProbabilityWeighted() throws Exception
      {
            // Means 2 and 4 leave deviations (-1,-2) and (1,2), whose products sum to 4; the
            // expected 2 is that sum divided by the count of 2.
            assertEquals(2.0, parameters.covariance(new double[]{1, 3}, new double[]{2, 6}), 1e-12);
            assertEquals(1.0, parameters.covariance(new double[]{0.5, 0.5}, new double[]{0, 2}, new double[]{0, 2}), 1e-12);
            double[][] plain = parameters.covarianceMatrix(RETURNS);
            // Row 0 has mean 0.0525 and squared deviations summing to 0.008275, which over 4
            // periods gives 0.00206875. Its cross products with row 1 (mean 0.025) sum to
            // -0.00175, giving -0.0004375.
            assertEquals(0.00206875, plain[0][0], 1e-12);
            assertEquals(-0.0004375, plain[0][1], 1e-12);
            assertEquals(plain[0][1], plain[1][0], 0);
            // Equal probabilities of 1/4 must reproduce the unweighted matrix.
            double[][] weighted = parameters.covarianceMatrix(new double[]{0.25, 0.25, 0.25, 0.25}, RETURNS);
            for (int i = 0; i < 2; i++)
                  assertArrayEquals(plain[i], weighted[i], 1e-12);
            assertEquals(1.0, parameters.volatility(new double[]{1, 3}), 1e-12);
            assertEquals(1.0, parameters.volatility(new double[]{0.5, 0.5}, new double[]{0, 2}), 1e-12);
      }

      @Test
      public void portfolioVarianceAndRisk() throws Exception
      {
            double[][] covariance = {{0.04, 0.01}, {0.01, 0.09}};
            // 0.25*0.04 + 2*0.25*0.01 + 0.25*0.09 = 0.0375.
            assertEquals(0.0375, parameters.portfolioVariance(new double[]{0.5, 0.5}, covariance), 1e-12);
            assertEquals(Math.sqrt(0.0375), parameters.portfolioRisk(new double[]{0.5, 0.5}, covariance), 1e-12);
      }

      @Test
      public void expectedReturns() throws Exception
      {
            assertEquals(2.0, parameters.expectedReturn(new double[]{1, 2, 3}), 1e-12);
            assertEquals(1.8, parameters.expectedReturn(new double[]{0.2, 0.8}, new double[]{1, 2}), 1e-12);
            assertArrayEquals(new double[]{0.0525, 0.025}, parameters.expectedReturns(RETURNS), 1e-12);
            assertEquals(0.15, parameters.portfolioExpectedReturn(new double[]{0.5, 0.5}, new double[]{0.1, 0.2}), 1e-12);
      }

      @Test(expected = IllegalArgumentException.class)
      public void portfolioExpectedReturnRejectsArraysOfDifferentLengths() throws Exception
      {
            parameters.portfolioExpectedReturn(new double[]{0.5, 0.5}, new double[]{0.1});
      }

      @Test
      public void intermediateValueWithinTheRatioRange() throws Exception
      {
            // The ratio is a percentage of the way from the second value towards the first: 10 +
            // 25/100 * (20 - 10) = 12.5.
            assertEquals(12.5, parameters.intermediateValue(20, 10, 25), 1e-12);
      }

      @Test(expected = IllegalArgumentException.class)
      public void intermediateValueRejectsARatioAbove100() throws Exception
      {
            parameters.intermediateValue(20, 10, 101);
      }
}
