/*
 * Makes a string usable as a file name by percent-encoding control codes and a fixed set of
 * reserved characters, copying every other character, including non-ASCII ones, unchanged.
 */
package net.galsazo.pckg;

public final class FileUtils {

    private FileUtils() {
        // no instances
    }

    /**
     * Percent-encodes control characters and characters prohibited in file names, so that the result can be safely
     * used as a file name.
     *
     * @param value
     *            the string to encode
     */
    public static String encodeCharacters(final String value) {
        // A null value fails here with a NullPointerException; the builder starts at the input
        // length and grows as escapes lengthen the output.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            // Codes below 10 are written as a zero plus their decimal digit, which equals hex for
            // these codes, so char 7 becomes %07.
            if (value.charAt(i) < 10) {
                sb.append("%0" + (int) value.charAt(i));
            } else if (value.charAt(i) < 32) {
                // Other control codes use uppercase hex, so char 27 becomes %1B.
                sb.append("%" + Integer.toHexString(value.charAt(i)).toUpperCase());
            } else if (value.charAt(i) == 34) {
                sb.append("%22");
            } else if (value.charAt(i) == 42) {
                sb.append("%2A");
            } else if (value.charAt(i) == 47) {
                sb.append("%2F");
            } else if (value.charAt(i) == 37) {
                // The percent sign is escaped too, so a literal one in the input cannot be read as
                // the start of an escape.
                sb.append("%25");
            } else if (value.charAt(i) == 58) {
                sb.append("%3A");
            } else if (value.charAt(i) == 60) {
                sb.append("%3C");
            } else if (value.charAt(i) == 62) {
                sb.append("%3E");
            } else if (value.charAt(i) == 63) {
                sb.append("%3F");
            } else if (value.charAt(i) == 92) {
                sb.append("%5C");
            } else if (value.charAt(i) == 124) {
                sb.append("%7C");
            } else {
                // Space, printable ASCII not matched above, and all non-ASCII characters pass
                // through unchanged.
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }

}
