/*
 * Computes basic portfolio statistics over double arrays: converting between per-period returns
 * and price series, means, variances, covariances and covariance matrices, weighted portfolio
 * return and variance, and linear interpolation between two bounds. Each public method first calls
 * payUp and then delegates to a private nested implementation object created in the constructor.
 * payUp decrements a static counter shared by every instance in the JVM, and once it reaches zero
 * every public call throws AssetParametersDemoException. Inside the implementation the statistics
 * build on each other: volatility is the square root of variance, variance is a series' covariance
 * with itself, and covariance matrices call covariance once per pair of rows.
 */
package syvodex.lib.finance.portfolio;

import java.io.Serializable;

public class AssetParameters implements Serializable {
    /**
     * Holds all the arithmetic; it is assigned only in the constructor and never replaced.
     */
    private AssetParametersImplementation reference = null;
    public AssetParameters() {
        reference = new AssetParametersImplementation();
    }



    // 800 invocations

    
    public double[][] relativeToAbsolute(double[][] returns) throws AssetParametersDemoException {
        payUp();
        return reference.relativeToAbsolute(returns);
    }

    public double[][] absoluteToRelative(double[][] prices) throws AssetParametersDemoException {
        payUp();
        return reference.absoluteToRelative(prices);
    }

    public double[][] transpose(double[][] matrix) throws AssetParametersDemoException {
        payUp();
        return reference.transpose(matrix);
    }

    /**
     * Probability-weighted covariance; returns and conditionalReturns must be at least as long as
     * probabilities, index for index.
     */
    public double covariance(double[] probabilities, double[] returns, double[] conditionalReturns) throws AssetParametersDemoException {
        payUp();
        return reference.covariance(probabilities, returns, conditionalReturns);
    }

    /**
     * Equal-weight population covariance, which divides by the number of observations rather than
     * one less.
     */
    public double covariance(double[] returns, double[] conditionalReturns) throws AssetParametersDemoException {
        payUp();
        return reference.covariance(returns, conditionalReturns);
    }

    public double[][] covarianceMatrix(double[] probabilities, double[][] returns) throws AssetParametersDemoException {
        payUp();
        return reference.covarianceMatrix(probabilities, returns);
    }

    public double[][] covarianceMatrix(double[][] returns) throws AssetParametersDemoException {
        payUp();
        return reference.covarianceMatrix(returns);
    }

    public double volatility(double[] probabilities, double[] returns) throws AssetParametersDemoException {
        payUp();
        return reference.volatility(probabilities, returns);
    }

    public double volatility(double[] returns) throws AssetParametersDemoException {
        payUp();
        return reference.volatility(returns);
    }

    public double portfolioVariance(double[] weights, double[][] covarianceMatrix) throws AssetParametersDemoException {
        payUp();
        return reference.portfolioVariance(weights, covarianceMatrix);
    }

    public double portfolioRisk(double[] weights, double[][] covarianceMatrix) throws AssetParametersDemoException {
        payUp();
        return reference.portfolioRisk(weights, covarianceMatrix);
    }

    public double expectedReturn(double[] probabilities, double[] returns) throws AssetParametersDemoException {
        payUp();
        return reference.expectedReturn(probabilities, returns);
    }

    public double expectedReturn(double[] returns) throws AssetParametersDemoException {
        payUp();
        return reference.expectedReturn(returns);
    }

    public double[] expectedReturns(double[][] returns) throws AssetParametersDemoException {
        payUp();
        return reference.expectedReturns(returns);
    }

    public double portfolioExpectedReturn(double[] weights, double[] expectedReturns) throws AssetParametersDemoException {
        payUp();
        return reference.portfolioExpectedReturn(weights, expectedReturns);
    }

    /**
     * ratio is a percentage in [0, 100]; bounds 20 and 10 with ratio 25 give 12.5.
     */
    public double intermediateValue(double upperBound, double lowerBound, double ratio) throws AssetParametersDemoException {
        payUp();
        return reference.intermediateValue(upperBound, lowerBound, ratio);
    }
    /**
     * Static, so the 800 calls are counted across all instances in the JVM rather than per object,
     * and the count is not part of any serialized object.
     */
    private static int creditsLeft = 8*100;
    /**
     * The check comes before the decrement, so the 800th call still succeeds, the 801st throws,
     * and the counter never goes below zero.
     */
    private void payUp ( ) throws AssetParametersDemoException {
        if ( creditsLeft == 0 ) {
            throw new AssetParametersDemoException ( "The demo version of the `AssetParameters' class became unavailable after 800 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance." ) ;
        }
        --creditsLeft;
    }
    /**
     * Keeps no fields, so each result depends only on the arguments passed in.
     */
    private static class AssetParametersImplementation implements Serializable {
        /**
         * Despite the parameter names, the first array reaches variance as the probabilities and
         * the second as the returns, so this gives the probability-weighted standard deviation
         * that the public volatility(probabilities, returns) asks for.
         */
        public double volatility(double[] returns, double[] conditionalReturns)
        {
            return Math.sqrt(variance(returns, conditionalReturns));
        }

