/*
 * Checked exception raised by PerformanceEvaluation once its call credits are used up. The
 * Exception-taking constructor keeps only that exception's toString text.
 */
package syvodex.lib.finance.portfolio;

public class PerformanceEvaluationDemoException extends Exception
{
   public PerformanceEvaluationDemoException()
   {
      super();
   }
   public PerformanceEvaluationDemoException(String msg)
   {
      super(msg);
   }
   public PerformanceEvaluationDemoException(Exception e)
   {
      super(e.toString());
   }
}
