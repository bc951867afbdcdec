/*
 * Checked exception thrown by SolveFrontier once its 200 call credits are used up; the Exception
 * constructor keeps only the text.
 */
package syvodex.lib.finance.portfolio;

public class SolveFrontierDemoException extends Exception
{
   public SolveFrontierDemoException()
   {
      super();
   }
   public SolveFrontierDemoException(String msg)
   {
      super(msg);
   }
   public SolveFrontierDemoException(Exception e)
   {
      super(e.toString());
   }
}