        public double volatility(double[] returns)
        {
            return Math.sqrt(variance(returns));
        }

        /**
         * Compounds each row from a base of 100: returns {0.1, -0.05} give {110, 104.5}. The
         * output has the same shape as the input, and the base itself is not stored.
         */
        public double[][] relativeToAbsolute(double[][] returns)
        {
       
            if(returns == null)
                throw new IllegalArgumentException("Null two-dimensional array given");
            int dim = returns.length;
            double asset[][] = new double[dim][];
            for(int i = 0; i < dim; i++)
            {
                // Reset for each row, so every asset's series starts from the same base.
                double temp = 100D;
                if(returns[i] == null)
                    throw new IllegalArgumentException("Null sub-array at index " + i);
                int dim1 = returns[i].length;
                asset[i] = new double[dim1];
                for(int j = 0; j < dim1 ; j++)
                {
                    temp *= 1.0D + returns[i][j];
                    asset[i][j] = temp;
                }

            }
            return asset;
        }

        /**
         * Turns each row of prices into simple returns (p[i]-p[i-1])/p[i-1]: prices {100, 110, 99}
         * give {0.1, -0.1}. Each output row has one fewer entry, and an empty row makes the array
         * size negative, which throws NegativeArraySizeException.
         */
        public double[][] absoluteToRelative(double[][] price)
        {
        
            if(price == null)
                throw new IllegalArgumentException("Null two-dimensional array given");
            int dim = price.length;
            double asset[][] = new double[dim][];
            for(int day = 0; day < dim; day++)
            {
                if(price[day] == null)
                    throw new IllegalArgumentException("Null sub-array at index " + day);

                int dim1 = price[day].length;
                asset[day] = new double[dim1 - 1];
                for(int i = 1; i < dim1; i++)
                    asset[day][i-1] = (price[day][i] - price[day][i-1])/price[day][i-1];

            }
            return asset;
        }

        /**
         * The result is sized from the first row, so initial must be non-empty and every row at
         * least that long; a 2x3 input yields a 3x2 output.
         */
        public double[][] transpose(double[][] initial)
        {
        
            double transposed[][] = new double[initial[0].length][initial.length];
            for(int x = 0; x < transposed.length; x++)
            {
                for(int y = 0; y < transposed[0].length; y++)
                    transposed[x][y] = initial[y][x];

            }
        
            return transposed;
        }

        /**
         * Computes w^T C w as a double sum over all index pairs. Weights {0.5, 0.5} with C =
         * [[0.04, 0.01], [0.01, 0.09]] give 0.01 + 0.005 + 0.0225 = 0.0375. The matrix must be at
         * least weights.length square.
         */
        public double portfolioVariance(double weights[], double covarianceMatrix[][])
        {
            double variance = 0.0D;
            for(int i = 0; i <= weights.length - 1; i++)
            {
                for(int j = 0; j <= weights.length - 1; j++)
                    variance += weights[i] * weights[j] * covarianceMatrix[i][j];

            }

            return variance;
        }

        /**
         * The parameter named returns is passed to portfolioVariance as the covariance matrix.
         */
        public double portfolioRisk(double weights[], double returns[][])
        {
            return Math.sqrt(portfolioVariance(weights, returns));
        }

        /**
         * Sums p[i](x[i]-E[x])(y[i]-E[y]), with both means weighted by the same probabilities.
         * Both means are recomputed on every iteration, so the cost grows with the square of the
         * length.
         */
        public double covariance(double probabilities[], double returns[], double conditionalReturns[])
        {
            double covariance = 0.0D;
            for(int i = 0; i <= probabilities.length - 1; i++)
                covariance += probabilities[i] * (returns[i] - expectedReturn(probabilities, returns)) * (conditionalReturns[i] - expectedReturn(probabilities, conditionalReturns));

            return covariance;
        }

        /**
         * Computes both means first, then the mean product of deviations divided by n. For {1, 3}
         * against itself the means are 2 and the result is (1+1)/2 = 1. Empty input gives 0/0,
         * which is NaN.
         */
        public double covariance(double returns[], double conditionalReturns[])
        {
            double covariance = 0.0D;
            double returnsSum = 0.0D;
            double conditionalReturnsSum = 0.0D;
            int observations = returns.length;
            for(int i = 0; i <= observations-1; i++)
            {
                returnsSum += returns[i];
                conditionalReturnsSum += conditionalReturns[i];
            }

            double expectedReturn = returnsSum / observations;
            double expectedConditionalReturn = conditionalReturnsSum / observations;
            for(int i = 0; i <= observations-1; i++)
                covariance += (returns[i] - expectedReturn) * (conditionalReturns[i] - expectedConditionalReturn);

            return covariance / observations;
        }

