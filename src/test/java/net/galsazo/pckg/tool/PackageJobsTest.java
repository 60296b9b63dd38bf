/*
 * Runs the command-line tool end to end through Cli.run against a local HTTP server that starts
 * fresh for each test on a free port. Afterwards it checks the server's rows and platform items
 * and the files the tool wrote. Tests seed the server by importing a package or by posting rows
 * with add, then export or delete. run adds the shared connection options, and assertSameFiles
 * compares an export with its source package file by file.
 */
package net.galsazo.pckg.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * Runs export, import and both delete modes through PackageMain.main against the stand-in server.
 */
class PackageJobsTest {
    /**
     * Input package for the import, export and delete tests. The export test expects its files to
     * come back with the same content.
     */
    static final Path BASIC = Path.of("src/test/resources/packages/basic");
    /**
     * Package holding the event orchestration parts, which are sent through the platform options.
     */
    static final Path PLATFORM = Path.of("src/test/resources/packages/platform");

    /**
     * Started before each test and stopped after it, so no rows carry over from one test to the
     * next.
     */
    StandIn server;

    @TempDir
    Path tmp;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the server pick a free port, which url() reads back.
        server = StandIn.start(0);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String url() {
        // A base URL with no path. The tool adds the partition path itself, as the recording test
        // checks through .info.
        return "http://127.0.0.1:" + server.port();
    }

    Cli.Result run(String action, String... options) {
        // Puts the action and the connection options every call needs (partition p, user u) first,
        // so each test only passes the options that differ.
        List<String> args = new ArrayList<>(List.of(action, "-url", url(), "-partition", "p", "-user", "u", "-password", "x"));
        args.addAll(List.of(options));
        return Cli.run(args.toArray(String[]::new));
    }

    List<String> values(String typeCode, String field) {
        // Sorting makes the assertions independent of the order the server returns rows in.
        return server.rows(typeCode).stream().map(row -> row.path(field).asText()).sorted().toList();
    }

    @Test
    void importPutsTheItemsOnTheServerAndResolvesTheParentLogicCreatedInTheSameRun() {
        Cli.Result result = run("-import", "-from", BASIC.toString(), "-withData");
        assertTrue(result.out().contains("Import SUCCESS"), result.out());
        assertEquals(List.of("Base", "Derived"), values("F", "uniqueName"));
        ObjectNode base = server.rows("F").get(0);
        ObjectNode derived = server.rows("F").get(1);
        // The parent link is checked by id, not by name: Derived must point at the id that Base
        // has on this server.
        assertEquals(base.path("id").asLong(), derived.path("parentFormulaId").asLong());
        // findValuesAsText collects elementName at any depth under elements, so both of Base's
        // elements are found wherever they are nested.
        assertEquals(List.of("Cost", "Price"), base.path("elements").findValuesAsText("elementName").stream().sorted().toList());
        assertEquals(List.of("PP1", "PP2"), values("LT", "uniqueName"));
        assertEquals(List.of("Color", "Size"), values("PAM", "label"));
        assertEquals(List.of("Dash1", "Dash2"), values("DB", "uniqueName"));
        assertEquals(List.of("Europe", "Sales"), values("DBTREE", "label"));
        assertEquals(List.of("a/b:c"), values("PREF", "preferenceType"));
    }

    @Test
    void exportWithoutPlatformTokenWritesTheItemsBackToADirectoryAndAZip() throws IOException {
        run("-import", "-from", BASIC.toString(), "-withData");
        Cli.Result result = run("-export", "-to", tmp.resolve("out").toString(), "-withData", "-exclude", "PriceListLivePriceGridType");
        assertTrue(result.out().contains("<< Preference\n") && result.out().contains("Export SUCCESS"), result.out());
        // Every file of BASIC must come back with identical content. Excluding
        // PriceListLivePriceGridType from the export is part of what makes this hold.
        assertSameFiles(BASIC, tmp.resolve("out"));

        Path zip = tmp.resolve("out.zip");
        // The same export aimed at out.zip must produce an archive whose root holds the same
        // files.
        run("-export", "-to", zip.toString(), "-withData", "-exclude", "PriceListLivePriceGridType");
        try (FileSystem zipFs = FileSystems.newFileSystem(zip)) {
            assertSameFiles(BASIC, zipFs.getPath("/"));
        }
    }

    @Test
    void deleteFromPackageRemovesItsItems() {
        run("-import", "-from", BASIC.toString(), "-withData");
        Cli.Result result = run("-delete", "-from", BASIC.toString(), "-y");
        assertTrue(result.out().contains("SUCCESS"), result.out());
        // Each listed code is a type the import above filled. The code is passed as the message,
        // so a failure names the type that still has rows.
        for (String typeCode : List.of("F", "LT", "PAM", "DB", "PREF")) {
            assertEquals(List.of(), server.rows(typeCode), typeCode);
        }
    }

