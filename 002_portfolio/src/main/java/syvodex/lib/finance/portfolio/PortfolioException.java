/*
 * Unchecked exception for portfolio errors; TooManyPortfoliosException extends it.
 */
package syvodex.lib.finance.portfolio;

public class PortfolioException extends RuntimeException
{
  public  PortfolioException()
  {
  super();
  }
  public  PortfolioException(String msg)
  {
  super(msg);
  }
}
