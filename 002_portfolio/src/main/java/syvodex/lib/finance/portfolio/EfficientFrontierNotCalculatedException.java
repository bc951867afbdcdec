/*
 * Unchecked exception for a look-up on an efficient frontier that was not calculated.
 */
package syvodex.lib.finance.portfolio;

public class EfficientFrontierNotCalculatedException extends PortfolioException
{
   public EfficientFrontierNotCalculatedException()
   {
      super();
   }
}
