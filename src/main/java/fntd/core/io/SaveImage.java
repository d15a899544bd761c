package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.io.FileSaver;

/**
 * Saving of images, one plane or a hyperstack.
 */
public class SaveImage {

    /**
     * Writes the image as TIFF.
     */
    public static void saveTIFF(ImagePlus imp, String filePath) {
        // A failed write is only reported, and the program goes on.
        if (!new FileSaver(imp).saveAsTiff(filePath)) {
            FNTDoutput.error("Cannot write image " + filePath);
        }
    }
}
