/*
 * Holds a natural key as its ordered segments plus the string BusinessKeyBuilder rendered from
 * them, and identifies keys by that string alone. It converts the string to a file name through
 * FileUtils, caching the result, and decodes %XX escapes in a file name back to text.
 */
package net.galsazo.pckg;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galsazo.pckg.utils.FileUtils;

/**
 * Represents the natural key of an object used for unique identification.
 */
public class BusinessKey {
    private final List<Object> segments;

    private final String stringValue;

    BusinessKey(List<Object> segments, String stringValue) {
        this.segments = segments;
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public List<Object> getSegments() {
        return segments;
    }

    private String fileName = null;

    /**
     * Encoded on the first call and cached; stringValue is final, so the cached name never goes
     * stale.
     */
    public String toFileName() {
        if (fileName == null) {
            fileName = FileUtils.encodeCharacters(stringValue);
        }
        return fileName;
    }

    private static final Pattern PATTERN_FILENAME_ESCAPES = Pattern.compile("%[0-9a-fA-F][0-9a-fA-F]");

    /**
     * Each % followed by two hex digits becomes the single char of that value, so "a%2Bb" yields
     * "a+b"; other text is kept, and null yields null.
     */
    public static String fromFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        StringBuffer retVal = new StringBuffer();
        Matcher matcher = PATTERN_FILENAME_ESCAPES.matcher(fileName);
        while (matcher.find()) {
            String group = matcher.group();
            // The empty replacement copies the text before the escape and drops the escape.
            // Appending the char directly stops a decoded $ or \ from being read as replacement
            // syntax.
            matcher.appendReplacement(retVal, "");
            retVal.append((char) Integer.parseInt(group.substring(1), 16));
        }
        matcher.appendTail(retVal);
        return retVal.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BusinessKey that = (BusinessKey) o;

        // Segments are ignored, so keys whose segments differ but render to the same string are
        // equal.
        return stringValue.equals(that.stringValue);
    }

    @Override
    public int hashCode() {
        return stringValue.hashCode();
    }
}
