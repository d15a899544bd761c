package fntd.core.options;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import ij.gui.GenericDialog;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Options of the processing, stored as XML.
 */
public class FNTDoptions implements Serializable {

    /**
     * Corrections of the trackspot intensities, each "None" or "Bartz2014".
     */
    public static class CorrectionOptions implements Serializable {
        public String correctionSpherAbb = "Bartz2014";
        public String correctionFOVuniform = "Bartz2014";
        public String correctionFluctuation = "Bartz2014";
        public int nCyclesFOVuniform = 2;
        public int nCyclesFluctuation = 2;
    }

    public double radiusBackground = 10; // rolling ball, pixels
    public double prominence = 50; // of the local maxima that are trackspots
    public double maxLinkDistance = 3; // pixels between trackspots of consecutive slices in one track
    public int minTrackLength = 3; // trackspots
    public CorrectionOptions correctionOptions = new CorrectionOptions();

    public FNTDoptions() {
    }

    /**
     * Options read from an XML file.
     */
    public FNTDoptions(String filePath) throws IOException {
        // The mapper updates this object, so options missing from the file keep the defaults
        // above.
        new XmlMapper().readerForUpdating(this).readValue(new File(filePath));
    }

    /**
     * Writes the options to an XML file.
     */
    public void saveAsXML(String filePath) throws IOException {
        // Every public field is written, including the nested correction options.
        new XmlMapper().writerWithDefaultPrettyPrinter().writeValue(new File(filePath), this);
    }

    /**
     * Shows every option in a dialog and takes the values; false when cancelled.
     */
    @JsonIgnore
    public boolean getValuesViaDialog() {
        // These strings must match the names FNTDworkflow compares against. Any other choice works
        // like "None".
        String[] corrections = {"None", "Bartz2014"};
        // The dialog gets a hidden owner frame, which is disposed as soon as the dialog closes.
        Frame parent = new Frame();
        GenericDialog gd = new GenericDialog("FNTD options", parent);
        gd.addNumericField("Background_radius", radiusBackground, 1);
        gd.addNumericField("Prominence", prominence, 1);
        gd.addNumericField("Link_distance", maxLinkDistance, 1);
        gd.addNumericField("Min_track_length", minTrackLength, 0);
        gd.addChoice("Spherical_aberration", corrections, correctionOptions.correctionSpherAbb);
        gd.addChoice("FOV_uniformity", corrections, correctionOptions.correctionFOVuniform);
        gd.addNumericField("FOV_cycles", correctionOptions.nCyclesFOVuniform, 0);
        gd.addChoice("Sensitivity_fluctuation", corrections, correctionOptions.correctionFluctuation);
        gd.addNumericField("Sensitivity_cycles", correctionOptions.nCyclesFluctuation, 0);
        gd.showDialog();
        parent.dispose();
        // On cancel no field is changed.
        if (gd.wasCanceled()) {
            return false;
        }
        // getNextNumber and getNextChoice return the fields in the order they were added, so these
        // reads must follow the additions above one for one.
        radiusBackground = gd.getNextNumber();
        prominence = gd.getNextNumber();
        maxLinkDistance = gd.getNextNumber();
        // The cast truncates, so 3.9 becomes 3.
        minTrackLength = (int) gd.getNextNumber();
        correctionOptions.correctionSpherAbb = gd.getNextChoice();
        correctionOptions.correctionFOVuniform = gd.getNextChoice();
        correctionOptions.nCyclesFOVuniform = (int) gd.getNextNumber();
        correctionOptions.correctionFluctuation = gd.getNextChoice();
        correctionOptions.nCyclesFluctuation = (int) gd.getNextNumber();
        return true;
    }
}
