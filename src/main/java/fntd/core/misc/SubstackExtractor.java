package fntd.core.misc;

import fntd.core.tracking.TrackResults;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Extracts tiles of a mosaic, whose tiles are the frames of the image.
 */
public class SubstackExtractor {

    private final ImagePlus imp;

    public SubstackExtractor(ImagePlus imp) {
        this.imp = imp;
    }

    /**
     * New hyperstack of the tiles whose column and row both lie in start..end (one-based), in the same layout.
     */
    public ImagePlus getSubstack(int start, int end) {
        TrackResults.FrameCoordinates fc = new TrackResults.FrameCoordinates(imp.getNFrames(), imp.getWidth(), imp.getHeight());
        ImageStack stack = new ImageStack(imp.getWidth(), imp.getHeight());
        int nFrames = 0;
        // Both loops stop at the mosaic size, so an end past the last row or column takes what
        // there is.
        for (int row = start; row <= Math.min(end, fc.nFramesY); row++) {
            for (int col = start; col <= Math.min(end, fc.nFramesX); col++) {
                nFrames++;
                for (int z = 1; z <= imp.getNSlices(); z++) {
                    for (int c = 1; c <= imp.getNChannels(); c++) {
                        // The tile at row and column is frame (row - 1) * nFramesX + col. In a 2 x
                        // 2 mosaic, row 2, column 1 is frame 3.
                        stack.addSlice(imp.getStack().getProcessor(imp.getStackIndex(c, z, (row - 1) * fc.nFramesX + col)));
                    }
                }
            }
        }
        ImagePlus res = new ImagePlus(imp.getTitle() + " subset", stack);
        // Slices were added channel fastest, then slice, then tile, which is ImageJ's hyperstack
        // order for these dimensions.
        res.setDimensions(imp.getNChannels(), imp.getNSlices(), nFrames);
        res.setOpenAsHyperStack(true);
        return res;
    }
}