    @Test
    void deleteTypeRemovesOnlyTheNamedItem() {
        run("-import", "-from", BASIC.toString(), "-withData");
        // -uniqueName=Dash1 is a single argument, with the key and value joined by '='.
        Cli.Result result = run("-delete", "-type", "Dashboard", "-uniqueName=Dash1", "-y");
        assertTrue(result.out().contains("SUCCESS"), result.out());
        assertEquals(List.of("Dash2"), values("DB", "uniqueName"));
        // Dash2 and both formulas remain, so the delete reached only the named dashboard.
        assertEquals(List.of("Base", "Derived"), values("F", "uniqueName"));
    }

    @Test
    void eventOrchestrationPartsGoThroughThePlatformApiWhateverTheUrlPath() throws IOException {
        // The same platform options are used for both import and export, with platformBaseUrl set
        // to the server's root.
        String[] platform = {"-platformToken", "T", "-platformBaseUrl", url(),
                "-include", "EventOrchestration", "EventOrchestrationScheduler", "EventOrchestrationMassListener"};
        // Stream.concat joins -from with the platform options into the varargs that run appends
        // after the connection options.
        Cli.Result imported = run("-import", Stream.concat(Stream.of("-from", PLATFORM.toString()), Stream.of(platform)).toArray(String[]::new));
        assertTrue(imported.out().contains("Import SUCCESS"), imported.out());
        assertEquals("flow1", server.platformItems("simple-workflows").get(0).path("name").asText());
        assertEquals("nightly", server.platformItems("schedulers").get(0).path("name").asText());
        assertEquals("listener1", server.platformItems("event-listeners").get(0).path("name").asText());

        // The same partition given with the server's path must reach the same platform items.
        List<String> args = new ArrayList<>(List.of("-export", "-url", url() + "/galsazo/", "-partition", "p", "-user", "u", "-password", "x",
                "-to", tmp.resolve("out").toString()));
        args.addAll(List.of(platform));
        // Cli.run is called directly here because run would supply the plain URL, while this -url
        // has an extra path and a trailing slash.
        Cli.run(args.toArray(String[]::new));
        assertSameFiles(PLATFORM, tmp.resolve("out"));
    }

    @Test
    void groupWithAnEmptyUniqueNameIsSkippedWithAWarning() throws Exception {
        // Rows are posted straight to the server, so the export meets a group whose uniqueName is
        // empty.
        add("UG", "{\"uniqueName\":\"\",\"label\":\"nameless\"}");
        add("UG", "{\"uniqueName\":\"G1\",\"label\":\"Group one\"}");
        Cli.Result result = run("-export", "-to", tmp.resolve("out").toString(), "-include", "Group");
        assertTrue(result.out().contains("Empty group's uniqueName detected") && result.out().contains("Export SUCCESS with WARNINGS"), result.out());
        List<String> lines = Files.readAllLines(tmp.resolve("out/Security/userGroups.csv"));
        // Only a header line and the G1 line are written, so the nameless group left no row.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("G1,"), lines.toString());
    }

    @Test
    void httpRecordToWritesEachCallOfTheExport() throws Exception {
        add("DB", "{\"uniqueName\":\"Dash1\"}");
        Path rec = tmp.resolve("rec");
        Cli.Result result = run("-export", "-to", tmp.resolve("out").toString(), "-include", "Dashboard", "-httpRecordTo", rec.toString());
        assertTrue(result.out().contains("Export SUCCESS"), result.out());
        // The recording's .info must hold the base URL with the partition path that the tool built
        // from url().
        assertTrue(Files.readString(rec.resolve(".info")).contains(url() + "/galsazo/p/"));
        // The recorded call's folder is the request path with its slash encoded as %2F, followed
        // by the HTTP method. Inside it, the files of the first call start with 1.
        Path fetch = rec.resolve("fetch%2FDB/POST");
        assertTrue(Files.exists(fetch.resolve("1-request")) && Files.exists(fetch.resolve("1-requestInfo")));
        assertTrue(Files.readString(fetch.resolve("1-response")).contains("Dash1"));
    }

    @Test
    void twoFactorSecretTokenSendsTheCodeOfTheCurrentTimeStep() throws Exception {
        String secret = TimeBasedOneTimePasswordUtil.generateBase32Secret();
        List<String> sent = new CopyOnWriteArrayList<>();
        // The interceptor records the GalsaZo-TFA header of every request. String.valueOf turns a
        // missing header into "null", which can match neither code.
        PackageMain.HTTP_CLIENT_CUSTOMIZER = builder -> builder.addNetworkInterceptor(chain -> {
            sent.add(String.valueOf(chain.request().header("GalsaZo-TFA")));
            return chain.proceed(chain.request());
        });
        try {
            // Codes are taken before and after the run, so a run that crosses a time-step boundary
            // still passes as long as every sent code is one of the two.
            String before = TimeBasedOneTimePasswordUtil.generateCurrentNumberString(secret);
            Cli.Result result = run("-export", "-to", tmp.resolve("out").toString(), "-include", "Dashboard", "-twoFactorSecretToken", secret);
            String after = TimeBasedOneTimePasswordUtil.generateCurrentNumberString(secret);
            assertTrue(result.out().contains("Export SUCCESS"), result.out());
            assertTrue(!sent.isEmpty() && List.of(before, after).containsAll(sent), sent + " vs " + before + "/" + after);
        } finally {
            // HTTP_CLIENT_CUSTOMIZER is static, so it is reset in finally; otherwise the
            // interceptor would stay in place for later tests.
            PackageMain.HTTP_CLIENT_CUSTOMIZER = null;
        }
    }

