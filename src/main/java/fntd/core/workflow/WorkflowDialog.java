/*
 * A window with Options, Process and Save buttons that drives one FNTDworkflow, showing either its
 * input image or its processed image with the trackspots marked. Each image it shows is recorded,
 * and closing the window closes them all.
 */
package fntd.core.workflow;

import fntd.core.io.FNTDresultsWriter;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import static fntd.core.tracking.TrackspotResults.*;

/**
 * Window of a workflow: edit the options, process, save; the images it shows close with it.
 */
public class WorkflowDialog extends Frame implements ActionListener {

    /**
     * Any mode other than START_SHOW_ORIGINAL_IMAGE shows the results.
     */
    public static final int START_SHOW_ORIGINAL_IMAGE = 0, START_SHOW_RESULTS = 1;

    private final FNTDworkflow wf;
    private final List<ImagePlus> shown = new ArrayList<>();

    public WorkflowDialog(FNTDworkflow wf, int startMode) {
        super("FNTD workflow: " + wf.getSampleID());
        this.wf = wf;
        setLayout(new FlowLayout());
        // An AWT button's action command defaults to its label, which actionPerformed switches on.
        for (String action : new String[] {"Options", "Process", "Save"}) {
            Button b = new Button(action);
            b.addActionListener(this);
            add(b);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shown.forEach(ImagePlus::close);
                dispose();
            }
        });
        pack();
        setVisible(true);
        if (startMode == START_SHOW_ORIGINAL_IMAGE) {
            show(wf.image);
        }
        else {
            showResults();
        }
    }

    private void show(ImagePlus imp) {
        shown.add(imp);
        imp.show();
    }

    /**
     * Shows the processed image with each trackspot marked at its channel, slice and frame.
     */
    void showResults() {
        // Marks go on a duplicate, so the workflow's processed image gets no overlay; they come
        // from the filtered table, not the raw one.
        ImagePlus imp = wf.getProcessedImage().duplicate();
        imp.setTitle(wf.getSampleID() + " trackspots");
        Overlay overlay = new Overlay();
        for (double[] r : wf.getTrackspotResults().rows) {
            // A 6-pixel circle centred on the trackspot; setPosition shows it only on its own
            // channel, slice and frame.
            Roi mark = new OvalRoi(get(r, X) - 3, get(r, Y) - 3, 6, 6);
            mark.setPosition((int) get(r, CHANNEL), (int) get(r, SLICE), (int) get(r, FRAME));
            overlay.add(mark);
        }
        overlay.setStrokeColor(Color.RED);
        imp.setOverlay(overlay);
        show(imp);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "Options":
                // Cancelling leaves the options as they were, since the dialog sets fields only
                // when confirmed.
                wf.getOptions().getValuesViaDialog();
                break;
            case "Process":
                // Runs on a new thread; showResults follows only once processing has ended.
                wf.runAction(() -> {
                    wf.process();
                    showResults();
                    return null;
                }, false);
                break;
            case "Save":
                // Named after the sample ID, so an ID that is a path decides the folder; with
                // nothing processed only the options are written.
                new FNTDresultsWriter(wf, wf.getSampleID() + ".fntd").execute();
                break;
        }
    }
}
