/*
 * Exercises the frontier solver: reading risk or return off a sampled curve, finding where a
 * sampled frontier meets a utility curve within a tolerance, and rejecting a bracket with no
 * crossing, a single point and unordered abscissae.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SolveFrontierTest
{
      // the frontier of MarkowitzTest's returns at eight points
      private static final double[] RISKS = {0.0096, 0.0099, 0.0201, 0.0314, 0.0429, 0.0586, 0.0903, 0.1280};
      private static final double[] RETURNS = {0.025, 0.0333, 0.0417, 0.05, 0.0583, 0.0667, 0.075, 0.0833};
      // a utility curve of return = 2 x risk
      private static final double[] UTILITY_RISKS = {0, 0.04, 0.08, 0.12, 0.14};
      private static final double[] UTILITY_RETURNS = {0, 0.08, 0.16, 0.24, 0.28};

      private final SolveFrontier solver;

      public SolveFrontierTest() throws Exception
      {
            solver = new SolveFrontier();
      }

      @Test
      public void pointsOnAStraightLineGiveTheLine() throws Exception
      {
            double[] returns = {0.02, 0.04, 0.06, 0.08, 0.09};
            double[] risks = new double[returns.length];
            for (int i = 0; i < returns.length; i++)
                  risks[i] = 0.5 * returns[i];
            // With risk = 0.5 x return, return 0.025 maps to risk 0.0125 and risk 0.0175 maps back
            // to return 0.035, so interpolation must be exact on a line.
            assertEquals(0.0125, solver.findRisk(0.025, risks, returns), 1e-12);
            assertEquals(0.035, solver.findReturn(0.0175, risks, returns), 1e-12);
      }

      @Test
      public void findRiskWhereTheFrontierMeetsTheUtility() throws Exception
      {
            double risk = solver.findRisk(UTILITY_RISKS, UTILITY_RETURNS, RISKS, RETURNS, 1e-7);
            assertEquals(0.0212, risk, 1e-3);
            // On the utility curve, return is twice risk, so the frontier's risk at return 2 x
            // risk must give back the same risk.
            assertEquals(risk, solver.findRisk(2 * risk, RISKS, RETURNS), 1e-5);
      }

      @Test
      public void findReturnWhereTheFrontierMeetsTheUtility() throws Exception
      {
            double expectedReturn = solver.findReturn(UTILITY_RISKS, UTILITY_RETURNS, RISKS, RETURNS, 1e-7);
            assertEquals(0.0406, expectedReturn, 1e-3);
            // Likewise, the frontier's return at risk = return / 2 must reproduce the crossing
            // return.
            assertEquals(expectedReturn, solver.findReturn(expectedReturn / 2, RISKS, RETURNS), 1e-5);
      }

      @Test(expected = SolveFrontierException.class)
      public void aBracketWithoutACrossingIsRejected() throws Exception
      {
            // Utility risks of 1 to 3 lie beyond every frontier risk (at most 0.128), so the
            // curves never meet.
            solver.findRisk(new double[]{1, 2, 3}, new double[]{0, 0.05, 0.1}, RISKS, RETURNS, 1e-7);
      }

      @Test(expected = ReferencedServiceException.class)
      public void aSinglePointIsRejected() throws Exception
      {
            // One point leaves nothing to interpolate between.
            solver.findRisk(0.03, new double[]{0.01}, new double[]{0.03});
      }

      @Test(expected = InterpolationException.class)
      public void abscissaeOutOfOrderAreRejected() throws Exception
      {
            // The risks 0.01, 0.03, 0.02 are not increasing.
            solver.findReturn(0.02, new double[]{0.01, 0.03, 0.02}, new double[]{0.02, 0.04, 0.05});
      }
}
