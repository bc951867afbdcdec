/*
 * Unchecked exception for an expected return that no point of the efficient frontier reaches.
 */
package syvodex.lib.finance.portfolio;

public class NoSolutionException extends PortfolioException
{
   public NoSolutionException(String msg)
   {
      super(msg);
   }
}
