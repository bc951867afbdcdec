/*
 * Finds points on an efficient frontier given as parallel arrays of portfolio risks and returns.
 * Each public method first takes one credit from a static counter of 200 shared by the whole VM,
 * then delegates to a private nested implementation. The implementation holds one Interpolation
 * instance, created by the constructor and shared by all calls. The single-value methods fit a
 * cubic spline through the frontier, with end slopes taken from the first two and last two points,
 * and evaluate it at one given risk or return. The utility methods build a Function equal to the
 * frontier spline minus a utility spline, then bisect it for a sign change between the first and
 * last frontier abscissae (returns for findRisk, risks for findReturn).
 */
package syvodex.lib.finance.portfolio;

public class SolveFrontier implements java.io.Serializable
{
      /**
       * Built by the constructor, so a SolveFrontier either exists with a working implementation
       * or was never created.
       */
      private SolveFrontierImplementation reference = null;


      /**
       * Constructor without parameters.
       */
      public SolveFrontier() throws ReferencedServiceException
      {
            // Any failure to create the Interpolation instance reaches the caller of this
            // constructor as ReferencedServiceException.
            reference = new SolveFrontierImplementation();
      }

      public   /**
      * Method used to find a particular risk portfolio point
      * on the efficient frontier by cubic spline interpolation of the
      * portfolio risks over the portfolio returns.
      * @param returnValue Particular return value used to calculate corresponding risk.
      * @exception <div><b>SolveFrontierDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 200 times, from the time this VM started, will throw this exception.
      * </div>
      *
      */
      double findRisk(double returnValue,double[] expectedPortfolioRisks, double[] expectedPortfolioReturns) throws InterpolationException, ReferencedServiceException, SolveFrontierDemoException
      {
            // The credit is consumed before any argument is examined, so a call that later fails
            // still uses one up.
            payUp();
            return reference.findRisk(returnValue,expectedPortfolioRisks,expectedPortfolioReturns);
      }

      public  /**
      * Method used to find a particular risk portfolio point
      * on the efficient frontier. Bisects for the point where the frontier
      * interpolation meets the utility interpolation.
      * @param riskUtility Array of utility risk values
      * @param returnUtility Array of utility return values
      * @param expectedPortfolioRisks Array of n assets portfolio risk values
      * @param expectedPortfolioReturns Array of n assets portfolio return values
      * @param calculationErrorPercentage Interval width error bound of the bisection
      * @exception <div><b>SolveFrontierDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 200 times, from the time this VM started, will throw this exception.
      * </div>
      */
      double findRisk(double[] riskUtility, double[] returnUtility, double[] expectedPortfolioRisks, double[] expectedPortfolioReturns,
      double calculationErrorPercentage) throws SolveFrontierException, InterpolationException, SolveFrontierDemoException
      {
            // Same credit rule as the other three methods. All four draw on the same static
            // counter.
            payUp();
            return reference.findRisk(riskUtility,returnUtility,expectedPortfolioRisks,expectedPortfolioReturns,calculationErrorPercentage);
      }

      public   /**
       * Method used to find a particular return portfolio point
       * on the efficient frontier by cubic spline interpolation of the
       * portfolio returns over the portfolio risks.
       * @param riskValue Particular risk value used to calculate corresponding return.
       * @exception <div><b>SolveFrontierDemoException</b> is thrown if this
       * method is invoked too many times.  Each invocation
       * after 200 times, from the time this VM started, will throw this exception.
       * </div>
       */
      double findReturn(double riskValue,double[] expectedPortfolioRisks, double[] expectedPortfolioReturns)  throws InterpolationException, ReferencedServiceException, SolveFrontierDemoException
      {
            // A credit is taken even if the interpolation below then throws.
            payUp();
            return reference.findReturn(riskValue,expectedPortfolioRisks,expectedPortfolioReturns);
      }

      public   /**
      * Method used to find a particular return portfolio point
      * on the efficient frontier. Bisects for the point where the frontier
      * interpolation meets the utility interpolation.
      * @param riskUtility Array of utility risk values
      * @param returnUtility Array of utility return values
      * @param expectedPortfolioRisks Array of n assets portfolio risk values
      * @param expectedPortfolioReturns Array of n assets portfolio return values
      * @param calculationErrorPercentage Interval width error bound of the bisection
      * @exception <div><b>SolveFrontierDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 200 times, from the time this VM started, will throw this exception.
      * </div>
      */
      double findReturn(double[] riskUtility, double[] returnUtility, double[] expectedPortfolioRisks, double[] expectedPortfolioReturns,
      double calculationErrorPercentage) throws SolveFrontierException, InterpolationException, SolveFrontierDemoException
      {
            // Delegates only after the credit check has succeeded.
            payUp();
            return reference.findReturn(riskUtility,returnUtility,expectedPortfolioRisks,expectedPortfolioReturns,calculationErrorPercentage);
      }





/**
 * Holds the Interpolation instance that every calculation reuses, together with the root-finding
 * and derivative helpers. Every helper works only through the Function interface.
 */
private static class SolveFrontierImplementation implements java.io.Serializable
{


