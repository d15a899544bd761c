/*
 * Runs the Standalone commands end to end on a generated 40 x 40 mosaic and checks the files and
 * windows they produce. processSample writes the image and default options once and processes them
 * into sample S, whose files the unpack, adaptImage and view tests reuse; other tests write under
 * their own names in the shared temporary folder. Window tests find dialogs and images by polling,
 * and close windows through closing events so their listeners run.
 */
package fntd.interfaces;

import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.workflow.WorkflowDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.process.FloatProcessor;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The commands as a user runs them, on a mosaic of 2 x 2 tiles of 4 slices, each tile with three
 * tracks through all slices and, in the first, one lone spot; deeper slices and later tiles brighter.
 */
public class StandaloneTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static String image, options, sample;

    private static String path(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(Paths.get(path(name)));
    }

    /**
     * Polls every 100 ms, up to 200 times, about 20 seconds, and returns null if nothing turned
     * up.
     */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 200 && found.get() == null; i++) {
            Thread.sleep(100);
        }
        return found.get();
    }

    private static WorkflowDialog workflowDialog() throws InterruptedException {
        return await(() -> (WorkflowDialog) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof WorkflowDialog && f.isShowing()).findAny().orElse(null));
    }

    /**
     * A closing event rather than dispose, so WorkflowDialog closes its images and a GenericDialog
     * counts as cancelled.
     */
    private static void close(Window w) {
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    }

    @BeforeClass
    public static void processSample() {
        ImageStack stack = new ImageStack(40, 40);
        for (int t = 1; t <= 4; t++) {
            for (int z = 1; z <= 4; z++) {
                // Spot 1 moves in x and spot 3 in y by one pixel a slice, spot 2 stays at 28, 12;
                // the fourth sits at 30, 30 only in frame 1, slice 2, and otherwise far off the
                // image.
                double[][] spots = {{10 + z, 10}, {28, 12}, {15, 24 + z}, {30, t == 1 && z == 2 ? 30 : -99}};
                FloatProcessor ip = new FloatProcessor(40, 40);
                for (int i = 0; i < 1600; i++) {
                    double v = 20;
                    for (double[] s : spots) {
                        // Gaussian spots on a background of 20, peak 200 scaled by slice and
                        // frame, e.g. 198 in slice 1 of frame 1 and 168 in slice 4 of frame 4.
                        v += 200 * (1 - 0.1 * z) * (1 + 0.1 * t) * Math.exp(-(Math.pow(i % 40 - s[0], 2) + Math.pow(i / 40 - s[1], 2)) / 4);
                    }
                    ip.setf(i, (float) v);
                }
                stack.addSlice(ip.convertToShort(false));
            }
        }
        ImagePlus imp = new ImagePlus("mosaic", stack);
        // One channel, 4 slices, 4 frames, which FrameCoordinates lays out 2 x 2.
        imp.setDimensions(1, 4, 4);
        image = path("image.tif");
        SaveImage.saveTIFF(imp, image);
        options = path("options.xml");
        sample = path("S");
        Standalone.main(new String[] {"defaultOptions", "-o", options});
        // The tests below read the S.fntd this leaves behind.
        Standalone.main(new String[] {"process", "-s", sample, "-i", image, "-o", options});
    }

    @Test
    public void helpListsCommands() {
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // Standard error goes to the same buffer, so the checks see output of either stream.
        System.setErr(System.out);
        Standalone.main(new String[0]);
        Standalone.main(new String[] {"--help"});
        System.setOut(stdout);
        System.setErr(stderr);
        assertTrue(out.toString().startsWith("No command given"));
        assertTrue(out.toString().contains("adaptImage"));
    }

    @Test
    public void defaultOptionsAreRead() throws Exception {
        FNTDoptions o = new FNTDoptions(options);
        assertEquals(50, o.prominence, 0);
        assertEquals("Bartz2014", o.correctionOptions.correctionFluctuation);
    }

    @Test
    public void processFindsTheDrawnTracksWithoutCorrections() throws Exception {
        FNTDoptions o = new FNTDoptions(options);
        o.correctionOptions.correctionSpherAbb = o.correctionOptions.correctionFOVuniform = o.correctionOptions.correctionFluctuation = "None";
        o.saveAsXML(path("none.xml"));
        Standalone.main(new String[] {"process", "-u", "-s", path("N"), "-i", image, "-o", path("none.xml")});
        assertFalse(new File(path("N.fntd")).exists());
        // Header plus 49 raw trackspots: three tracks of 4 in each of 4 tiles, and the lone spot.
        assertEquals(50, Files.readAllLines(Paths.get(path("N_TrackspotsRaw.csv"))).size());
        TrackResults tracks = new TrackResults(path("N_Tracks.csv"));
        // The lone spot got track ID 4 and is dropped as shorter than 3, leaving 12 tracks; row 3
        // is thus ID 5, spot 3 in tile 2, whose mean x 15.5 plus one tile width gives 55.5.
        assertEquals(12, tracks.rows.size());
        // ID, channel, frame, slices 1 to 4, 4 trackspots, mean x and y, absolute x and y (second tile)
        assertArrayEquals(new double[] {5, 1, 2, 1, 4, 4, 15.5, 27, 55.5, 27}, Arrays.copyOf(tracks.rows.get(3), 10), 1e-9);
        // Row 11 is spot 1 in tile 4: mean x (11.5 + 14.5) / 2 = 13 and y 10.5, each plus 40, the
        // tile being in column 2, row 2.
        assertArrayEquals(new double[] {13, 10.5, 53, 50.5}, Arrays.copyOfRange(tracks.rows.get(11), 6, 10), 1e-9);
        // With every correction off, the corrected intensity equals the measured one in all 48
        // rows.
        for (String line : Files.readAllLines(Paths.get(path("N_Trackspots.csv"))).subList(1, 49)) {
            String[] v = line.split(",");
            assertEquals(v[7], v[8]);
        }
    }

    @Test
    public void unpackWritesWhatProcessWritesUnpacked() throws Exception {
        Standalone.main(new String[] {"process", "-U", "-s", path("U"), "-i", image, "-o", options});
        // Unpacking S.fntd must give byte for byte what -U wrote directly, and the options file
        // used.
        Standalone.main(new String[] {"unpack", "-f", sample + ".fntd", "-i"});
        for (String suffix : new String[] {"_TrackspotsRaw.csv", "_Trackspots.csv", "_Tracks.csv", "_processedImage.tif"}) {
            assertArrayEquals(read("U" + suffix), read("S" + suffix));
        }
        assertArrayEquals(read("options.xml"), read("S.xml"));
        assertEquals(13, Files.readAllLines(Paths.get(path("S_Tracks.csv"))).size());
    }

    @Test
    public void adaptImageEvensOutTheSlicesAndTiles() throws Exception {
        // Output names append to the .fntd path, so the files land in the temporary folder.
        Standalone.main(new String[] {"adaptImage", "-f", sample + ".fntd"});
        for (String map : new String[] {"FOVcorrFactors1", "FOVcorrFactors2", "FOVcorrFactorsTotal", "SensCorrFactors1", "SensCorrFactors2"}) {
            assertTrue(new File(sample + ".fntd-" + map + ".tif").exists());
        }
        // The sensitivity map spans the mosaic, two tiles of 40 pixels across.
        assertEquals(80, IJ.openImage(sample + ".fntd-SensCorrFactorsTotal.tif").getWidth());
        ImagePlus adapted = IJ.openImage(sample + ".fntd-adapted.tif");
        // Pixel 28, 12 is the fixed spot 2, so its values compare slices and tiles directly.
        double first = adapted.getStack().getProcessor(1).getPixelValue(28, 12);
        for (int t = 1; t <= 4; t++) {
            double top = adapted.getStack().getProcessor(adapted.getStackIndex(1, 1, t)).getPixelValue(28, 12);
            double bottom = adapted.getStack().getProcessor(adapted.getStackIndex(1, 4, t)).getPixelValue(28, 12);
            assertEquals(1, bottom / top, 0.01);
            assertEquals(1, top / first, 0.02);
        }
    }

    @Test
    public void subsetTakesTheTilesInRange() {
        // Range 2 to 2 keeps only the tile in column 2, row 2, frame (2 - 1) * 2 + 2 = 4.
        Standalone.main(new String[] {"subset", "-i", image, "2", "2"});
        ImagePlus subset = IJ.openImage(path("image_subsetImage.tif"));
        ImagePlus imp = IJ.openImage(image);
        assertEquals(1, subset.getNFrames());
        assertEquals(4, subset.getNSlices());
        assertArrayEquals((short[]) imp.getStack().getPixels(imp.getStackIndex(1, 3, 4)), (short[]) subset.getStack().getPixels(3));
    }

    @Test
    public void frameCoordinatesSplitTheMosaicNearlySquare() {
        // sqrt(6) = 2.45 gives 2 rows, which divides 6, so 3 tiles a row; frame 5 lies in column
        // (5 - 1) % 3 = 1 and row (5 - 1) / 3 = 1, adding 10 and 20.
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(6, 10, 20);
        assertEquals(3, fc.nFramesX);
        assertEquals(2, fc.nFramesY);
        fc.getAbsCoordinates(new double[] {1.5}, new double[] {2.5}, new int[] {5});
        assertEquals(11.5, fc.absX[0], 0);
        assertEquals(22.5, fc.absY[0], 0);
        // 7 is prime, so the row count falls from 2 to 1.
        assertEquals(1, new TrackResults.FrameCoordinates(7, 10, 10).nFramesY);
    }

    @Test
    public void editOptionsStoresOnlyWhatIsConfirmed() throws Exception {
        Files.copy(Paths.get(options), Paths.get(path("edit.xml")));
        // Closes the options dialog as soon as it shows, which counts as cancel.
        new Thread(() -> {
            try {
                close(await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof GenericDialog && w.isShowing()).findAny().orElse(null)));
            }
            catch (InterruptedException e) {
            }
        }).start();
        Standalone.main(new String[] {"editOptions", "-o", path("edit.xml")});
        assertArrayEquals(read("options.xml"), read("edit.xml"));
        // ImageJ fills the dialog from macro options, as when confirmed, on threads named so
        Thread confirmed = new Thread(() -> Standalone.main(new String[] {"editOptions", "-o", path("edit.xml")}), "Run$_editOptions");
        Macro.setOptions(confirmed, "prominence=80 fov_uniformity=None");
        confirmed.start();
        confirmed.join();
        FNTDoptions o = new FNTDoptions(path("edit.xml"));
        assertEquals(80, o.prominence, 0);
        assertEquals("None", o.correctionOptions.correctionFOVuniform);
        // Fields not named in the macro options keep the values the file had.
        assertEquals(10, o.radiusBackground, 0);
    }

    @Test
    public void viewMarksTheTrackspots() throws Exception {
        Standalone.main(new String[] {"view"});
        assertNull(WindowManager.getIDList());
        // Writes the unpacked files of S beside S.fntd, for the second way of viewing.
        Standalone.main(new String[] {"unpack", "-f", sample + ".fntd"});
        String[][] views = {{"view", "-f", sample + ".fntd"}, {"view", "-s", sample, "-i", image, "-o", options, "-r", sample}};
        for (String[] view : views) {
            Standalone.main(view);
            WorkflowDialog wd = workflowDialog();
            ImagePlus marked = await(() -> WindowManager.getImage(sample + " trackspots"));
            assertEquals(48, marked.getOverlay().size());
            // The last mark belongs to frame 4, the last frame processed.
            assertEquals(4, marked.getOverlay().get(47).getTPosition());
            close(wd);
            // Closing the window must have closed every image it opened.
            assertNull(WindowManager.getIDList());
        }
    }

    @Test
    public void interactiveProcessShowsAndSaves() throws Exception {
        // -x opens the window on the input image instead of processing at once.
        Standalone.main(new String[] {"process", "-x", "-s", path("X"), "-i", image, "-o", options});
        WorkflowDialog wd = workflowDialog();
        assertNotNull(WindowManager.getImage("image.tif"));
        wd.actionPerformed(new ActionEvent(wd, 0, "Process"));
        assertEquals(48, await(() -> WindowManager.getImage(path("X") + " trackspots")).getOverlay().size());
        wd.actionPerformed(new ActionEvent(wd, 0, "Save"));
        // exists() turns true as soon as the writer opens the file, so the pause below gives it
        // time to finish before unpack reads it.
        assertNotNull(await(() -> new File(path("X.fntd")).exists() ? true : null));
        close(wd);
        Thread.sleep(500);
        Standalone.main(new String[] {"unpack", "-f", path("X.fntd")});
        assertEquals(13, Files.readAllLines(Paths.get(path("X_Tracks.csv"))).size());
    }
}
