/*
 * Checks that StringPath text survives a round trip with escaped slashes and backslashes, and that
 * rootPath, child and last move along the segments.
 */
package net.galsazo.pckg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringPathTest {

    @Test
    void folderPathWrittenOnExportReadsBackAsTheSamePath() {
        StringPath path = new StringPath(List.of("Top", "a/b", "c\\d"));
        // The slash in a/b gets one backslash, and the backslash in c\d is doubled, giving
        // Top/a\/b/c\\d.
        assertEquals("Top/a\\/b/c\\\\d", path.toString());
        assertEquals(path, StringPath.fromString(path.toString()));
        assertEquals(StringPath.EMPTY, StringPath.fromString(""));
        assertEquals("", StringPath.EMPTY.toString());
    }

    @Test
    void rootPathAndChildWalkTheSegments() {
        StringPath path = StringPath.fromString("A/B/C");
        assertEquals(3, path.size());
        assertEquals(StringPath.fromString("A/B"), path.rootPath(2));
        // Cutting the path to two segments and adding C back must give a path equal to the
        // original.
        assertEquals(path, path.rootPath(2).child("C"));
        assertEquals("C", path.last());
    }
}
