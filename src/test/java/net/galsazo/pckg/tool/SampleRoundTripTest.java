/*
 * Imports the sample tree into a StandIn server, exports it back to a temporary folder, and
 * compares the two trees file by file. It then imports the sample once more to check that a second
 * import also succeeds. The whole run happens twice: against release 16.1 with OLD_PART excluded,
 * and against 13.0 with only OLD_PART included. Each pass compares only the files of its own
 * parts.
 */
package net.galsazo.pckg.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * Every part survives an import and an export: the sample holds items of all parts, and what the
 * export writes after importing it is the sample again.
 */
class SampleRoundTripTest {
    static final Path SAMPLE = Path.of("src/test/resources/sample");
    static final String OLD_PART = "PriceListLivePriceGridType";

    @TempDir
    Path tmp;

    @Test
    void sampleComesBackUnchangedAndImportsAgainWithoutFailure() throws IOException {
        roundTrip("16.1", "-exclude", OLD_PART);
        // This part is refused on 14.0 and newer servers, so it goes through an older one.
        roundTrip("13.0", "-include", OLD_PART);
    }

    void roundTrip(String release, String... parts) throws IOException {
        // start(0) lets the system pick a free port, which port() reads back for the URL. The
        // finally block stops the server even when an assertion fails.
        StandIn server = StandIn.start(0).release(release);
        try {
            String url = "http://127.0.0.1:" + server.port();
            Path out = tmp.resolve(release);
            Cli.Result imported = Cli.run(args(url, "-import", "-from", SAMPLE.toString(), parts));
            assertTrue(imported.out().contains("Import SUCCESS"), imported.out());
            Cli.Result exported = Cli.run(args(url, "-export", "-to", out.toString(), parts));
            assertTrue(exported.out().contains("Export SUCCESS"), exported.out());
            // With -include, the comparison is narrowed to OLD_PART's folder. With -exclude, it
            // covers the whole tree minus OLD_PART's files, because the 16.1 pass neither imports
            // nor exports that part.
            assertEquals(List.of(), differences(SAMPLE, out, parts[0].equals("-include") ? OLD_PART : null));

            // Importing the same sample over items that now already exist must still report
            // SUCCESS and no FAILURE anywhere in the output.
            Cli.Result again = Cli.run(args(url, "-import", "-from", SAMPLE.toString(), parts));
            assertTrue(again.out().contains("Import SUCCESS") && !again.out().contains("FAILURE"), again.out());
        } finally {
            server.stop();
        }
    }

    static String[] args(String url, String action, String path, String dir, String... parts) {
        List<String> args = new ArrayList<>(List.of(action, "-url", url, "-partition", "p", "-user", "u", "-password", "x",
                "-platformToken", "T", "-platformBaseUrl", url, "-withData", "-experimental", path, dir));
        args.addAll(Arrays.asList(parts));
        return args.toArray(String[]::new);
    }

    /** The files that stand on one side only or differ, within the given part (all when null). */
    static List<String> differences(Path expected, Path actual, String part) throws IOException {
        // The TreeSet joins the relative names of both trees in sorted order. A file present on
        // only one side still appears exactly once, and the order of the result is stable.
        TreeSet<String> names = new TreeSet<>(files(part == null ? expected : expected.resolve(part), expected));
        names.addAll(files(part == null ? actual : actual.resolve(part), actual));
        if (part == null) {
            // In the whole-tree comparison, OLD_PART's files are dropped, because that part is
            // left out of the 16.1 pass.
            names.removeIf(name -> name.startsWith(OLD_PART + "/"));
        }
        List<String> differences = new ArrayList<>();
        for (String name : names) {
            Path left = expected.resolve(name);
            Path right = actual.resolve(name);
            // Files.mismatch returns -1 for identical contents and otherwise the position of the
            // first differing byte, so any value of 0 or more marks a difference.
            if (!Files.exists(left) || !Files.exists(right) || Files.mismatch(left, right) >= 0) {
                differences.add(name);
            }
        }
        return differences;
    }

    static List<String> files(Path dir, Path root) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Names are made relative to the root, not to the walked folder, so the same name
            // resolves in both trees. Backslashes become slashes so the OLD_PART + "/" prefix test
            // also works on Windows paths. If dir does not exist, Files.walk throws
            // NoSuchFileException, which fails the test instead of listing a difference.
            return files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/')).toList();
        }
    }
}
