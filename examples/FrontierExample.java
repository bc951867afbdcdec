/*
 * Computes a Markowitz efficient frontier from a small table of asset returns.
 * Build first (see README.md), then run from the project root:
 *   java -cp 002_portfolio/target/portfolio.jar examples/FrontierExample.java
 */
import syvodex.lib.finance.portfolio.AssetParameters;
import syvodex.lib.finance.portfolio.Markowitz;

public class FrontierExample
{
      public static void main(String[] args) throws Exception
      {
            // One row per asset, one column per period.
            double[][] returns = {
                  {0.10, 0.05, -0.02, 0.08, 0.12, 0.03},
                  {0.02, 0.03,  0.04, 0.01, 0.03, 0.02},
                  {0.20, -0.10, 0.15, 0.05, 0.25, -0.05}
            };

            AssetParameters parameters = new AssetParameters();
            double[] expectedReturns = parameters.expectedReturns(returns);
            double[][] covariance = parameters.covarianceMatrix(returns);

            Markowitz markowitz = new Markowitz();
            markowitz.calculateEfficientFrontier(covariance, expectedReturns, 8, 1e-8);
            double[] frontierReturns = markowitz.expectedReturnEfficientFrontier();
            double[] frontierRisks = markowitz.portfolioRisksEfficientFrontier(covariance);
            double[][] weights = markowitz.assetWeightsEfficientFrontier();

            System.out.println("expected return     risk   weights");
            for (int i = 0; i < frontierReturns.length; i++)
            {
                  StringBuffer line = new StringBuffer();
                  line.append(String.format("%15.4f %8.4f  ", frontierReturns[i], frontierRisks[i]));
                  for (int j = 0; j < weights[i].length; j++)
                        line.append(String.format(" %7.4f", weights[i][j]));
                  System.out.println(line);
            }
      }
}
