/*
 * Checked exception for failed frontier searches, such as an interval with no sign change.
 */
package syvodex.lib.finance.portfolio;

public class SolveFrontierException extends Exception
{
   public SolveFrontierException(String msg)
   {
      super(msg);
   }
}
