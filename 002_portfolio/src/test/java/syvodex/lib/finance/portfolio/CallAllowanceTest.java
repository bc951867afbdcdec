/*
 * Uses up the call allowance of AssetParameters, PerformanceEvaluation, Markowitz, CapitalMarket
 * and SolveFrontier. Each test makes the allowed number of calls through one cheap method, then
 * expects the next call to throw that class's demo exception.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Each class's allowance is counted per JVM, and Surefire starts a fresh JVM for this class, so
 * every allowance here is still whole when its test begins.
 */
public class CallAllowanceTest
{
      /**
       * Small, valid inputs shared by the tests; WEIGHTS also serves as the return vector passed
       * to portfolioReturn.
       */
      private static final double[] WEIGHTS = {0.5, 0.5};
      private static final double[][] COVARIANCE = {{0.04, 0.01}, {0.01, 0.09}};

      @Test
      public void assetParametersAllows800Calls() throws Exception
      {
            AssetParameters parameters = new AssetParameters();
            for (int i = 0; i < 800; i++)
                  parameters.portfolioVariance(WEIGHTS, COVARIANCE);
            // Call 801 is the first one past the allowance; reaching fail() means no exception was
            // thrown.
            try { parameters.portfolioVariance(WEIGHTS, COVARIANCE); fail(); }
            catch (AssetParametersDemoException e) {}
      }

      @Test
      public void performanceEvaluationAllows250Calls() throws Exception
      {
            PerformanceEvaluation evaluation = new PerformanceEvaluation();
            // portfolioReturn gets WEIGHTS for both arguments, since only the number of calls
            // matters here.
            for (int i = 0; i < 250; i++)
                  evaluation.portfolioReturn(WEIGHTS, WEIGHTS);
            try { evaluation.portfolioReturn(WEIGHTS, WEIGHTS); fail(); }
            catch (PerformanceEvaluationDemoException e) {}
      }

      @Test
      public void markowitzAllows2600Calls() throws Exception
      {
            Markowitz markowitz = new Markowitz();
            for (int i = 0; i < 2600; i++)
                  markowitz.portfolioVariance(WEIGHTS, COVARIANCE);
            try { markowitz.portfolioVariance(WEIGHTS, COVARIANCE); fail(); }
            catch (MarkowitzDemoException e) {}
      }

      @Test
      public void capitalMarketAllows1700Calls() throws Exception
      {
            CapitalMarket market = new CapitalMarket();
            for (int i = 0; i < 1700; i++)
                  market.marketPortfolioRisk(WEIGHTS, COVARIANCE);
            try { market.marketPortfolioRisk(WEIGHTS, COVARIANCE); fail(); }
            catch (CapitalMarketDemoException e) {}
      }

      @Test
      public void solveFrontierAllows200Calls() throws Exception
      {
            SolveFrontier solver = new SolveFrontier();
            // 0.07 lies between the two given returns 0.05 and 0.1, so the look-up stays inside
            // the given points.
            double[] risks = {0.1, 0.2};
            double[] returns = {0.05, 0.1};
            for (int i = 0; i < 200; i++)
                  solver.findRisk(0.07, risks, returns);
            try { solver.findRisk(0.07, risks, returns); fail(); }
            catch (SolveFrontierDemoException e) {}
      }
}
