/*
 * Unchecked exception for an optimal portfolio asked for before a utility function was set.
 */
package syvodex.lib.finance.portfolio;

public class UtilityFunctionNotInitializedException extends PortfolioException
{
   public UtilityFunctionNotInitializedException()
   {
      super();
   }
}
