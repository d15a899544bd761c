/*
 * Saves a workflow's sample ID, status bits and, for each bit set, its options and its results as
 * a GZIP-compressed Java object stream. The fields go out in the order the loading constructor of
 * FNTDworkflow reads them, so the two must change together.
 */
package fntd.core.io;

import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;

import ij.io.FileSaver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingWorker;

/**
 * Writes what a workflow holds to a binary .fntd file, which FNTDworkflow reads back.
 */
public class FNTDresultsWriter extends SwingWorker<Void, Void> {

    private final FNTDworkflow wf;
    private final String filePath;

    public FNTDresultsWriter(FNTDworkflow wf, String filePath) {
        this.wf = wf;
        this.filePath = filePath;
    }

    /**
     * Writes sample ID, status, options, processed image, the three tables and both parameter sets.
     */
    @Override
    public Void doInBackground() throws IOException {
        // Status is read once, so the header and the sections written after it agree even if
        // processing changes it meanwhile.
        int status = wf.getStatus();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(filePath)))) {
            out.writeUTF(wf.getSampleID());
            out.writeInt(status);
            if ((status & FNTDworkflow.OPTIONS) > 0) {
                out.writeObject(wf.getOptions());
            }
            if ((status & FNTDworkflow.RESULTS) > 0) {
                out.writeObject(new FileSaver(wf.getProcessedImage()).serialize());
                out.writeObject(wf.getTrackspotResultsRaw());
                out.writeObject(wf.getTrackspotResults());
                out.writeObject(wf.getTrackResults());
                out.writeObject(wf.getParametersFOVcorr());
                out.writeObject(wf.getParametersSensCorr());
            }
        }
        // Printed only after the try block has closed the stream, so the file is complete by then.
        FNTDoutput.message("Results stored as: " + filePath, 0);
        return null;
    }
}
