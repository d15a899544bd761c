package fntd;

/**
 * Name and version of the program.
 */
public class About {

    /**
     * Printed after the program name by printVersionStatement.
     */
    public static final String VERSION = "1.0";

    /**
     * Prints the program's name and version.
     */
    public static void printVersionStatement() {
        System.out.println("FNTD - ion tracks in fluorescent nuclear track detector images, version " + VERSION);
    }
}