    @Test
    void usersCsvGroupsOverrideTheGroupsOfTheUserFile() throws IOException {
        Path pkg = tmp.resolve("pkg");
        Files.createDirectories(pkg.resolve("Security/User"));
        Files.writeString(pkg.resolve("Security/userGroups.csv"), "uniqueName,label\nNew,n\nOld,o\n");
        Files.writeString(pkg.resolve("Security/User/ann.json"), "{\"loginName\":\"ann\",\"groups\":[\"Old\"]}");
        // The user file gives ann the group Old, but users.csv gives New. Both groups are listed
        // in userGroups.csv, so either one could be applied.
        Files.writeString(pkg.resolve("Security/users.csv"), "loginName,groups\nann,New\n");
        run("-import", "-from", pkg.toString(), "-withData");
        // The stored groups must be exactly ["New"], so users.csv replaces the file's list rather
        // than adding to it.
        assertEquals("[\"New\"]", server.rows("U").get(0).path("groups").toString());
    }

    @Test
    void childCustomFormOfAPackageIsDeleted() throws IOException {
        Path sample = SampleRoundTripTest.SAMPLE;
        run("-import", "-from", sample.toString(), "-include", "CustomFormType", "CustomForm");
        Path pkg = tmp.resolve("pkg/CustomForm");
        Files.createDirectories(pkg);
        // The package to delete holds only the child form file copied from the sample.
        Files.copy(sample.resolve("CustomForm/G2ChildForm+CFO+G2Form.json"), pkg.resolve("G2ChildForm+CFO+G2Form.json"));
        run("-delete", "-from", pkg.getParent().toString(), "-y");
        // Only G2Form is left, so the child form was removed and the other form kept.
        assertEquals(List.of("G2Form"), values("CFO", "uniqueName"));
    }

    @Test
    void publishingTemplateNamedWithAnAmpersandTravelsWithItsDocument() throws IOException {
        Path root = tmp.resolve("pkg");
        // The template folder name contains a space and an ampersand.
        Path pkg = root.resolve("PublishingTemplate/Q+Terms & Prices");
        Files.createDirectories(pkg);
        Path sample = SampleRoundTripTest.SAMPLE.resolve("PublishingTemplate/Q+G2QuoteTemplate");
        Files.copy(sample.resolve("G2QuoteTemplate.docx"), pkg.resolve("G2QuoteTemplate.docx"));
        // Every G2QuoteTemplate in the template JSON is replaced by the new name, while the
        // document file keeps its name.
        Files.writeString(pkg.resolve("template.json"), Files.readString(sample.resolve("template.json")).replace("G2QuoteTemplate", "Terms & Prices"));
        // A template that is new to the server gets its document even when updates are off.
        run("-import", "-from", root.toString(), "-noUpdate");
        run("-export", "-to", tmp.resolve("out").toString(), "-include", "PublishingTemplate");
        // The export must write the template back under the same folder name, ampersand included,
        // with no differences from the package.
        assertEquals(List.of(), SampleRoundTripTest.differences(pkg, tmp.resolve("out/PublishingTemplate/Q+Terms & Prices"), null));

        run("-delete", "-from", root.toString(), "-y");
        run("-export", "-to", tmp.resolve("after").toString(), "-include", "PublishingTemplate");
        // After the delete, exporting PublishingTemplate writes no such directory at all.
        assertTrue(Files.notExists(tmp.resolve("after/PublishingTemplate")));
    }

    void add(String typeCode, String data) throws Exception {
        // Posts one row to the server's add endpoint for partition p with the JSON wrapped under
        // data, without going through the tool.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url() + "/galsazo/p/add/" + typeCode))
                .POST(HttpRequest.BodyPublishers.ofString("{\"data\":" + data + "}")).build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Every file of the package stands in the export with the same content. */
    static void assertSameFiles(Path expected, Path actual) throws IOException {
        // Only the expected tree is walked, so files that exist only in the export are not
        // reported. A file missing from the export fails with the IOException thrown by
        // readString.
        try (Stream<Path> files = Files.walk(expected)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String relative = expected.relativize(file).toString();
                // The relative path doubles as the assertion message, so a failure names the file
                // that differs.
                assertEquals(Files.readString(file), Files.readString(actual.resolve(relative)), relative);
            }
        }
    }
}
