/*
 * Provides a command-line alternative to the GUI: picocli parses the arguments and runs the call
 * method of the chosen subcommand, or the top-level call when none is given. Each subcommand fills
 * its annotated fields from the arguments and then builds what it needs: an FNTDworkflow from an
 * image and an options file or from an fntd file, an FNTDoptions object, or a substack extractor.
 * Workflows are read only after polling shows they are done, and results go to files named after
 * the sample ID or the input path. The adaptImage command rebuilds the spherical-aberration,
 * field-of-view and sensitivity corrections from stored fit parameters, multiplies them into the
 * processed image and saves the image.
 */
package fntd.interfaces;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;

/**
 * Class providing an alternative to the GUI. Direct parsing of command line arguments and output of results to file(s)
 */
@CommandLine.Command(name = "java -jar FNTD.jar",
        description = "Invokes FNTD standalone application",
        subcommands = { Standalone.Process.class, Standalone.View.class, Standalone.Unpack.class, Standalone.Subset.class, Standalone.EditOptions.class, Standalone.DefaultOptions.class, Standalone.AdaptImage.class }
)
public class Standalone implements Callable<Void> {

    // Because usageHelp is true, picocli prints the usage text and runs no call method when this
    // flag is present.
    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;


    /**
     * Main method for arguments from command line. Handled by PicoCLI.
     *
     * @param args Array of String with command line arguments
     */
    public static void main(String[] args) {
        // The root object carries the subcommands listed in the Command annotation, so each
        // subcommand is reached through this single instance.
        CommandLine commandLine = new CommandLine(new Standalone());
        // RunLast runs call() of the last command named on the line, meaning the subcommand if one
        // is given and otherwise Standalone itself. Parse errors and usage output go to
        // System.err.
        commandLine.parseWithHandler(new CommandLine.RunLast(), System.err, args);
    }

    @Override
    public Void call() {
        // Runs only when no subcommand was named on the command line.
        System.out.println("No command given... please use --help to display options.");
        return null;
    }

    @CommandLine.Command(name = "process",
            sortOptions = false,
            headerHeading = "Usage:%n%n",
            synopsisHeading = "%n",
            descriptionHeading = "%nDescription:%n%n",
            parameterListHeading = "%nParameters:%n",
            optionListHeading = "%nOptions:%n",
            header = "Process FNTD image",
            description = "This command triggers the identification and evaluation of ion tracks in the givenimage (2D-4D hyperstack) according to the options specified in an XML file."
    )
    static class Process implements Callable<Void> {

        /**
         * The three required options are checked by picocli before call() runs, so call never sees
         * them as null.
         */
        @CommandLine.Option(names = {"-s",  "--sampleID"}, required = true, description = "Sample ID")
        private String sampleID;

