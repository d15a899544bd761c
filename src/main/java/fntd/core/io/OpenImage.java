package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.ImagePlus;

/**
 * Opening of images with ImageJ.
 */
public class OpenImage {

    /**
     * Opens the image; a path that cannot be opened is reported and ends the program.
     */
    public static ImagePlus open(String filePath) {
        ImagePlus imp = IJ.openImage(filePath);
        if (imp == null) {
            FNTDoutput.error("Cannot open image " + filePath);
            // Exits with status 1, so callers never get null back.
            System.exit(1);
        }
        return imp;
    }
}
