/*
 * Unchecked exception with no message. Handlers for PortfolioException also catch it.
 */
package syvodex.lib.finance.portfolio;

public class TooManyPortfoliosException extends PortfolioException
{
    public TooManyPortfoliosException()
    {
        super();
    }
}
