package fntd.core.output;

/**
 * Messages of the program to the console.
 */
public class FNTDoutput {

    /**
     * Prints a message on a line of its own, indented by level.
     */
    public static void message(String text, int level) {
        // Indent is two spaces per level. Level 0 is not indented.
        System.out.println("  ".repeat(level) + text);
    }

    /**
     * Starts a message that finishMessage ends on the same line.
     */
    public static void startMessage(String text) {
        System.out.print(text);
    }

    /**
     * Ends a message begun by startMessage.
     */
    public static void finishMessage(boolean failed) {
        // Ends the line that startMessage began.
        System.out.println(failed ? " failed." : " done.");
    }

    /**
     * Prints an error message to standard error.
     */
    public static void error(String text) {
        System.err.println("Error: " + text);
    }
}
