// Replacement of the maker's helper library Commons (not available): only the members FNTD calls.
package Commons;

/**
 * Element-wise calculations on arrays.
 */
public class ArrayCalc {

    /**
     * Mean value of all elements.
     */
    public static double getMeanValue(double[] a) {
        double sum = 0;
        for (double v : a) {
            sum += v;
        }
        return sum / a.length;
    }

    /**
     * Element-wise product of a and b, stored in res (which may be a or b).
     */
    public static void multArrays(double[] a, double[] b, double[] res) {
        for (int i = 0; i < a.length; i++) {
            res[i] = a[i] * b[i];
        }
    }

    /**
     * Element-wise product of a and b, stored in res (which may be a).
     */
    public static void multArrays(float[] a, double[] b, float[] res) {
        for (int i = 0; i < a.length; i++) {
            res[i] = (float) (a[i] * b[i]);
        }
    }
}
