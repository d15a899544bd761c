package fntd.core.tracking;

import java.io.IOException;

/**
 * Tracks, a row each: ID, channel, frame, first and last slice, number of trackspots, mean x and y
 * in the frame and in the mosaic, mean corrected intensity.
 */
public class TrackResults extends FNTDresults {

    public TrackResults() {
        // Column order of each row. Rows are built in this order in FNTDworkflow.
        super(new String[] {"TrackID", "Channel", "Frame", "FirstSlice", "LastSlice", "NTrackspots", "X", "Y", "AbsX", "AbsY", "IntensityCorrected"});
    }

    /**
     * Tracks read from a CSV file written by saveToCSV.
     */
    public TrackResults(String filePath) throws IOException {
        this();
        readCSV(filePath);
    }

    /**
     * Layout of the frames as tiles of a mosaic, in rows from the top left: nFramesX tiles a row,
     * nFramesY rows, split as nearly square as nFrames allows.
     */
    public static class FrameCoordinates {

        public int nFramesX, nFramesY;
        public double[] absX, absY;
        private final int nX, nY;

        public FrameCoordinates(int nFrames, int nX, int nY) {
            this.nX = nX;
            this.nY = nY;
            // nFramesY is the largest divisor of nFrames not above its square root. For 6 frames:
            // root 2.45, so 2 rows of 3. A prime such as 7 gives one row. Zero frames divide by
            // zero.
            nFramesY = (int) Math.sqrt(nFrames);
            while (nFrames % nFramesY != 0) {
                nFramesY--;
            }
            nFramesX = nFrames / nFramesY;
        }

        /**
         * Coordinates in the mosaic, into absX and absY, of points at x and y in the frames frameNo (one-based).
         */
        public void getAbsCoordinates(double[] x, double[] y, int[] frameNo) {
            absX = new double[x.length];
            absY = new double[y.length];
            for (int i = 0; i < x.length; i++) {
                // The tile column is (frameNo - 1) % nFramesX and the tile row is (frameNo - 1) /
                // nFramesX. With 3 tiles a row and 10-pixel tiles, frame 5 is column 1, so x 1.5
                // becomes 11.5.
                absX[i] = x[i] + (frameNo[i] - 1) % nFramesX * nX;
                absY[i] = y[i] + (frameNo[i] - 1) / nFramesX * nY;
            }
        }
    }
}
