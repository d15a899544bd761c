/*
 * Holds one sample's image, options and results, and fills them by processing or by loading a
 * .fntd file or unpacked image, XML and CSV files. Each load and each run of process goes through
 * runAction, which runs it on a new thread or on the caller's and clears curActionFinished
 * meanwhile, so callers can poll. process makes a background-subtracted float copy, finds
 * trackspots per plane, links them into tracks, drops short tracks, and applies up to three
 * intensity corrections in fixed order. The status bits record what is held and decide what
 * FNTDresultsWriter writes.
 */
package fntd.core.workflow;

import Commons.ArrayCalc;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.io.OpenImage;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.plugin.filter.BackgroundSubtracter;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

import static fntd.core.tracking.TrackspotResults.*;

/**
 * Processing of one sample: finds the trackspots and tracks in its image and corrects their
 * intensities, or loads such results; with or without windows.
 */
public class FNTDworkflow {

    // status bit flags: what the workflow holds
    public static final int OPTIONS = 0x01, RESULTS = 0x20;

    private String sampleID;
    private FNTDoptions options;
    /**
     * Package-visible so WorkflowDialog can show the input image; after a .fntd or unpacked load
     * it is the same object as processedImage.
     */
    ImagePlus image;
    private ImagePlus processedImage;
    /**
     * Raw holds every trackspot found; the other holds copies of those in long enough tracks, with
     * corrected intensities and factors.
     */
    private TrackspotResults trackspotResultsRaw, trackspotResults;
    private TrackResults trackResults;
    /**
     * Coefficients of each fitting cycle, a row per cycle; an empty array when the correction is
     * off or no trackspot is left.
     */
    private double[][] parametersFOVcorr;
    /**
     * Volatile and written last by process, so a thread that reads it non-null also sees every
     * result written before it.
     */
    private volatile double[][] parametersSensCorr;
    /**
     * OR of OPTIONS and RESULTS; zero until a constructor or a load sets it.
     */
    private volatile int status;
    /**
     * Starts true, so a workflow built without loading counts as idle.
     */
    private volatile boolean curActionFinished = true;
    /**
     * Once set by startWithGUI, errors in actions are printed but no longer end the program.
     */
    private boolean withGUI;

    /**
     * Workflow to process the image with the options.
     */
    public FNTDworkflow(String sampleID, FNTDoptions options, ImagePlus imp) {
        this.sampleID = sampleID;
        this.options = options;
        image = imp;
        // Only options are held until process runs.
        status = OPTIONS;
    }

