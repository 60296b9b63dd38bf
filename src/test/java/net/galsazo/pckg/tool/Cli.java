package net.galsazo.pckg.tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the tool through PackageMain.main as a user does, and gives back what it printed and the
 * exit status it asked for (null when it returned without asking).
 */
final class Cli {
    record Result(String out, Integer status) {
    }

    private Cli() {
    }

    static synchronized Result run(String... args) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        PrintStream systemOut = System.out;
        Integer[] status = {null};
        PackageMain.OUT = out;
        PackageMain.EXIT_HANDLER = code -> status[0] = code;
        System.setOut(out);
        try {
            PackageMain.main(args);
        } finally {
            System.setOut(systemOut);
            PackageMain.OUT = systemOut;
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        systemOut.print(text);
        return new Result(text, status[0]);
    }
}
