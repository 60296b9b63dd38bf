/*
 * Calls Cli.run with the tool's information-only options and checks the returned status and
 * printed text. Help and version must end with status 0. A URL without any action must print usage
 * and end with status 2. The part listings are checked for count, order and layout.
 */
package net.galsazo.pckg.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PackageMainInfoTest {

    @Test
    void helpPrintsUsageAndEndsWithZero() {
        Cli.Result result = Cli.run("-help");
        assertEquals(0, result.status());
        assertTrue(result.out().startsWith("pfxpackage"), result.out());
        assertTrue(result.out().contains(" pfxpackage -export -url http://localhost"));
    }

    @Test
    void noActionPrintsUsageAndEndsWithTwo() {
        // Only a URL is given and no action option such as -export, so the usage text and status 2
        // are expected.
        Cli.Result result = Cli.run("-url", "http://127.0.0.1:9");
        assertEquals(2, result.status());
        assertTrue(result.out().contains("Usage:"));
    }

    @Test
    void versionPrintsTheTitle() {
        Cli.Result result = Cli.run("-version");
        assertEquals(0, result.status());
        assertTrue(result.out().startsWith("pfxpackage "), result.out());
    }

    @Test
    void listPartsPrintsAllPartsInAlphabeticalOrder() {
        Cli.Result result = Cli.run("-listParts");
        // \R splits on any line break sequence, so the check works for both \n and \r\n output.
        // trim first removes whitespace around the whole text.
        List<String> parts = Arrays.asList(result.out().trim().split("\\R"));
        List<String> sorted = new ArrayList<>(parts);
        // sort(null) uses the natural String order, so the listing must already be in
        // case-sensitive lexicographic order for the equality below to hold.
        sorted.sort(null);
        assertEquals(0, result.status());
        assertEquals(82, parts.size());
        assertEquals(sorted, parts);
        assertTrue(parts.contains("CompensationConditionType") && !parts.contains("DataFeed"));
    }

    @Test
    void describePartsPrintsBusinessKeysWithOptionalMarks() {
        Cli.Result result = Cli.run("-describeParts");
        assertEquals(0, result.status());
        // The expected text fixes the layout: the part name, then " business key: " with a
        // trailing space, then each key field on its own line indented by two spaces, with \n line
        // ends.
        assertTrue(result.out().contains("Preference\n business key: \n  preferenceType\n  preferenceName\n"), result.out());
        assertTrue(result.out().contains(" (optional)"));
    }
}
