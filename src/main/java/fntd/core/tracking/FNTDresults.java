package fntd.core.tracking;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Table of results, a row each, written to and read from CSV files with a header line.
 */
public abstract class FNTDresults implements Serializable {

    public final List<double[]> rows = new ArrayList<>();
    private final String[] header;

    protected FNTDresults(String[] header) {
        this.header = header;
    }

    /**
     * Adds the rows of a CSV file written by saveToCSV.
     */
    protected void readCSV(String filePath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(filePath));
        // The first line is the header and is skipped. A file with no lines at all makes subList
        // throw.
        for (String line : lines.subList(1, lines.size())) {
            // Every field must parse as a number. Values go into the row in file order, whatever
            // the header says.
            rows.add(Stream.of(line.split(",")).mapToDouble(Double::parseDouble).toArray());
        }
    }

    /**
     * Writes the table as CSV file with a header line.
     */
    public void saveToCSV(String filePath) throws IOException {
        try (PrintWriter pw = new PrintWriter(filePath)) {
            pw.println(String.join(",", header));
            for (double[] row : rows) {
                // Double.toString writes each value so that parseDouble reads back the same
                // double.
                pw.println(Arrays.stream(row).mapToObj(Double::toString).collect(Collectors.joining(",")));
            }
        }
    }
}
