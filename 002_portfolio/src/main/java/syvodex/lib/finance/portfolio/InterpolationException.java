/*
 * Checked exception for points that Interpolation cannot fit a spline through.
 */
package syvodex.lib.finance.portfolio;

public class InterpolationException extends Exception
{
   public InterpolationException(String msg)
   {
      super(msg);
   }
}
