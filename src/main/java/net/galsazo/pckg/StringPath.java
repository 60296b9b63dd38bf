/*
 * Holds an ordered, unchangeable list of segments and converts it to and from text. The text joins
 * segments with '/' and puts a backslash before each '/' or '\' inside a segment. fromString
 * undoes toString by treating a backslash as "take the next character as is" and an unescaped '/'
 * as a segment break. rootPath, child and last let callers move up and down the segment list.
 */
package net.galsazo.pckg;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable path of segments, such as a folder path. Its text form joins the segments with '/',
 * escaping '/' and '\' inside a segment with '\', so that {@link #fromString(String)} reads back the
 * same path.
 */
public final class StringPath {
    /**
     * The path with no segments. fromString returns this instance for null or empty text, and it
     * prints as the empty string.
     */
    public static final StringPath EMPTY = new StringPath(List.of());

    private final List<String> segments;

    public StringPath(List<String> segments) {
        // List.copyOf means later changes to the caller's list do not reach this path, and it
        // throws on a null list or a null segment.
        this.segments = List.copyOf(segments);
    }

    /**
     * Works left to right. The text after the last unescaped '/' is always added as the final
     * segment, so "A/B/" gives the segments A, B and an empty one.
     */
    public static StringPath fromString(String text) {
        if (text == null || text.isEmpty()) {
            return EMPTY;
        }
        List<String> segments = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the very last character has nothing after it to escape, so the i + 1
            // check lets it fall through and keeps it as a literal.
            if (c == '\\' && i + 1 < text.length()) {
                // The ++i consumes the escaped character so it is never seen as a separator. For
                // a\/b the result is the single segment a/b.
                segment.append(text.charAt(++i));
            } else if (c == '/') {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return new StringPath(segments);
    }

    public int size() {
        return segments.size();
    }

    /**
     * Keeps the first n segments, where n must be between 0 and size(). For A/B/C, rootPath(2) is
     * A/B and rootPath(0) equals EMPTY.
     */
    public StringPath rootPath(int n) {
        return new StringPath(segments.subList(0, n));
    }

    public StringPath child(String segment) {
        List<String> child = new ArrayList<>(segments);
        child.add(segment);
        return new StringPath(child);
    }

    /**
     * Throws on an empty path, since index size() - 1 is then -1.
     */
    public String last() {
        return segments.get(segments.size() - 1);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            // Backslashes are doubled before slashes are escaped, so the backslash added in front
            // of a slash is not doubled again. For example, a/b becomes a\/b and c\d becomes c\\d.
            text.append(i > 0 ? "/" : "").append(segments.get(i).replace("\\", "\\\\").replace("/", "\\/"));
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is order-sensitive list equality of the segments, and hashCode follows the same
        // list.
        return o instanceof StringPath other && segments.equals(other.segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }
}
