/*
 * Cubic spline interpolation for SolveFrontier. The spline is clamped: its first derivative at the
 * first and last abscissa is given by the caller. A point outside the knots is evaluated on the
 * end piece, continued.
 */
package syvodex.lib.finance.portfolio;

public class Interpolation implements java.io.Serializable
{
      public Interpolation()
      {
      }

      /**
       * Value at point of the cubic spline through (x[i], y[i]), x strictly increasing, whose first
       * derivative is firstDerivative at x[0] and lastDerivative at x[x.length-1].
       */
      public double cubicSplinePointwise(double[] x, double[] y, double firstDerivative, double lastDerivative, double point) throws InterpolationException
      {
            if(x.length != y.length)
                  throw new InterpolationException("The abscissa and ordinate arrays differ in length.");
            int n = x.length;
            if(n < 2)
                  throw new InterpolationException("At least two points are needed for a cubic spline.");
            for(int i=1;i<n;i++)
                  if(!(x[i] > x[i-1]))
                        throw new InterpolationException("The abscissae must be strictly increasing (index "+i+").");

            // Second derivatives by the tridiagonal system of the clamped spline, solved by
            // forward elimination (u) and back substitution.
            double[] y2 = new double[n];
            double[] u = new double[n];
            y2[0] = -0.5;
            u[0] = (3.0/(x[1]-x[0]))*((y[1]-y[0])/(x[1]-x[0])-firstDerivative);
            for(int i=1;i<n-1;i++)
            {
                  double sig = (x[i]-x[i-1])/(x[i+1]-x[i-1]);
                  double p = sig*y2[i-1]+2.0;
                  y2[i] = (sig-1.0)/p;
                  u[i] = (y[i+1]-y[i])/(x[i+1]-x[i])-(y[i]-y[i-1])/(x[i]-x[i-1]);
                  u[i] = (6.0*u[i]/(x[i+1]-x[i-1])-sig*u[i-1])/p;
            }
            double un = (3.0/(x[n-1]-x[n-2]))*(lastDerivative-(y[n-1]-y[n-2])/(x[n-1]-x[n-2]));
            y2[n-1] = (un-0.5*u[n-2])/(0.5*y2[n-2]+1.0);
            for(int k=n-2;k>=0;k--)
                  y2[k] = y2[k]*y2[k+1]+u[k];

            // The piece [x[lo], x[lo+1]] that holds the point, or the end piece beyond the knots.
            int lo = 0;
            while(lo < n-2 && point > x[lo+1])
                  lo++;
            double h = x[lo+1]-x[lo];
            double a = (x[lo+1]-point)/h;
            double b = (point-x[lo])/h;
            return a*y[lo]+b*y[lo+1]+((a*a*a-a)*y2[lo]+(b*b*b-b)*y2[lo+1])*h*h/6.0;
      }
}