      /**
       * Implementation objects.
       */
      private Interpolation interpolationInstance = null;

      /**
       * Creates the Interpolation instance.
       */
      private Interpolation createInterpolationInstance() throws ReferencedServiceException
      {
            // Catching both Exception and Error means any failure while creating the instance
            // comes out as one checked type. Only the toString text of the cause is kept.
            try {
                  return(new Interpolation());
            } catch(Exception e) {
                  throw new ReferencedServiceException("Exception caught while instantiating the Interpolation class. Nested exception is: "+e.toString());
            } catch (Error e) {
                  throw new ReferencedServiceException("An unexpected Error occured while instantiating the Interpolation class. Nested error is: "+e.toString());
            }
      }

      /**
       * Cleanup class instances.
       */
      private void removeInterpolationInstance(Interpolation instance) throws ReferencedServiceException
      {
            instance = null;
      }


      /**
       * Implementation constructor.
       */
      public SolveFrontierImplementation() throws ReferencedServiceException
      {
            // Created once and reused by every calculation, so this implementation keeps no
            // per-call state.
            interpolationInstance = createInterpolationInstance();
      }

      public   /**
      * Method used to find a particular risk portfolio point
      * on the efficient frontier by cubic spline interpolation of the
      * portfolio risks over the portfolio returns.
      * @param returnValue Particular return value used to calculate corresponding risk.
      */
      double findRisk(double returnValue,double[] expectedPortfolioRisks, double[] expectedPortfolioReturns) throws InterpolationException, ReferencedServiceException
      {
            try
            {
                  // Returns are the spline's abscissae and risks its ordinates, so returnValue is
                  // read as a position on the return axis.
                  double intervalPoints[] = expectedPortfolioReturns;
                  double functionPoints[] = expectedPortfolioRisks;

                  // Forward difference of the first two points. With risks {0.10, 0.12} and
                  // returns {0.05, 0.07} this gives 0.02 / 0.02 = 1. Arrays with fewer than two
                  // entries fail here with an index error, which the catch below wraps as
                  // ReferencedServiceException.
                  double firstDerivative = (expectedPortfolioRisks[1] - expectedPortfolioRisks[0])/
                                           (expectedPortfolioReturns[1] - expectedPortfolioReturns[0]);
                  // Backward difference of the last two points. For risks ending 0.20, 0.25 and
                  // returns ending 0.10, 0.12 it gives 0.05 / 0.02 = 2.5. Equal last returns give
                  // Infinity or NaN, not an exception.
                  double lastDerivative = (expectedPortfolioRisks[expectedPortfolioRisks.length-1] -
                                                      expectedPortfolioRisks[expectedPortfolioRisks.length-2])/
                                          (expectedPortfolioReturns[expectedPortfolioReturns.length-1] -
                                                       expectedPortfolioReturns[expectedPortfolioReturns.length-2]);
                  // Passes the two end slopes as boundary conditions and evaluates the spline only
                  // at returnValue.
                  double interpolationResult = interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,firstDerivative,lastDerivative,returnValue);

                  return interpolationResult;
            }
            catch(InterpolationException e)
            {
                  // Rethrown unchanged, so callers can tell interpolation failures apart from the
                  // wrapped errors below.
                  throw e; // propagate to caller
            }
            catch(Exception e)
            {
                  // A ReferencedServiceException passes through as it is. Any other exception,
                  // such as an index or null error from the arrays, is converted and keeps only
                  // its toString text.
                  if(e instanceof ReferencedServiceException)
                        throw (ReferencedServiceException)e;
                  else
                        throw new ReferencedServiceException("Exception caught while accessing another Java Class Library class. Nested exception is: "+e.toString());
            }
            catch (Error e)
            {
                  // Errors are converted too, so this method throws only its two declared checked
                  // types.
                  throw new ReferencedServiceException("An unexpected Error occured while accessing another Java Class Library class. Nested error is: "+e.toString());
            }
      }

