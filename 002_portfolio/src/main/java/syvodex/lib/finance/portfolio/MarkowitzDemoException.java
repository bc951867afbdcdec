/*
 * Checked exception that Markowitz throws once its call allowance runs out.
 */
package syvodex.lib.finance.portfolio;

public class MarkowitzDemoException extends Exception
{
   public MarkowitzDemoException(String msg)
   {
      super(msg);
   }
}
