package fntd.core.tracking;

import ij.ImagePlus;

import java.io.IOException;
import java.util.Arrays;

/**
 * Trackspots, a row each, with the size of the image they were found in. Channel, frame and slice
 * are stored one-based, like ImageJ's positions.
 */
public class TrackspotResults extends FNTDresults {

    // identification
    public static final int ID = 0, TRACK_ID = 1;
    // position: channel, frame, slice, and x and y at the pixel centre
    public static final int CHANNEL = 10, FRAME = 11, SLICE = 12, X = 13, Y = 14;
    // intensity on the processed image, and after the corrections
    public static final int INTENSITY = 20, INTENSITY_CORR = 21;
    // correction factors
    public static final int FOV_FACTOR = 76, SENS_FACTOR = 77, SPHER_ABB_FACTOR = 78;
    /**
     * Must stay in ascending order: get and set find a column by binary search. A column's place
     * here is its index in the row and in the CSV header.
     */
    private static final int[] COLUMNS = {ID, TRACK_ID, CHANNEL, FRAME, SLICE, X, Y, INTENSITY, INTENSITY_CORR, FOV_FACTOR, SENS_FACTOR, SPHER_ABB_FACTOR};

    private final int nPixelsX, nPixelsY, nSlices, nFrames;

    public TrackspotResults(ImagePlus imp) {
        super(new String[] {"ID", "TrackID", "Channel", "Frame", "Slice", "X", "Y", "Intensity", "IntensityCorrected", "FOVfactor", "SensFactor", "SpherAbbFactor"});
        // Image size, kept with the table for use when the trackspots are read back or corrected.
        nPixelsX = imp.getWidth();
        nPixelsY = imp.getHeight();
        nSlices = imp.getNSlices();
        nFrames = imp.getNFrames();
    }

    /**
     * Trackspots of the image read from a CSV file written by saveToCSV.
     */
    public TrackspotResults(ImagePlus imp, String filePath) throws IOException {
        this(imp);
        readCSV(filePath);
    }

    /**
     * A row in column order: ID, track ID, channel, frame, slice, x, y, intensity; corrected as measured, factors 1.
     */
    public static double[] newRow(double... values) {
        // Fields after the given values are filled with 1, the neutral factor. Eight values give a
        // row of 12 with all three factors 1.
        double[] row = Arrays.copyOf(values, COLUMNS.length);
        Arrays.fill(row, values.length, row.length, 1);
        set(row, INTENSITY_CORR, get(row, INTENSITY));
        return row;
    }

    /**
     * Value of a row in a column.
     */
    public static double get(double[] row, int column) {
        // A column not in COLUMNS gives a negative index and an exception.
        return row[Arrays.binarySearch(COLUMNS, column)];
    }

    /**
     * Sets the value of a row in a column.
     */
    public static void set(double[] row, int column, double value) {
        row[Arrays.binarySearch(COLUMNS, column)] = value;
    }

    /**
     * Values of a column for the trackspots at a position (zero-based channel, frame and slice).
     */
    public double[] getColumnForChannelFrameSlice(int column, int channel, int frame, int slice) {
        // Arguments are zero-based while stored values are one-based, hence the + 1.
        return rows.stream().filter(r -> get(r, CHANNEL) == channel + 1 && get(r, FRAME) == frame + 1 && get(r, SLICE) == slice + 1)
                .mapToDouble(r -> get(r, column)).toArray();
    }

    public int getNPixelsX() {
        return nPixelsX;
    }

    public int getNPixelsY() {
        return nPixelsY;
    }

    public int getNSlices() {
        return nSlices;
    }

    public int getNFrames() {
        return nFrames;
    }
}
