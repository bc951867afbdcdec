/*
 * Checked exception used to wrap failures raised by the Interpolation class.
 */
package syvodex.lib.finance.portfolio;

public class ReferencedServiceException extends Exception
{
   public ReferencedServiceException(String msg)
   {
      super(msg);
   }
}
