// Replacement of the maker's helper library Commons (not available): only the members FNTD calls.
package Commons;

import java.util.stream.IntStream;

/**
 * Selecting elements of arrays by index.
 */
public class ArrayIndexing {

    /**
     * Indices of the elements equal to value (equal == true) or different from it (equal == false).
     */
    public static int[] getIndices(int value, int[] a, boolean equal) {
        return IntStream.range(0, a.length).filter(i -> (a[i] == value) == equal).toArray();
    }

    /**
     * Elements of a at the given indices.
     */
    public static double[] getSubArray(double[] a, int[] indices) {
        return IntStream.of(indices).mapToDouble(i -> a[i]).toArray();
    }
}