        @CommandLine.Option(names = {"-i",  "--image"}, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;

        @CommandLine.Option(names = {"-o",  "--options"}, required = true, description = "Options file path")
        private String optionsFilePath;

        /**
         * With arity 0..1 the flag can stand alone, which sets it to true, or take an explicit
         * true or false value.
         */
        @CommandLine.Option(names = {"-u",  "--unpacked"}, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;

        @CommandLine.Option(names = {"-U",  "--unpackedAll"}, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;

        @CommandLine.Option(names = {"-x",  "--interactive"}, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;


        public Void call() throws Exception {
            About.printVersionStatement();
            // Sets up the default log4j console logging, so library log output is visible in
            // standalone mode.
            BasicConfigurator.configure();
            FNTDoutput.startMessage("Loading image...");
            ImagePlus imp = OpenImage.open(imageFilePath);
            FNTDoutput.finishMessage(false);
            FNTDoptions options = new FNTDoptions(optionsFilePath);
            FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
            // In interactive mode the GUI takes over and no result files are written here; call
            // returns right after the dialog starts.
            if (interactive) {
                wf.startWithGUI(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
            }
            else {
                wf.startWithoutGUI();
                // startWithoutGUI returns before processing has finished. The
                // sensitivity-correction parameters are used here as a completion signal, so
                // results are read only after they exist.
                while (wf.getParametersSensCorr() == null) {
                    // Polls every half second on this thread. Nothing else ends the loop, so the
                    // wait lasts until the workflow sets the parameters.
                    Thread.sleep(500);
                }
                // Output choice: either unpacked flag writes the three CSV tables; unpackedAll
                // also writes the processed TIFF. The binary .fntd file is written only when
                // neither flag is set. All paths are relative to the working directory.
                if (unpacked || unpackedAll) {
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
                    wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
                }
                if (unpackedAll) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
                }
                if (!unpacked && !unpackedAll) {
                    FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID + ".fntd");
                    // Called directly, so the write runs on this thread and finishes before call
                    // returns.
                    rw.doInBackground();
                }
            }
            return null;
        }
    }


    @CommandLine.Command(name = "view",
            description = "View results of FNTD processing. Either a single fntd file or the unpacked, human-readable files can be given (must be all of them in the latter case)",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class View implements Callable<Void> {

        @CommandLine.Option(names = {"-f", "--fntd"}, description = "FNTD file path. This option is preferrable for simplicity (one file only) and speed reasons.")
        private String fntdFilePath;

        @CommandLine.Option(names = {"-s",  "--sampleID"},  description = "(alternatively) Sample ID")
        private String sampleID;

        @CommandLine.Option(names = {"-i",  "--image"}, description = "(alternatively) Image file path. Image file to be read can be both the original or the processed one.")
        private String imageFilePath;

        @CommandLine.Option(names = {"-o",  "--options"}, description = "(alternatively) Options file path.")
        private String optionsFilePath;

        @CommandLine.Option(names = {"-r",  "--results"}, description = "(alternatively) Results file path - ONLY the first part up to underscore character,\"_TrackspotsRaw.csv\", \"_Trackspots.csv\", and \"_Tracks.csv\" will be added.")
        private String resultsFilePath;


        public Void call() throws Exception {
            About.printVersionStatement();
            FNTDworkflow wf = null;
            // An fntd path wins; when it is given, the sample ID and the other file paths are
            // ignored.
            if (fntdFilePath != null) {
                wf = new FNTDworkflow(fntdFilePath, true, false);
            }
            else {
                // Without all of the files and a sample ID there is nothing to load.
                if (imageFilePath == null || optionsFilePath == null || resultsFilePath == null || sampleID == null) {
                    FNTDoutput.error("Please give all file paths for image, options, and results - and a sample ID.");
                    return null;
                }
                // The results path is passed as a prefix; the workflow adds the three CSV suffixes
                // listed in the option description.
                wf = new FNTDworkflow(sampleID, imageFilePath, optionsFilePath, resultsFilePath, true, false);
            }
            return null;
        }
    }


    @CommandLine.Command(name = "unpack",
            description = "Unpacks content of fntd file",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class Unpack implements Callable<Void> {

        @CommandLine.Option(names = {"-f", "--fntd"}, required = true, description = "FNTD file path")
        private String fntdFilePath;

        /**
         * When set, the processed image is written as well, as TIFF.
         */
        @CommandLine.Option(names = {"-i",  "--image"}, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;


        public Void call() throws Exception {
            About.printVersionStatement();
            // Loading runs asynchronously, so the loop below waits until the current action
            // reports finished before reading any content.
            FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
            while (!wf.curActionIsFinished()) {
                Thread.sleep(500);
            }
            String sampleID = wf.getSampleID();
            // The status is a bit mask. Each part is written only if its bit is set, so a file
            // with options but no results yields only the XML.
            if ((wf.getStatus() & FNTDworkflow.OPTIONS) > 0) {
                wf.getOptions().saveAsXML(sampleID + ".xml");
            }
            if ((wf.getStatus() & FNTDworkflow.RESULTS) > 0) {
                // The three tables get the same suffixes that process writes, so unpacked output
                // of both commands has the same layout.
                wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
                wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
                wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
                if (unpackImage) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
                }
            }
            return null;
        }
    }


    @CommandLine.Command(name = "subset",
            description = "Extracts a subset of frames from a (large) image to enable easier and interactive search for best processing options, esp. for tracking and linking.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class Subset implements Callable<Void> {

        @CommandLine.Option(names = {"-i", "--image"}, required = true, description = "Image file path.")
        private String imageFilePath;

        @CommandLine.Option(names = {"-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;

        /**
         * Positional parameters; index 0 and index 1 are required in this order and are passed to
         * getSubstack unchanged, with no range check here.
         */
        @CommandLine.Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;

        @CommandLine.Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;


        public Void call() throws Exception {
            About.printVersionStatement();
            ImagePlus imp = OpenImage.open(imageFilePath);
            SubstackExtractor se = new SubstackExtractor(imp);
            ImagePlus resImp = se.getSubstack(start, end);
            if (outputFilePath == null) {
                // Default name sits beside the input, for example data/scan.tif becomes
                // data/scan_subsetImage.tif.
                outputFilePath = FilenameUtils.removeExtension(imageFilePath) + "_subsetImage.tif";
            }
            SaveImage.saveTIFF(resImp, outputFilePath);
            return null;
        }
    }


    @CommandLine.Command(name = "defaultOptions",
            description = "Creates an xml-option file with default settings.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class DefaultOptions implements Callable<Void> {

        @CommandLine.Option(names = {"-o",  "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;


        public Void call() throws Exception {
            About.printVersionStatement();
            // The no-argument constructor gives the default settings that are written out.
            FNTDoptions options = new FNTDoptions();
            if (outputFilePath == null) {
                outputFilePath = "DefaultOptions.xml";
            }
            options.saveAsXML(outputFilePath);
            FNTDoutput.message("Option file stored as: " + outputFilePath, 0);
            return null;
        }
    }


    @CommandLine.Command(name = "editOptions",
            description = "Start GUI to edit xml-option file.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class EditOptions implements Callable<Void> {

        @CommandLine.Option(names = {"-o",  "--options"}, required = true, description = "Option file path.")
        private String optionFilePath;

        public Void call() throws Exception {
            About.printVersionStatement();
            FNTDoptions options= new FNTDoptions(optionFilePath);
            // The dialog returns false when cancelled, and in that case the file on disk is left
            // as it was.
            if (options.getValuesViaDialog()) {
                options.saveAsXML(optionFilePath);
                FNTDoutput.message("Option file stored as: " + optionFilePath, 0);
            }
            else {
                FNTDoutput.message("Option file not stored since dialog was cancelled.", 0);
            }
            return null;
        }
    }


    @CommandLine.Command(name = "adaptImage",
            description = "Applies correction used in analysis to image.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class AdaptImage implements Callable<Void> {

        @CommandLine.Option(names = {"-f", "--fntd"}, required = true, description = "FNTD file path.")
        private String fntdFilePath;

        public Void call() throws Exception {
            About.printVersionStatement();
            // Loads the fntd file and waits for loading to finish, as unpack does. The image it
            // returns is then changed in place by the three correction steps below.
            FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
            while (!wf.curActionIsFinished()) {
                Thread.sleep(500);
            }
            ImagePlus aimg = wf.getProcessedImage();
            FNTDoptions options = wf.getOptions();
            FNTDoutput.message("Applying spherical abberation correction", 0);
            // Each correction is chosen by a string option. Only "Bartz2014" changes the image;
            // "None" and any other value skip the step.
            switch (options.correctionOptions.correctionSpherAbb) {
                case "Bartz2014": {
                    // The slice count comes from the stored results, and the factor array is
                    // indexed by the image's slice index, so the image must not have more slices
                    // than the results.
                    int nSlices = wf.getTrackspotResults().getNSlices();
                    double[] sphAbbCorrFactor = new double[nSlices]; // get correction factor for z position from fit results table
                    for (int i = 0; i < nSlices; i++) {
                        // The factor column of the trackspot results is read at channel 0 and frame 0,
                        // so one spherical-aberration factor is taken per slice. The same factor is
                        // then applied to every channel and frame.
                        sphAbbCorrFactor[i] = wf.getTrackspotResults().getColumnForChannelFrameSlice(TrackspotResults.SPHER_ABB_FACTOR, 0, 0, i)[0];
                    }
                    // determine correction factor and apply to image stack
                    for (int channelIdx = 0; channelIdx < aimg.getNChannels(); channelIdx++) {
                        for (int frameIdx = 0; frameIdx < aimg.getNFrames(); frameIdx++) {
                            for (int sliceIdx = 0; sliceIdx < aimg.getNSlices(); sliceIdx++) {
                                // ImageJ positions are one-based and ordered channel, slice,
                                // frame, hence the +1 on each zero-based loop index.
                                aimg.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                                // Multiplies every pixel of the current plane in place by the
                                // factor for its slice.
                                aimg.getProcessor().multiply(sphAbbCorrFactor[sliceIdx]);
                            }
                        }
                    }
                    break;
                }
                case "None":
                default:
                    break;
            }

            FNTDoutput.message("Applying FOV correction", 0);
            switch (options.correctionOptions.correctionFOVuniform) {
                case "Bartz2014": {
                    int nX = wf.getTrackspotResults().getNPixelsX();
                    int nY = wf.getTrackspotResults().getNPixelsY();
                    // Pixel-centre grid in row-major order: k = j*nX + i. For example, with nX =
                    // 3, pixel i = 1, j = 2 gets k = 7 and coordinates (1.5, 2.5).
                    double[] xPixel = new double[nX * nY];
                    double[] yPixel = new double[nX * nY];
                    int k = 0;
                    for (int j = 0; j < nY; j++) {
                        for (int i = 0; i < nX; i++) {
                            xPixel[k] = i + 0.5;
                            yPixel[k++] = j + 0.5;
                        }
                    }
                    // Second-order polynomial in x and y over the single-frame grid. The stored
                    // parameter sets are evaluated on it, one set per correction cycle.
                    TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(xPixel, yPixel, 2);
                    double[] corrFactorFOV = new double[xPixel.length];
                    Arrays.fill(corrFactorFOV, 1); // start with neutral factors
                    double[] predict;
                    double meanPredict;
                    for (int nIter = 0; nIter < options.correctionOptions.nCyclesFOVuniform; nIter++) {
                        // Needs at least nCyclesFOVuniform stored parameter sets, one per cycle
                        // and in cycle order.
                        predict = tdpf.retMVF().value(wf.getParametersFOVcorr()[nIter]); // predict for points on image
                        // calculate relative correction factors (multiplicative)
                        meanPredict = ArrayCalc.getMeanValue(predict);
                        double curCorrFactorFOV[] = new double[predict.length];
                        for (int i = 0; i < predict.length; i++) {
                            // Factor = mean / prediction, which lifts points predicted below the
                            // mean and lowers those above it. For example, mean 100 and prediction
                            // 80 give 1.25, and prediction 125 gives 0.8.
                            curCorrFactorFOV[i] = 1 / (predict[i] / meanPredict);
                        }
                        ImagePlus curFOVImage = new ImagePlus("FOV correction factors, Iteration " + (nIter + 1), new FloatProcessor(nX, nY, curCorrFactorFOV));
                        // The factor map of each cycle is saved beside the fntd file for
                        // inspection, numbered from 1.
                        SaveImage.saveTIFF(curFOVImage, fntdFilePath + "-FOVcorrFactors" + (nIter + 1) + ".tif");
                        // Output array is the first input, so the running product builds up in
                        // place; after all cycles each entry is the product of its per-cycle
                        // factors.
                        ArrayCalc.multArrays(corrFactorFOV, curCorrFactorFOV, corrFactorFOV); // multiply with earlier factors
                    }
                    ImagePlus fovImage = new ImagePlus("FOV correction factors", new FloatProcessor(nX, nY, corrFactorFOV));
                    SaveImage.saveTIFF(fovImage, fntdFilePath + "-FOVcorrFactorsTotal.tif");
                    // determine correction factor and apply to image stack
                    for (int channelIdx = 0; channelIdx < aimg.getNChannels(); channelIdx++) {
                        for (int frameIdx = 0; frameIdx < aimg.getNFrames(); frameIdx++) {
                            for (int sliceIdx = 0; sliceIdx < aimg.getNSlices(); sliceIdx++) {
                                aimg.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                                // The cast requires a 32-bit float image. The row-major pixel
                                // array lines up with the k order of the factor array, so each
                                // pixel gets its own factor.
                                float[] pixels = (float[]) aimg.getProcessor().getPixels();
                                ArrayCalc.multArrays(pixels, corrFactorFOV, pixels);
                                aimg.getProcessor().setPixels(pixels);
                            }
                        }
                    }
                    break;
                }
                case "None":
                default:
                    break;
            }

            FNTDoutput.message("Applying sensitivity correction", 0);
            switch (options.correctionOptions.correctionFluctuation) {
                case "Bartz2014": {
                    int nFrames = wf.getTrackspotResults().getNFrames();
                    int nX = wf.getTrackspotResults().getNPixelsX();
                    int nY = wf.getTrackspotResults().getNPixelsY();
                    // frameNo, x and y share index k, grouped by frame, then row, then column.
                    // Each frame therefore holds one contiguous block of nX*nY entries.
                    int[] frameNo = new int[nX * nY * nFrames];
                    double[] x = new double[nX * nY * nFrames];
                    double[] y = new double[nX * nY * nFrames];
                    int k = 0;
                    for (int l = 0; l < nFrames; l++) {
                        for (int j = 0; j < nY; j++) {
                            for (int i = 0; i < nX; i++) {
                                // Frame numbers are one-based, and this is matched later by the
                                // frameIdx + 1 lookup.
                                frameNo[k] = l + 1; // frames in database count starting at 1
                                x[k] = i + 0.5;
                                y[k++] = j + 0.5;
                            }
                        }
                    }
                    TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(nFrames, nX, nY);
                    // Converts per-frame pixel positions into absolute positions in the stitched
                    // layout of nFramesX by nFramesY frames. The results are read from absX and
                    // absY.
                    fc.getAbsCoordinates(x, y, frameNo);
                    double[] xAbs = fc.absX;
                    double[] yAbs = fc.absY;
                    double[] xAbsImage = new double[nX * nY * nFrames];
                    double[] yAbsImage = new double[nX * nY * nFrames];
                    k = 0;
                    // Builds a row-major pixel-centre grid over the whole stitched area,
                    // nX*nFramesX wide and nY*nFramesY high, matching the size of the saved factor
                    // images.
                    for (int j = 0; j < nY * fc.nFramesY; j++) {
                        for (int i = 0; i < nX * fc.nFramesX; i++) {
                            xAbsImage[k] = i + 0.5;
                            yAbsImage[k++] = j + 0.5;
                        }
                    }
                    // This is a third-order polynomial evaluated over the whole stitched area. The
                    // resulting maps are written out for inspection; only their mean prediction of
                    // each cycle is used for the image, as the level the frames are brought to.
                    TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(xAbsImage, yAbsImage, 3);
                    double[] corrFactorSens = new double[xAbsImage.length];
                    double[] meanPredictTotal = new double[options.correctionOptions.nCyclesFluctuation];
                    Arrays.fill(corrFactorSens, 1); // start with neutral factors
                    double[] predict;
                    double meanPredict;
                    for (int nIter = 0; nIter < options.correctionOptions.nCyclesFluctuation; nIter++) {
                        predict = tdpf.retMVF().value(wf.getParametersSensCorr()[nIter]); // predict for points on image
                        // calculate relative correction factors (multiplicative)
                        meanPredict = ArrayCalc.getMeanValue(predict);
                        // Keeps each cycle's mean over the stitched area, so every frame below is
                        // scaled against the same shared level instead of its own mean.
                        meanPredictTotal[nIter] = meanPredict;
                        double curCorrFactorSens[] = new double[predict.length];
                        for (int i = 0; i < predict.length; i++) {
                            curCorrFactorSens[i] = 1 / (predict[i] / meanPredict);
                        }
                        ImagePlus curSensImage = new ImagePlus("Sensitivity correction factors, Iteration " + (nIter + 1), new FloatProcessor(nX * fc.nFramesX, nY * fc.nFramesY, curCorrFactorSens));
                        SaveImage.saveTIFF(curSensImage, fntdFilePath + "-SensCorrFactors" + (nIter + 1) + ".tif");
                        ArrayCalc.multArrays(corrFactorSens, curCorrFactorSens, corrFactorSens); // multiply with earlier factors
                    }
                    ImagePlus sensImage = new ImagePlus("Sensitivity correction factors", new FloatProcessor(nX * fc.nFramesX, nY * fc.nFramesY, corrFactorSens));
                    SaveImage.saveTIFF(sensImage, fntdFilePath + "-SensCorrFactorsTotal.tif");
                    // determine correction factor and apply to image stack
                    for (int channelIdx = 0; channelIdx < aimg.getNChannels(); channelIdx++) {
                        for (int frameIdx = 0; frameIdx < aimg.getNFrames(); frameIdx++) {
                            // Factors are rebuilt per frame, one per pixel of a single frame,
                            // starting at neutral 1. The stitched-area array is no longer needed
                            // at this point.
                            corrFactorSens = new double[nX * nY];
                            Arrays.fill(corrFactorSens, 1);
                            // Selects the block of entries for this frame. Because entries were
                            // added row by row, the selected positions follow the frame's own
                            // row-major pixel order.
                            int[] indicesForFrame = ArrayIndexing.getIndices(frameIdx + 1, frameNo, true); // + 1 to get the correct starting at 1 in the database!
                            double[] xAbsForFrame = ArrayIndexing.getSubArray(xAbs, indicesForFrame);
                            double[] yAbsForFrame = ArrayIndexing.getSubArray(yAbs, indicesForFrame);
                            // Evaluates the same polynomial at this frame's absolute positions, so
                            // the frame gets its own part of the fit over the whole stitched area.
                            tdpf = new TwoDPolynomialFunction(xAbsForFrame, yAbsForFrame, 3);
                            double curCorrFactorSens[];
                            for (int nIter = 0; nIter < options.correctionOptions.nCyclesFluctuation; nIter++) {
                                predict = tdpf.retMVF().value(wf.getParametersSensCorr()[nIter]); // predict for points on image
                                // calculate relative correction factors (multiplicative)
                                meanPredict = meanPredictTotal[nIter];
                                curCorrFactorSens = new double[predict.length];
                                for (int i = 0; i < predict.length; i++) {
                                    curCorrFactorSens[i] = 1 / (predict[i] / meanPredict);
                                }
                                ArrayCalc.multArrays(corrFactorSens, curCorrFactorSens, corrFactorSens); // multiply with earlier factors
                            }
                            // Every slice of the frame gets the same factors, since the
                            // sensitivity fit depends only on frame and position.
                            for (int sliceIdx = 0; sliceIdx < aimg.getNSlices(); sliceIdx++) {
                                aimg.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                                float[] pixels = (float[]) aimg.getProcessor().getPixels();
                                ArrayCalc.multArrays(pixels, corrFactorSens, pixels);
                                aimg.getProcessor().setPixels(pixels);
                            }
                        }
                    }
                    break;
                }
                case "None":
                default:
                    break;
            }

            // The adapted image is written beside the input, for example s1.fntd becomes
            // s1.fntd-adapted.tif.
            SaveImage.saveTIFF(aimg, fntdFilePath + "-adapted.tif");
            return null;
        }
    }
}
