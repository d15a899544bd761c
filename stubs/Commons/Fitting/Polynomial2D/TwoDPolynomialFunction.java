// Replacement of the maker's helper library Commons (not available): only the members FNTD calls.
package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Polynomial in x and y up to the given total order, evaluated at fixed points; its coefficients are
 * the parameters, one per term x^i * y^j with i + j <= order.
 */
public class TwoDPolynomialFunction {

    private final double[][] terms;

    public TwoDPolynomialFunction(double[] x, double[] y, int order) {
        terms = new double[x.length][(order + 1) * (order + 2) / 2];
        for (int p = 0; p < x.length; p++) {
            int k = 0;
            for (int i = 0; i <= order; i++) {
                for (int j = 0; i + j <= order; j++) {
                    terms[p][k++] = Math.pow(x[p], i) * Math.pow(y[p], j);
                }
            }
        }
    }

    /**
     * Values of the polynomial at the points for a coefficient vector.
     */
    public MultivariateVectorFunction retMVF() {
        return c -> {
            double[] values = new double[terms.length];
            for (int p = 0; p < terms.length; p++) {
                for (int k = 0; k < c.length; k++) {
                    values[p] += c[k] * terms[p][k];
                }
            }
            return values;
        };
    }

    /**
     * Jacobian of retMVF(): the terms at each point, the same for every coefficient vector.
     */
    public MultivariateMatrixFunction retMMF() {
        return c -> terms;
    }
}