    /**
     * Loads a .fntd file, in the background unless wait is set; with showGUI, shows the results.
     */
    public FNTDworkflow(String fntdFilePath, boolean showGUI, boolean wait) {
        // With wait false the constructor returns before loading ends, and the fields stay unset
        // until curActionIsFinished turns true.
        runAction(() -> {
            // Reads in the exact order FNTDresultsWriter writes; readObject may throw
            // ClassNotFoundException, which the Callable hands to runAction.
            try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(fntdFilePath)))) {
                sampleID = in.readUTF();
                int loaded = in.readInt();
                if ((loaded & OPTIONS) > 0) {
                    options = (FNTDoptions) in.readObject();
                }
                if ((loaded & RESULTS) > 0) {
                    // The processed image also serves as input image, so both views of the window
                    // share one ImagePlus.
                    image = processedImage = new Opener().deserialize((byte[]) in.readObject());
                    trackspotResultsRaw = (TrackspotResults) in.readObject();
                    trackspotResults = (TrackspotResults) in.readObject();
                    trackResults = (TrackResults) in.readObject();
                    parametersFOVcorr = (double[][]) in.readObject();
                    parametersSensCorr = (double[][]) in.readObject();
                }
                // Set after all reads, so a failed load leaves status at zero.
                status = loaded;
            }
            // The window opens on the loading thread only after the fields are filled.
            if (showGUI) {
                startWithGUI(WorkflowDialog.START_SHOW_RESULTS);
            }
            return null;
        }, wait);
    }

    /**
     * Loads the unpacked files: image, XML options and the CSV files that begin with resultsFilePath.
     */
    public FNTDworkflow(String sampleID, String imageFilePath, String optionsFilePath, String resultsFilePath, boolean showGUI, boolean wait) {
        this.sampleID = sampleID;
        runAction(() -> {
            image = processedImage = OpenImage.open(imageFilePath);
            options = new FNTDoptions(optionsFilePath);
            // Both trackspot tables take their pixel, slice and frame counts from the loaded
            // image; the correction parameters stay null on this path.
            trackspotResultsRaw = new TrackspotResults(image, resultsFilePath + "_TrackspotsRaw.csv");
            trackspotResults = new TrackspotResults(image, resultsFilePath + "_Trackspots.csv");
            trackResults = new TrackResults(resultsFilePath + "_Tracks.csv");
            status = OPTIONS | RESULTS;
            if (showGUI) {
                startWithGUI(WorkflowDialog.START_SHOW_RESULTS);
            }
            return null;
        }, wait);
    }

    /**
     * Runs an action, in the background unless wait is set; an error ends the program unless windows are open.
     */
    void runAction(Callable<Object> action, boolean wait) {
        // Cleared before the action starts, even on the caller's thread, so a poll right after
        // sees it busy.
        curActionFinished = false;
        Runnable r = () -> {
            try {
                action.call();
            }
            catch (Exception e) {
                // Exceptions are reported here, not thrown; without a window the program exits
                // with status 1.
                FNTDoutput.error(e.toString());
                if (!withGUI) {
                    System.exit(1);
                }
            }
            // Reached after a caught exception too, so pollers are not left waiting.
            curActionFinished = true;
        };
        if (wait) {
            r.run();
        }
        else {
            new Thread(r).start();
        }
    }

    /**
     * Starts the processing in the background and returns at once.
     */
    public void startWithoutGUI() {
        // Does not block; callers poll curActionIsFinished to learn when the results are in.
        runAction(this::process, false);
    }

    /**
     * Opens the window of the workflow in the given start mode.
     */
    public void startWithGUI(int startMode) {
        // Set before the window exists, so an error in any action it starts is only printed.
        withGUI = true;
        new WorkflowDialog(this, startMode);
    }

    /**
     * Processing of the image: background removal, trackspots, tracks and corrections.
     */
    Object process() {
        FNTDoutput.message("Processing " + sampleID, 0);
        int nC = image.getNChannels(), nZ = image.getNSlices(), nT = image.getNFrames();
        ImageStack stack = new ImageStack(image.getWidth(), image.getHeight());
        // Each plane is duplicated and made float, so the input image stays untouched; the stack
        // keeps the input's plane order, so setDimensions with the same counts keeps every plane's
        // channel, slice and frame.
        for (int i = 1; i <= image.getStackSize(); i++) {
            ImageProcessor ip = image.getStack().getProcessor(i).duplicate().convertToFloat();
            // Rolling-ball subtraction with the radius from the options and every flag off.
            new BackgroundSubtracter().rollingBallBackground(ip, options.radiusBackground, false, false, false, false, false);
            stack.addSlice(ip);
        }
        ImagePlus proc = new ImagePlus(sampleID + "_processed", stack);
        proc.setDimensions(nC, nZ, nT);
        proc.setOpenAsHyperStack(true);

        // trackspots: local maxima, each linked to the nearest trackspot of the slice before
        TrackspotResults raw = new TrackspotResults(proc);
        // Track IDs start at 1 and rise across channels and frames in loop order.
        int nTracks = 0;
        for (int c = 1; c <= nC; c++) {
            for (int t = 1; t <= nT; t++) {
                // Reset per channel and frame, so a track never spans two frames or channels.
                List<double[]> before = new ArrayList<>();
                for (int z = 1; z <= nZ; z++) {
                    ImageProcessor ip = stack.getProcessor(proc.getStackIndex(c, z, t));
                    // Maxima on the image edge are left out; prominence is how far a peak must
                    // stand out to count.
                    Polygon maxima = new MaximumFinder().getMaxima(ip, options.prominence, true);
                    List<double[]> cur = new ArrayList<>();
                    for (int i = 0; i < maxima.npoints; i++) {
                        // Trackspot IDs are one-based row numbers; x and y are the pixel centre,
                        // e.g. pixel 28 gives 28.5; intensity comes from the processed plane, and
                        // newRow copies it into the corrected column with all factors 1.
                        double[] spot = newRow(raw.rows.size() + 1, 0, c, t, z, maxima.xpoints[i] + 0.5, maxima.ypoints[i] + 0.5, ip.getPixelValue(maxima.xpoints[i], maxima.ypoints[i]));
                        double[] nearest = null;
                        // The search starts at the link limit and compares with <=, so a spot
                        // exactly maxLinkDistance away still links, and of equal distances the
                        // later one in the list wins.
                        double distance = options.maxLinkDistance;
                        for (double[] b : before) {
                            double d = Math.hypot(get(spot, X) - get(b, X), get(spot, Y) - get(b, Y));
                            if (d <= distance) {
                                nearest = b;
                                distance = d;
                            }
                        }
                        // Removing the partner lets each spot of the slice before continue at most
                        // one track, and maxima handled first claim partners first; with no
                        // partner nothing is removed.
                        before.remove(nearest);
                        set(spot, TRACK_ID, nearest == null ? ++nTracks : get(nearest, TRACK_ID));
                        raw.rows.add(spot);
                        cur.add(spot);
                    }
                    // Only the directly preceding slice is searched, so a slice without a spot in
                    // reach ends the track.
                    before = cur;
                }
            }
        }
        // Trackspots per track ID; a lone spot counts 1 and is dropped below with the default
        // minimum of 3.
        Map<Double, Long> lengths = raw.rows.stream().collect(Collectors.groupingBy(r -> get(r, TRACK_ID), Collectors.counting()));
        TrackspotResults spots = new TrackspotResults(proc);
        // Rows are cloned so the corrections below change only the filtered table, and raw keeps
        // measured intensities and factors of 1.
        raw.rows.stream().filter(r -> lengths.get(get(r, TRACK_ID)) >= options.minTrackLength).forEach(r -> spots.rows.add(r.clone()));
        int n = spots.rows.size();
        double[] x = new double[n], y = new double[n];
        int[] frameNo = new int[n];
        // x, y and frameNo follow the row order of spots, which the fits rely on to pair each
        // prediction with its row.
        for (int i = 0; i < n; i++) {
            x[i] = get(spots.rows.get(i), X);
            y[i] = get(spots.rows.get(i), Y);
            frameNo[i] = (int) get(spots.rows.get(i), FRAME);
        }

        // corrections, in this order: spherical aberration, field of view, sensitivity
        FNTDoptions.CorrectionOptions co = options.correctionOptions;
        // The n > 0 check keeps average().getAsDouble() from failing on an empty table.
        if (co.correctionSpherAbb.equals("Bartz2014") && n > 0) {
            // Indexed by the one-based slice, index 0 unused; each slice read below has a count
            // above zero because it came from a row.
            double[] sum = new double[nZ + 1], count = new double[nZ + 1];
            for (double[] r : spots.rows) {
                sum[(int) get(r, SLICE)] += get(r, INTENSITY_CORR);
                count[(int) get(r, SLICE)]++;
            }
            double mean = spots.rows.stream().mapToDouble(r -> get(r, INTENSITY_CORR)).average().getAsDouble();
            for (double[] r : spots.rows) {
                int z = (int) get(r, SLICE);
                // Scales each slice's mean to the overall mean, e.g. overall 100 and slice mean 80
                // give factor 1.25.
                correct(r, SPHER_ABB_FACTOR, mean / (sum[z] / count[z]));
            }
        }
        // A second-order fit in tile coordinates, pooled over all tiles, so it evens out the
        // position within the field of view; it reads intensities already corrected for spherical
        // aberration.
        parametersFOVcorr = fitCorrection(spots, co.correctionFOVuniform, co.nCyclesFOVuniform, x, y, 2, FOV_FACTOR);
        // Tiles are the frames, each the size of the image.
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(nT, image.getWidth(), image.getHeight());
        fc.getAbsCoordinates(x, y, frameNo);
        // A third-order fit in mosaic coordinates, on intensities already corrected for the field
        // of view.
        double[][] parametersSens = fitCorrection(spots, co.correctionFluctuation, co.nCyclesFluctuation, fc.absX, fc.absY, 3, SENS_FACTOR);

        // tracks: rows of trackspots of one ID
        TrackResults tracks = new TrackResults();
        // The TreeMap orders tracks by ID, and grouping keeps the row order, so each list runs
        // from first to last slice.
        Map<Double, List<double[]>> byTrack = spots.rows.stream().collect(Collectors.groupingBy(r -> get(r, TRACK_ID), TreeMap::new, Collectors.toList()));
        for (List<double[]> t : byTrack.values()) {
            double[] first = t.get(0);
            double meanX = t.stream().mapToDouble(r -> get(r, X)).average().getAsDouble();
            double meanY = t.stream().mapToDouble(r -> get(r, Y)).average().getAsDouble();
            // All spots of a track share one frame, so the first one's frame places the mean
            // position; e.g. mean x 15.5 in frame 2 of a 2 x 2 mosaic of 40-pixel tiles gives
            // 55.5. New absX and absY arrays replace those passed to the sensitivity fit.
            fc.getAbsCoordinates(new double[] {meanX}, new double[] {meanY}, new int[] {(int) get(first, FRAME)});
            tracks.rows.add(new double[] {get(first, TRACK_ID), get(first, CHANNEL), get(first, FRAME), get(first, SLICE), get(t.get(t.size() - 1), SLICE), t.size(),
                    meanX, meanY, fc.absX[0], fc.absY[0], t.stream().mapToDouble(r -> get(r, INTENSITY_CORR)).average().getAsDouble()});
        }
        // Results are stored only after all computing, so an exception above leaves the earlier
        // ones in place.
        processedImage = proc;
        trackspotResultsRaw = raw;
        trackspotResults = spots;
        trackResults = tracks;
        status |= RESULTS;
        FNTDoutput.message(raw.rows.size() + " trackspots, " + tracks.rows.size() + " tracks", 1);
        parametersSensCorr = parametersSens; // set last: process waits for it
        return null;
    }

    /**
     * Cycles of fitting a polynomial of the order in x and y to the corrected intensities and multiplying
     * each by mean prediction / its prediction; the coefficients of each cycle, none for "None".
     */
    private double[][] fitCorrection(TrackspotResults spots, String correction, int nCycles, double[] x, double[] y, int order, int factorColumn) {
        // The empty array still gives FNTDresultsWriter something to write.
        if (!correction.equals("Bartz2014") || spots.rows.isEmpty()) {
            return new double[0][];
        }
        TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x, y, order);
        double[][] parameters = new double[nCycles][];
        for (int cycle = 0; cycle < nCycles; cycle++) {
            // Each cycle fits the intensities as left by the cycle before, so the factors of all
            // cycles multiply.
            double[] intensity = spots.rows.stream().mapToDouble(r -> get(r, INTENSITY_CORR)).toArray();
            // The start vector is zeros, one coefficient per term, (order + 1)(order + 2) / 2: 6
            // for order 2, 10 for order 3.
            parameters[cycle] = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder().model(tdpf.retMVF(), tdpf.retMMF())
                    .target(intensity).start(new double[(order + 1) * (order + 2) / 2]).maxEvaluations(1000).maxIterations(1000).build()).getPoint().toArray();
            double[] predict = tdpf.retMVF().value(parameters[cycle]);
            double meanPredict = ArrayCalc.getMeanValue(predict);
            for (int i = 0; i < predict.length; i++) {
                // Mean prediction over each prediction flattens the fitted trend, e.g. mean 100
                // and prediction 80 give 1.25; predict[i] belongs to row i because x and y were
                // built in row order.
                correct(spots.rows.get(i), factorColumn, meanPredict / predict[i]);
            }
        }
        return parameters;
    }

    /**
     * Multiplies the corrected intensity of a trackspot, and its factor in factorColumn, by factor.
     */
    private static void correct(double[] spot, int factorColumn, double factor) {
        set(spot, INTENSITY_CORR, get(spot, INTENSITY_CORR) * factor);
        set(spot, factorColumn, get(spot, factorColumn) * factor);
    }

    /**
     * False while an action of runAction runs, true again once it ends or fails.
     */
    public boolean curActionIsFinished() {
        return curActionFinished;
    }

    public String getSampleID() {
        return sampleID;
    }

    public FNTDoptions getOptions() {
        return options;
    }

    public ImagePlus getProcessedImage() {
        return processedImage;
    }

    public TrackspotResults getTrackspotResultsRaw() {
        return trackspotResultsRaw;
    }

    public TrackspotResults getTrackspotResults() {
        return trackspotResults;
    }

    public TrackResults getTrackResults() {
        return trackResults;
    }

    public double[][] getParametersFOVcorr() {
        return parametersFOVcorr;
    }

    public double[][] getParametersSensCorr() {
        return parametersSensCorr;
    }

    /**
     * Bits OPTIONS and RESULTS; RESULTS comes from process or a load.
     */
    public int getStatus() {
        return status;
    }
}