        /**
         * Entry [i][j] is the covariance of rows i and j, so the matrix is symmetric with each
         * row's variance on the diagonal; every row must line up with probabilities.
         */
        public double[][] covarianceMatrix(double probabilities[], double returns[][])
        {
            int n = returns.length;
            double matrix[][] = new double[n][n];
            for(int i = 0; i <= n-1; i++)
            {
                for(int j = 0; j <= n-1; j++)
                    matrix[i][j] = covariance(probabilities, returns[i], returns[j]);

            }

            return matrix;
        }

        /**
         * Equal-weight counterpart; each off-diagonal pair is computed twice, once for [i][j] and
         * once for [j][i].
         */
        public double[][] covarianceMatrix(double returns[][])
        {
            int n = returns.length;
            double matrix[][] = new double[n][n];
            for(int i = 0; i <= n-1; i++)
            {
                for(int j = 0; j <= n-1; j++)
                    matrix[i][j] = covariance(returns[i], returns[j]);

            }

            return matrix;
        }

        public double variance(double probabilities[], double returns[])
        {
            return covariance(probabilities, returns, returns);
        }

        public double variance(double returns[])
        {
            return covariance(returns, returns);
        }

        /**
         * A plain weighted sum with no normalising, so it is a mean only when the probabilities
         * sum to 1. Only the first probabilities.length returns are read.
         */
        public double expectedReturn(double probabilities[], double returns[])
        {
            double expectedReturn = 0.0D;
            for(int i = 0; i <= probabilities.length-1; i++)
                expectedReturn += probabilities[i] * returns[i];
            return expectedReturn;
        }
        
        /**
         * Arithmetic mean; an empty array gives 0/0, which is NaN.
         */
        public double expectedReturn(double returns[])
        {
            double result = 0.0D;
            int index = returns.length;
            for(int i = 0; i <= index-1; i++)
                result += returns[i];
            return result / index;
        }

        /**
         * One mean per row, so each row must hold a single asset's series.
         */
        public double[] expectedReturns(double returns[][])
        {
            int iter = returns.length;
            double expectedReturns[] = new double[returns.length];
            for(int i = 0; i < iter; i++)
                expectedReturns[i] = expectedReturn(returns[i]);
            return expectedReturns;
        }

        /**
         * Same sum as the weighted expectedReturn, but this one rejects arrays of different
         * lengths.
         */
        public double portfolioExpectedReturn(double portfolio[], double expectedReturns[])
        {
            if(portfolio.length != expectedReturns.length)
                throw new IllegalArgumentException("The length and the weights and expectedReturns array's must be the same.");
            double expectedReturn = 0.0D;
            for(int i = 0; i < portfolio.length; i++)
                expectedReturn += portfolio[i] * expectedReturns[i];

            return expectedReturn;
        }

        /**
         * Moves intermediateDistance percent of the way from lower_bound to upper_bound: lower 10,
         * upper 20 and distance 25 give 10*25*0.01 + 10 = 12.5. Equal bounds are accepted and
         * return that bound.
         */
        public double intermediateValue(double upper_bound, double lower_bound, double intermediateDistance)
        {
            if(intermediateDistance > 100D || intermediateDistance < 0.0D)
                throw new IllegalArgumentException("The ratio must lie within the interval [0,100]");
            if(upper_bound < lower_bound)
                throw new IllegalArgumentException("The upperBound must be large than the lowerBound.");
            else
                return ((upper_bound - lower_bound) * intermediateDistance) * 0.01D + lower_bound;
        }

        public double archExpectedPriceEstimate(double phi, double expectedReturn, double EPt_1_2, double returnValues[], double probabilities[])
            throws PortfolioException
        {
            if(returnValues.length != probabilities.length)
                throw new PortfolioException("The number of observations is not equal to the number of weights");
            double sumOfWeights = 0.0D;
            double probSum = 0.0D;
            for(int i = 0; i < returnValues.length; i++)
                sumOfWeights += probabilities[i];

            // Tests exact floating-point equality, so rounding in the sum can reject weights that
            // add to 1 on paper.
            if(sumOfWeights + EPt_1_2 != 1.0D)
                throw new PortfolioException("The sum of weights must be 1");
            // Pairs each value with the next one, so the last probability never contributes.
            for(int i = 0; i < returnValues.length - 1; i++)
                probSum += probabilities[i] * Math.pow(Math.log(returnValues[i] / returnValues[i + 1]), 2D);

            // returnValues[0] is read directly, so empty arrays throw here even though the length
            // check passed.
            return Math.sqrt(EPt_1_2 * Math.pow(phi * expectedReturn + returnValues[0], 2D) + probSum);
        }
    }
}