      public  /**
      * Method used to find a particular risk portfolio point
      * on the efficient frontier. Bisects for the point where the frontier
      * interpolation meets the utility interpolation.
      * @param riskUtility Array of utility risk values
      * @param returnUtility Array of utility return values
      * @param expectedPortfolioRisks Array of n assets portfolio risk values
      * @param expectedPortfolioReturns Array of n assets portfolio return values
      * @param calculationErrorPercentage Interval width error bound of the bisection
      */
      double findRisk(double[] riskUtility, double[] returnUtility, double[] expectedPortfolioRisks, double[] expectedPortfolioReturns,
      double calculationErrorPercentage) throws SolveFrontierException, InterpolationException
      {
            // The frontier is oriented the same way as in the single-value findRisk: returns are
            // the abscissae and risks the ordinates. This method has no try block, so short or
            // null arrays raise their runtime exceptions directly.
            double intervalPoints[] = expectedPortfolioReturns;
            double functionPoints[] = expectedPortfolioRisks;
            // Calculate function derivatives
            double derivative1 = (expectedPortfolioRisks[1] - expectedPortfolioRisks[0])/
                                 (expectedPortfolioReturns[1] - expectedPortfolioReturns[0]);
            // The end slope of the frontier, using a backward difference as in the single-value
            // version.
            double derivative2 = (expectedPortfolioRisks[expectedPortfolioRisks.length-1] - expectedPortfolioRisks[expectedPortfolioRisks.length-2])/
                                 (expectedPortfolioReturns[expectedPortfolioReturns.length-1] - expectedPortfolioReturns[expectedPortfolioReturns.length-2]);
            // The start slope of the utility curve, a forward difference like derivative1. For
            // it, returnUtility supplies the abscissae and riskUtility the ordinates.
            double derivative3 = (riskUtility[1] - riskUtility[0])/
                                 (returnUtility[1] - returnUtility[0]);
            // The utility end slope is a plain backward difference. Equal last two utility returns
            // divide by zero and give Infinity or NaN.
            double derivative4 = (riskUtility[riskUtility.length-1] - riskUtility[riskUtility.length-2])/
                                 (returnUtility[returnUtility.length-1] - returnUtility[returnUtility.length-2])
            ;

            // The function is zero where the frontier and utility splines give the same risk at
            // the same return.
            Function bisectionFunction = new FindRiskFunction(interpolationInstance,riskUtility,returnUtility,expectedPortfolioRisks, expectedPortfolioReturns,
                                                              calculationErrorPercentage,intervalPoints,functionPoints,derivative1,derivative2,derivative3,derivative4);
            // The bracket is the first and last expected returns. calculationErrorPercentage is
            // compared directly against the bracket width, and at most 1000 halvings are done. The
            // abscissa found is the return at the crossing; the frontier risk there is returned.
            double result =bisection(bisectionFunction,
                                     expectedPortfolioReturns[0],
                                     expectedPortfolioReturns[expectedPortfolioReturns.length-1],calculationErrorPercentage,1000L);

            return interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,derivative1,derivative2,result);
      }



      /**
       * Bisection Iteration nested interface.
       */
      private static interface Function
      {

            /* Method that when implemented by objects of the containing
             * type should return its value at the supplied point.
             */
            public abstract double getValueAt(double point) throws InterpolationException, ReferencedServiceException;

      }

      // Function bisected by the findRisk method
      private static class FindRiskFunction implements Function
      {
            /**
             * Besides the spline data, the fields hold the arrays and precision given to the
             * constructor. All of them refer to the caller's arrays rather than to copies.
             */
            double[] riskUtility;
            double[] returnUtility;
            double[] riskAtPoints;
            double[] returnAtPoints;
            double precision;
            double[] intervalPoints;
            double[] functionPoints;
            double derivative1;
            double derivative2;
            double derivative3;
            double derivative4;
            Interpolation interpolationInstance;

            public FindRiskFunction(Interpolation interpolationInstance,double[] riskUtility,double[] returnUtility,
                                    double[] riskAtPoints, double[] returnAtPoints,
                                    double precision, double[] intervalPoints, double[] functionPoints,
                                    double derivative1, double derivative2, double derivative3, double derivative4) throws InterpolationException
            {
                  // Only assignments are made here. The arrays are kept by reference, so changing
                  // them later changes what getValueAt computes.
                  this.riskUtility = riskUtility;
                  this.returnUtility = returnUtility;
                  this.riskAtPoints = riskAtPoints;
                  this.returnAtPoints = returnAtPoints;
                  this.precision = precision;
                  this.intervalPoints = intervalPoints;
                  this.functionPoints = functionPoints;
                  this.derivative1 = derivative1;
                  this.derivative2 = derivative2;
                  this.derivative3 = derivative3;
                  this.derivative4 = derivative4;

                  this.interpolationInstance = interpolationInstance;
            }

            public double getValueAt(double point) throws InterpolationException, ReferencedServiceException
            {
                  try
                  {
                        // Risk on the frontier at the given return, using the precomputed end
                        // slopes derivative1 and derivative2.
                        double interpolationResult1 = interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,derivative1,derivative2,point);
                        // Risk on the utility curve at the same return, with returnUtility as
                        // abscissae and riskUtility as ordinates.
                        double interpolationResult2 = interpolationInstance.cubicSplinePointwise(returnUtility,riskUtility,derivative3,derivative4,point);

                        // A positive result means the frontier lies above the utility curve at
                        // this point. Example: frontier risk 0.15 and utility risk 0.12 give 0.03.
                        // A sign change between two points is what bisection looks for.
                        return(interpolationResult1-interpolationResult2);
                  }
                  catch(InterpolationException e)
                  {
                        // InterpolationException is passed on unchanged. Every other failure is
                        // converted below.
                        throw e; // propagate to caller
                  }
                  catch(Exception e)
                  {
                        // Keeps getValueAt within its declared throws clause by converting any
                        // other exception into ReferencedServiceException.
                        if(e instanceof ReferencedServiceException)
                              throw (ReferencedServiceException)e;
                        else
                              throw new ReferencedServiceException("Exception caught while accessing another Java Class Library class. Nested exception is: "+e.toString());
                  }
                  catch (Error e)
                  {
                        // Errors are converted as well, so a failure inside the spline routine
                        // reaches bisection as a checked exception.
                        throw new ReferencedServiceException("An unexpected Error occured while accessing another Java Class Library class. Nested error is: "+e.toString());
                  }
            }
      }



       public   /**
      * Method used to find a particular return portfolio point
      * on the efficient frontier by cubic spline interpolation of the
      * portfolio returns over the portfolio risks.
      * @param riskValue Particular risk value used to calculate corresponding return.
      */
      double findReturn(double riskValue,double[] expectedPortfolioRisks, double[] expectedPortfolioReturns) throws InterpolationException, ReferencedServiceException
      {
            try
            {
                  // The orientation is the reverse of findRisk: risks are the abscissae and
                  // returns the ordinates, so riskValue is a position on the risk axis.
                  double intervalPoints[] = expectedPortfolioRisks;
                  double functionPoints[] = expectedPortfolioReturns;
                  // Calculate function derivatives
                  double derivative1 = (expectedPortfolioReturns[1] - expectedPortfolioReturns[0])/
                                       (expectedPortfolioRisks[1] - expectedPortfolioRisks[0]);
                  // Backward difference over the last two points. Equal last risks give Infinity
                  // or NaN.
                  double derivative2 = (expectedPortfolioReturns[expectedPortfolioReturns.length-1] - expectedPortfolioReturns[expectedPortfolioReturns.length-2])/
                                       (expectedPortfolioRisks[expectedPortfolioRisks.length-1] - expectedPortfolioRisks[expectedPortfolioRisks.length-2]);
                  // Evaluates the spline at the single requested risk value.
                  double interpolationResult = interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,derivative1,derivative2,riskValue);
                  return interpolationResult;
            }
            catch(InterpolationException e)
            {
                  // Only InterpolationException leaves unwrapped. Every other failure becomes
                  // ReferencedServiceException.
                  throw e; // propagate to caller
            }
            catch(Exception e)
            {
                  // Index and null errors from short or missing arrays end up here and are
                  // wrapped.
                  if(e instanceof ReferencedServiceException)
                        throw (ReferencedServiceException)e;
                  else
                        throw new ReferencedServiceException("Exception caught while accessing another Java Class Library class. Nested exception is: "+e.toString());
            }
            catch (Error e)
            {
                  // Errors are wrapped too, so only the declared checked exceptions escape.
                  throw new ReferencedServiceException("An unexpected Error occured while accessing another Java Class Library class. Nested error is: "+e.toString());
            }
      }

      public   /**
      * Method used to find a particular return portfolio point
      * on the efficient frontier. Bisects for the point where the frontier
      * interpolation meets the utility interpolation.
      * @param riskUtility Array of utility risk values
      * @param returnUtility Array of utility return values
      * @param expectedPortfolioRisks Array of n assets portfolio risk values
      * @param expectedPortfolioReturns Array of n assets portfolio return values
      * @param calculationErrorPercentage Interval width error bound of the bisection
      */
      double findReturn(double[] riskUtility, double[] returnUtility, double[] expectedPortfolioRisks, double[] expectedPortfolioReturns,
      double calculationErrorPercentage) throws SolveFrontierException, InterpolationException
      {
            // Risks are the abscissae here, unlike the utility version of findRisk. The two
            // derivatives below follow this orientation.
            double intervalPoints[] = expectedPortfolioRisks;
            double functionPoints[] = expectedPortfolioReturns;
            // Calculate function derivatives
            double derivative1 = (expectedPortfolioReturns[1] - expectedPortfolioReturns[0])/
                                 (expectedPortfolioRisks[1] - expectedPortfolioRisks[0]);
            // Backward difference of the frontier's last two points.
            double derivative2 = (expectedPortfolioReturns[expectedPortfolioReturns.length-1] - expectedPortfolioReturns[expectedPortfolioReturns.length-2])/
                                 (expectedPortfolioRisks[expectedPortfolioRisks.length-1] - expectedPortfolioRisks[expectedPortfolioRisks.length-2]);
            // The utility start slope, with riskUtility as abscissae and returnUtility as
            // ordinates. It is a forward difference like derivative1.
            double derivative3 = (returnUtility[1] - returnUtility[0])/   // Calculate
                                 (riskUtility[1] - riskUtility[0]);          // derivative3

            // Backward difference at the utility curve's end. Equal last two utility risks give
            // Infinity or NaN.
            double derivative4 = (returnUtility[returnUtility.length -1] - returnUtility[returnUtility.length - 2])/
                                 (riskUtility[riskUtility.length - 1] - riskUtility[riskUtility.length - 2])
            ;

            // The anonymous class reads the local arrays and the four derivatives of this method,
            // and the interpolationInstance field of the enclosing object. Those locals must
            // therefore not be reassigned anywhere in this method.
            Function bisectionFunction = new Function()
            {
                  public double getValueAt(double point) throws InterpolationException, ReferencedServiceException
                  {
                        try
                        {
                              // Frontier return at the given point, read as a risk abscissa.
                              double interpolationResult1 = interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,derivative1,derivative2,point);
                              // Utility return at the same point. A sign change in the difference
                              // marks where the two curves cross.
                              double interpolationResult2 = interpolationInstance.cubicSplinePointwise(riskUtility,returnUtility,derivative3,derivative4,point);


                              // Positive where the frontier return is above the utility return.
                              return(interpolationResult1-interpolationResult2);
                        }
                        catch(InterpolationException e)
                        {
                              // Rethrown as it is. bisection then wraps it, together with any
                              // other failure.
                              throw e; // propagate to caller
                        }
                        catch(Exception e)
                        {
                              // Keeps a ReferencedServiceException as it is and wraps all other
                              // exceptions.
                              if(e instanceof ReferencedServiceException)
                                    throw (ReferencedServiceException)e;
                              else
                                    throw new ReferencedServiceException("Exception caught while accessing another Java Class Library class. Nested exception is: "+e.toString());
                        }
                        catch (Error e)
                        {
                              // Errors are wrapped as well, so bisection always receives an
                              // Exception.
                              throw new ReferencedServiceException("An unexpected Error occured while accessing another Java Class Library class. Nested error is: "+e.toString());
                        }
                  }
            };

            // The bracket is the first and last expected risks, the abscissae here, with the same
            // precision test and 1000-step limit as findRisk. An unbracketed interval fails with
            // SolveFrontierException. The frontier return at the crossing risk is returned.
            double result =bisection(bisectionFunction,
                                     expectedPortfolioRisks[0],
                                     expectedPortfolioRisks[expectedPortfolioRisks.length-1],calculationErrorPercentage,1000L);

            return interpolationInstance.cubicSplinePointwise(intervalPoints,functionPoints,derivative1,derivative2,result);
      }



      /**
      * Method which find the value x in f(x) = 0
      * for a given interval using bisection assuming
      * that the function is monotonic.
      * @param function Function for which the root is being calculated
      * @param xMin Left end of the searching interval
      * @param xMax Right end of the searching interval
      * @param precision Interval width error bound
      * @param maximumNumberOfIterations maximum number of bisection steps
      */
      private double bisection(Function function,double xMin,double xMax,double precision,long maximumNumberOfIterations)
      throws SolveFrontierException
      {
            // All three values start at zero. Any failure before they are set ends the method with
            // an exception, so the zeros are never used as results.
            double valueAtXMin = 0;
            double valueAtXMax = 0;
            double valueAtXTry = 0;

            // Stays 0 if the loop never runs. Otherwise it holds the last midpoint tried, which is
            // what the method returns.
            double bisectedInterval = 0;
            // The width is tracked on its own and halved each step, rather than recomputed from
            // xMin and xMax. If xMax is below xMin the width starts negative, so the loop stops
            // after the first midpoint.
            double intervalWidth = xMax-xMin;
            long count = 0;


            // Both ends are evaluated once, up front. After that, each iteration needs only one
            // new evaluation, at the midpoint.
            try {
                  // Evaluate the function at the first end point
                  valueAtXMin = function.getValueAt(xMin);


                  // Evaluate the function at the second end point
                  valueAtXMax = function.getValueAt(xMax);

            } catch(Exception e) {
                  // This helper always throws. Code after the try therefore runs only once both
                  // end values are set.
                  throwFunctionException(e);

            }



            // Assumption is made that the interval contains
            // at least one "root" of the function.
            // However, if this is not true, exception
            // is generated
            if (((valueAtXMin >  0.0) && (valueAtXMax > 0.0)) ||
                 ((valueAtXMin <  0.0) && (valueAtXMax < 0.0)))
            {
                  // Not root-bracketing interval
                  throw new SolveFrontierException("Invalid bracketing interval");
            }

            // The bracket test above rejects only ends with the same strict sign. A zero value at
            // either end counts as bracketing.
            try {
                  // Keep partitioning the interval until the width specified
                  // by the precision argument is reached.
                  while (count++ < maximumNumberOfIterations)
                  {
                        // Bisect the interval
                        bisectedInterval = (xMin + xMax)/2;
                        // Evaluate function in the bisected interval
                        valueAtXTry = function.getValueAt(bisectedInterval);
                        // Example: a starting width of 0.10 with precision 0.001 halves to
                        // 0.0015625 after six steps and to 0.00078125 after seven, so the loop
                        // exits after the seventh midpoint.
                        intervalWidth *= 0.5;
                        // Choosing by which end value is larger lets both rising and falling
                        // functions be bisected. Example: f(x) = x - 0.3 on [0, 1] gives f(0.5) =
                        // 0.2 > 0, so xMax becomes 0.5. Then f(0.25) = -0.05, so xMin becomes
                        // 0.25.
                        if (valueAtXMin < valueAtXMax)
                        {
                              // Reduce interval to the positive semi-axis side
                              if (valueAtXTry > 0.0)
                              {
                                    // The midpoint replaces the end whose value has the same sign,
                                    // which keeps the sign change inside the interval.
                                    xMax = bisectedInterval;
                                    valueAtXMax = valueAtXTry;
                              }
                              // Reduce interval to the negative semi-axis side
                              else
                              {
                                    // A midpoint value of exactly zero falls into this branch and
                                    // moves xMin.
                                    xMin = bisectedInterval;
                                    valueAtXMin = valueAtXTry;
                              }
                        }
                        else // (valueAtXMin >= valueAtXMax)
                        {
                              // Reduce interval to the negative semi-axis side
                              if (valueAtXTry < 0.0)
                              {
                                    // On a falling function a negative midpoint replaces the right
                                    // end.
                                    xMax = bisectedInterval;
                                    valueAtXMax = valueAtXTry;
                              }
                              // Reduce interval to the positive semi-axis side
                              else
                              {
                                    // A zero midpoint value also lands here, on the left end.
                                    xMin = bisectedInterval;
                                    valueAtXMin = valueAtXTry;
                              }
                        }

                        // If convergence to the wanted tolerance is
                        // reached, exit iteration loop.
                        if (intervalWidth < precision)
                              break;
                  }
            } catch(Exception e) {
                  // Any failure inside the loop, including ones already wrapped by the function,
                  // is reported as SolveFrontierException with its toString text.
                  throwGenericException(e);

            }

            // Return the abscissa of midpoint value
            // of the last interval calculated
            return bisectedInterval;

      }

      /**
      * Returns a with the sign of b applied, or 0 when b is zero.
      */
      private double SIGN(double a, double b)
      {
            if(b<0.0)
                return -a;
            else
                  if(b>0.0)
                      return a;
                  else // b==0.0
                        return 0.0;
      }

      /**
        * Calculation of numerical derivative by extrapolation of
        * centered differences over a tableau of decreasing stepsizes.
        */
      private double derivative(Function function,double x0)
      throws SolveFrontierException
      {
            // Stays NaN unless some extrapolated estimate is accepted. If the function returns
            // NaN, every error comparison is false and NaN is returned.
            double derivative = Double.NaN; // Last attempt result or final result depending on number of steps
            // A large starting value lets the first estimate always be accepted.
            double error = 1.0e30; // Used to calculate next attempt
            // The first centered difference spans x0 - 100 to x0 + 100. After nine reductions by
            // 1.4, which is about 20.66, the step is roughly 4.84.
            double h = 100.0; // factor used to start calculations
            final double C = 1.4;  // stepsize reduction factor on table columns
            // In each column the extrapolation weight starts at 1.4 squared, 1.96, and is
            // multiplied by 1.96 for each further order.
            final double Cp = C*C;
            final int K = 10; // Number of calculations
            final double FACTOR = 2.0; // Termination factor on reaching objective accuracy
            // Indexed from 1 up to K, so row 0 and column 0 are never used.
            double [][] util = new double[K+1][K+1];
            double error2;

            // A zero starting stepsize gives no derivative
            if(h==0.0)
                return Double.NaN;

            try {
                  // Try the first calculation at the first x to derivate.
                  // Derivative is the slope of the left to right line.
                  // As such, it is the slope of the h-slit line when h tends to zero.
                  util[1][1]=(function.getValueAt(x0+h)-function.getValueAt(x0-h))/(2.0*h);
                  // Each column halves nothing. It divides h by 1.4, adds one new centered
                  // difference, and then extrapolates upward from it.
                  for(int i=2;i<=K;i++)
                  { // Successive columns in the Neville tableau will go to smaller stepsizes and higher orders of extrapolation
                        h /= C;
                        // Try new, smaller stepsize
                        // Standard centered-difference approximation
                        util[1][i]=(function.getValueAt(x0+h)-function.getValueAt(x0-h))/(2.0*h);
                        // Compute extrapolations of various orders and test for (better) convergence
                        double factor=Cp;
                        // For m = 2 the factor is 1.96, for m = 3 it is 3.8416, and so on.
                        for(int m=2; m<=i; m++, factor = Cp*factor)
                        {
                              // Update numbers during each execution of the inner loop
                              // (which builds each column in the tableau).
                              util[m][i]=(util[m-1][i]*factor-util[m-1][i-1])/(factor-1.0);
                              // The error estimate is the larger change from the two lower-order
                              // neighbours. An estimate is kept only when this error is no worse
                              // than the best so far.
                              error2=Math.max(Math.abs(util[m][i]-util[m-1][i]),
                                              Math.abs(util[m][i]-util[m-1][i-1]));
                              // if error is reduced
                              if(error2<=error)
                              {
                                    // Replace error-to-beat value
                                    error=error2;
                                    // and also set that replace value as best so far value
                                    derivative=util[m][i];
                              } // end if
                        } // end for
                        // Stops once the highest-order estimate has moved from the previous
                        // diagonal by at least twice the best error, since further columns are
                        // then not expected to improve on it.
                        if(Math.abs(util[i][i]-util[i-1][i-1])>=FACTOR*error)
                              // End of loop early
                              break;
                  } // end for

            } catch(Exception e) {
                  throwGenericException(e);
            }

            // Returns the estimate with the smallest error seen, not necessarily the last one
            // computed.
            return derivative;
      }

      /**
        * Inefficient derivative calculation.
      */
      private double inefficientDerivative(Function function,double x0)
      throws SolveFrontierException
      {
            // At most 100 rounds of narrowing. Each round costs two function evaluations.
            long maximumNumberOfIterations = 100;  // maximum number of iterations
            double precision = 0.0001;   // accuracy
            long count = 0;

            // The ends start 0.1 either side of x0 and move halfway toward x0 on each round, so
            // after k rounds they are 0.1 / 2^k away.
            double x1 = x0 - 0.1; // left end point anywhere
            double x2 = x0 + 0.1; // right end point anywhere
            double f1;            // function value at the left end point
            double f2;            // function value at the right end point
            double f0;            // function value at the initial point
            double s1, s2;        // initial slopes
            double derivative = 0;

            try {
                  // initial function value at x0
                  f0 = function.getValueAt(x0);

                  while (count++ < maximumNumberOfIterations)
                  {
                        // function value at the left end point
                        f1 = function.getValueAt(x1);

                        // function value at the right end point
                        f2 = function.getValueAt(x2);

                        //right slope
                        s1 = (f2-f0)/(x2-x0);

                        //left slope
                        s2 = (f0-f1)/(x0-x1);

                        // The right-hand slope is returned, whether or not the two slopes ever
                        // agree.
                        derivative = s1;

                        // Only magnitudes are compared. Right and left slopes of 1 and -1
                        // therefore count as agreeing and end the loop at once.
                        double _s1 = s1>0?s1:-s1; // absolute value
                        double _s2 = s2>0?s2:-s2;

                        // Tests for the desired accuracy between the slopes
                        if ((-precision < (_s1 - _s2)) && ((_s1 - _s2) < precision)) break;

                        // Halving toward x0 keeps both points on their own side of x0, so the
                        // slopes never divide by zero.
                        x1 = (x0+x1)/2;   // first reduced interval end point x1
                        x2 = (x0+x2)/2;   // second reduced interval end point
                  }
            } catch(Exception e) {
                  throwGenericException(e);
            }

            // Holds the right slope from the last round, or 0 if the first evaluation failed
            // before the loop, although that path throws instead.
            return derivative;
      }



      /**
      * Method whisch adjusts (expands) searching interval such that
      * rootFunction() has opposite signs at the two interval ends
      *
      * @return -  boolean value indicating if the interval is extended successfully.
      */
      private boolean expandInterval(Function function, double [] interval)
      throws SolveFrontierException
      {
            // An upper bound only. The cap actually used is recomputed from the interval width
            // below.
            long maximumNumberOfIterations = 1000; // maximum number of iterations
            // Each expansion moves one end outward by 1.6 interval widths, so the width grows by a
            // factor of 2.6.
            double divisionFactor = 1.6;           // expansion factor of the interval


            double valueAtXMin = 0; // value of rootFunction() at x[0]
            double valueAtXMax = 0; // value of rootFunction() at x[1]

            boolean result = false;

            // The interval array is changed in place, so the caller sees the widened ends whatever
            // the outcome.
            try {
                  // value of f1 at the first end point
                  valueAtXMin = function.getValueAt(interval[0]);

                  // value of f1 at the second inteval end point
                  valueAtXMax = function.getValueAt(interval[1]);

                  // Determina if the input interval is too wide
                  // and set the maximum number of iterations based
                  // on the distance between interval ends and fixation distance
                  maximumNumberOfIterations = (long)Math.min(maximumNumberOfIterations,
                                                             Math.log(1.e12/Math.abs(interval[0]-interval[1]))/Math.log(2.6));

                  // interval ends coincide
                  if (interval[0] == interval[1])
                        return false;

                  // The loop cap is min(1000, log(1e12 / width) / log(2.6)), which stops growth
                  // before the width passes 1e12. A width of 1 allows 28 steps. Equal ends return
                  // false before the loop.
                  for(int j=0; j<maximumNumberOfIterations; j++)
                  {
                        // Opposite signs at the two ends of the interval
                        if (valueAtXMin*valueAtXMax < 0.0)
                        {
                              // A strictly negative product is required, so a zero at one end does
                              // not count as a sign change here.
                              return true;
                        }
                        // The end whose value is closer to zero is moved, since a root is more
                        // likely just beyond it. Example: [0, 1] moved left becomes [-1.6, 1].
                        if (Math.abs(valueAtXMin) < Math.abs(valueAtXMax))
                        {
                              // to the left
                              interval[0] = interval[0] + divisionFactor*(interval[0] - interval[1]);

                              // The function is evaluated at the new end points
                              valueAtXMin = function.getValueAt(interval[0]);
                        }
                        else
                        {
                              // to the right
                              interval[1] = interval[1] + divisionFactor*(interval[1] - interval[0]);

                              // The function is evaluated at the new end points
                              valueAtXMax = function.getValueAt(interval[1]);
                        }
                  }
            } catch(Exception e) {
                  throwGenericException(e);
            }

            // Reached only when the step limit runs out without a sign change, so the result is
            // false.
            return result;
      }

      /**
      * Method which walks the searching interval in equal steps looking for
      * a subinterval at whose ends rootFunction() has opposite signs
      *
      * @return -  boolean value indicating if the interval is shrunk successfully.
      */
      private boolean shrinkInterval(Function function, double [] interval, long divisionFactor)
      throws SolveFrontierException
      {
            // dividing the interval into div_factor parts
            double delta_x = (interval[1] - interval[0])/divisionFactor;
            // Carried forward from step to step so that each subinterval costs one new evaluation.
            double valueAtXMin = 0; // value at one side of the interval
            double valueAtXMax = 0; // value at the other side of the interval


            // The array is changed in place. On success it holds the bracketing subinterval, and
            // on failure both ends finish at the original right end.
            try {
                  // Evaluate function at beginning of the interval
                  valueAtXMin = function.getValueAt(interval[0]);

                  // Loop to find negative-positive interval pair.
                  for(int i=0; i<divisionFactor; i++)
                  {
                        // Define the other shrunk root-bracketing interval
                        interval[1] = interval[0] + delta_x;

                        // Evaluate value of y at the new end point
                        valueAtXMax = function.getValueAt(interval[1]);

                        // A zero at either end also counts as a find. Example: [0, 1] with
                        // divisionFactor 4 checks [0, 0.25], [0.25, 0.5] and so on in order.
                        if (valueAtXMin*valueAtXMax <= 0.0)
                              return true; // found a negative-positive interval pair
                        else
                              interval[0] = interval[1];
                              // This assignment is outside the else and so runs on every pass that
                              // does not return. The right-end value becomes the next left-end
                              // value.
                              valueAtXMin = valueAtXMax;
                  }
            } catch(Exception e) {
                  throwGenericException(e);
            }

            // rootFunction() has same sign at both ends of the interval
            return false;
      }

      /**
      *  Prepares an error message text string and throws a new exception
      *  when exceptions are thrown by the rootFunction() method within
      *  the try block.
      *  @param e - the caught exception object
      */
      private void throwGenericException(Exception e)
      throws SolveFrontierException
      {
            // Always throws, and keeps only the toString text. Even a SolveFrontierException is
            // wrapped again here, unlike in throwFunctionException.
            throw new SolveFrontierException("Unexpected exception while performing calculations: "+e.toString());
      }

      /**
      *  Prepares an error message text string and throws a new exception
      *  when exceptions are thrown by the rootFunction() method within
      *  the try block.
      *  @param e - the caught exception object
      */
      private void throwFunctionException(Exception e)
      throws SolveFrontierException
      {

            // A SolveFrontierException passes through unchanged. Anything else is wrapped with its
            // text.
            if (e instanceof SolveFrontierException)
                  throw (SolveFrontierException)e;
            else
                  throw new SolveFrontierException("Exception caught while evaluating the function: "+e.toString());
      }

}

      // Class level counter used to prevent free use of the class.
      private static int creditsLeft = 200;


      // Method used to prevent free use of the class.
      private void payUp() throws SolveFrontierDemoException
      {
            // The counter is static, so all SolveFrontier instances in the VM share 200 credits.
            // Checking before decrementing lets exactly 200 calls succeed and keeps the count at
            // zero or above.
            if (creditsLeft == 0)
            {
                  String msg =  "The demo version of the `SolveFrontier' class became unavailable after 200 method invocations. " +
                              "If you wish to pick up where you left off please restart this Virtual Machine instance.";
                  throw new SolveFrontierDemoException(msg);
            }
            else
            {
                  // Lowers the shared count used by all four public methods.
                  --creditsLeft;
            }
      }
}
