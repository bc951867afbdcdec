/*
 * Computes standard portfolio performance figures (weighted portfolio return, total return,
 * geometric mean return, Sharpe ratio and Treynor measure) from numbers the caller supplies. Each
 * public method first calls payUp, which draws on one static counter shared by every instance in
 * the VM, and then hands its arguments unchanged to a private nested implementation object created
 * by the constructor. Once the counter reaches zero, every later call throws
 * PerformanceEvaluationDemoException before any arithmetic is done. The arithmetic keeps no state
 * between calls, so apart from the counter the methods can be called in any order.
 */
package syvodex.lib.finance.portfolio;

public class PerformanceEvaluation implements java.io.Serializable
{
      /**
       * Set once by the constructor and never reassigned, so every public method can delegate
       * through it without a null check.
       */
      private PerformanceEvaluationImplementation reference = null;


      
      /**
       * Constructor without parameters.
       */
      public PerformanceEvaluation()               
      {
            reference = new PerformanceEvaluationImplementation();
      }

      public  /**
       * Portfolio Return. This method calculates the expected return of a
       * Portfolio given the expected return of each asset and the weight associated with it.<br>
       *
       * @param assetReturns A double array, each entry in the array is the expected return of the asset.
       * @exception <div><b>PerformanceEvaluationDemoException</b> is thrown if this
       * method is invoked too many times.  Each invocation
       * after 250 times, from the time this VM started, will throw this exception.
       * </div>
       */
      double portfolioReturn(double weights[],double assetReturns[]) throws PerformanceEvaluationDemoException                   
      {
            // The credit is taken before delegating, so a call counts against the limit even when
            // the calculation itself then throws, for example on mismatched arrays.
            payUp();
            return reference.portfolioReturn(weights,assetReturns);
      }

      public  /**
       * Total Return. This method calculates the total return as a ratio of the amount of change in total market value to the sum of the
       * marketvalue that is invested.<br>
       *
       * @exception <div><b>PerformanceEvaluationDemoException</b> is thrown if this
       * method is invoked too many times.  Each invocation
       * after 250 times, from the time this VM started, will throw this exception.
       * </div>
       */
      double totalReturn(double endMarketValue,double dividend,
             double intialMarketValue,double distribution) throws PerformanceEvaluationDemoException
      {
            payUp();
            return reference.totalReturn(endMarketValue,dividend,intialMarketValue,distribution);
      }

      public  /**
      * Geometric mean return. This method calculates compound growth rate over time.<br>
      *
      * @exception <div><b>PerformanceEvaluationDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 250 times, from the time this VM started, will throw this exception.
      * </div>
      */
      double geometricMeanReturn(double returns[]) throws PerformanceEvaluationDemoException              
      {
            payUp();
            return reference.geometricMeanReturn(returns);
      }

      public  /**
      * Sharpes Ratio. This method calculates the excess return per unit of risk.<br>
      *
      * @exception <div><b>PerformanceEvaluationDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 250 times, from the time this VM started, will throw this exception.
      * </div>
      */
      double sharpesRatio(double portfolioReturn,double portfolioStandardDeviation,double riskFreeRate) throws PerformanceEvaluationDemoException
      {
            payUp();
            return reference.sharpesRatio(portfolioReturn,portfolioStandardDeviation,riskFreeRate);
      }

      public /**
      * Treynors Measure. This method calculates the excess return per unit of nondiversifiable risk.<br>
      *
      * @exception <div><b>PerformanceEvaluationDemoException</b> is thrown if this
      * method is invoked too many times.  Each invocation
      * after 250 times, from the time this VM started, will throw this exception.
      * </div>
      */
      double treynorsMeasure(double portfolioReturn,double beta,double riskFreeRate) throws PerformanceEvaluationDemoException
      {
            payUp();
            return reference.treynorsMeasure(portfolioReturn,beta,riskFreeRate);
      }





/**
 * Holds the formulas. It has no fields, so one instance can serve any number of calls, and it does
 * no usage counting of its own.
 */
private static class PerformanceEvaluationImplementation implements java.io.Serializable
{


