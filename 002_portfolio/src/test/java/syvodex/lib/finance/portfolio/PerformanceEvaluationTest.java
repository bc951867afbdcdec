/*
 * Checks the return and risk-adjusted measures against values worked out by hand.
 */
package syvodex.lib.finance.portfolio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PerformanceEvaluationTest
{
      private final PerformanceEvaluation evaluation = new PerformanceEvaluation();

      @Test
      public void returns() throws Exception
      {
            // 0.6 x 0.10 + 0.4 x 0.05 = 0.08.
            assertEquals(0.08, evaluation.portfolioReturn(new double[]{0.6, 0.4}, new double[]{0.10, 0.05}), 1e-12);
            assertEquals(0.12, evaluation.totalReturn(110, 2, 100, 0), 1e-12);
            // Growth of 1.10 x 0.90 = 0.99 over two periods gives sqrt(0.99) - 1 per period.
            assertEquals(Math.sqrt(0.99) - 1, evaluation.geometricMeanReturn(new double[]{0.10, -0.10}), 1e-12);
      }

      @Test
      public void riskAdjustedMeasures() throws Exception
      {
            // The excess return (0.12 - 0.04) / 0.20 = 0.4, and the next line divides the same
            // excess by 1.2.
            assertEquals(0.4, evaluation.sharpesRatio(0.12, 0.20, 0.04), 1e-12);
            assertEquals(0.08 / 1.2, evaluation.treynorsMeasure(0.12, 1.2, 0.04), 1e-12);
      }
}