      public  /**
       * Portfolio Return.
       */
      double portfolioReturn(double weights[],double assetReturns[])
      {
            // Starts at zero, so an empty weights array gives a portfolio return of 0.
            double returnValue=0;
            // The loop length comes from weights only. A shorter assetReturns array raises
            // ArrayIndexOutOfBoundsException, and extra asset returns are ignored.
            for(int i=0, n=weights.length;i<=n-1;++i)
            {
                  // Example: weights {0.6, 0.4} with returns {0.10, 0.05} gives 0.06 + 0.02 =
                  // 0.08.
                  returnValue+=weights[i]*assetReturns[i];
            }
            return(returnValue);
      }

      public  /**
       * Total Return.
       */
      double totalReturn(double endMarketValue,double dividend,
             double intialMarketValue,double distribution)
      {
            double totalReturn=0.0;
            double denominator;
            denominator=intialMarketValue;
            // Gain plus income over the starting value. Example: end 110, dividend 2, distribution
            // 0, initial 100 gives (110 + 2 + 0 - 100) / 100 = 0.12. A zero initial value gives an
            // infinite or NaN result rather than an exception, because this is double division.
            totalReturn=(endMarketValue+dividend+distribution-denominator)/denominator;
            return(totalReturn);
      }

      public  /**
      * Geometric mean return.
      */
      double geometricMeanReturn(double returns[])
      {
            double geometricMeanReturn=0.0;
            double product;


            product=1.0;
            // Compounds the growth factors. Example: returns {0.10, -0.10} give 1.1 * 0.9 = 0.99.
            for(int i=0;i<returns.length;++i)
            product*=(1.0+returns[i]);
            // Takes the n-th root and subtracts one, so 0.99 over two periods gives about 0.99499
            // - 1 = -0.00501. An empty array makes the exponent 1.0/0 = Infinity, and pow(1,
            // Infinity) is NaN. A product that turns negative because one return is below -1 also
            // gives NaN.
            geometricMeanReturn=Math.pow(product,1.0/returns.length)-1.0;

        return(geometricMeanReturn);
      }

      public  /**
      * Sharpes Ratio.
      */
      double sharpesRatio(double portfolioReturn,double portfolioStandardDeviation,double riskFreeRate)
      {
            double sharpesRatio=0.0;
             double numerator;
            numerator=portfolioReturn-riskFreeRate;
            // Example: return 0.12, risk-free rate 0.04 and standard deviation 0.20 give 0.08 /
            // 0.20 = 0.4. A zero deviation yields Infinity or NaN, not an exception.
            sharpesRatio=numerator/portfolioStandardDeviation;
            return(sharpesRatio);
      }

      public /**
      * Treynors Measure.
      */
      double treynorsMeasure(double portfolioReturn,double beta,double riskFreeRate)
      {
            double treynorsMeasure=0.0;
          double numerator;
          numerator=portfolioReturn-riskFreeRate;
            // Example: return 0.12, risk-free rate 0.04 and beta 1.2 give 0.08 / 1.2, about
            // 0.0667. A beta of zero yields Infinity or NaN.
            treynorsMeasure=numerator/beta;
            return(treynorsMeasure);

      }

}

      // Class level counter used to prevent free use of the class.
      private static int creditsLeft = 250;


      // Method used to prevent free use of the class.
      private void payUp() throws PerformanceEvaluationDemoException
      {
            // The counter is static, so all instances in the VM share the same 250 credits. The
            // test comes before the decrement, so exactly 250 calls succeed and the counter never
            // goes below zero.
            if (creditsLeft == 0)
            {
                  String msg =  "The demo version of the `PerformanceEvaluation' class became unavailable after 250 method invocations. " +
                              "If you wish to pick up where you left off please restart this Virtual Machine instance.";
                  throw new PerformanceEvaluationDemoException(msg);
            }
            else
            {
                  // Reached only while credits remain. It lowers the shared count that all five
                  // public methods draw on.
                  --creditsLeft;
            }
      }
}
