/*
 * Escapes a string character by character for use in names. Control characters and the characters
 * " * / : < > ? \ |, which Windows forbids in file names, become percent codes. The percent sign
 * itself is also escaped, so the codes it produces cannot be confused with literal "%" text.
 */
package net.galsazo.pckg.utils;

public final class FileUtils {

    private FileUtils() {
    }

    public static String encodeCharacters(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            int c = value.charAt(i);
            if (c < 10) {
                // Codes 0 to 9 become "%0" plus the digit, so char 5 gives "%05".
                sb.append("%0").append(c);
            } else if (c < 32) {
                // Codes 10 to 31 use two uppercase hex digits, so char 10 gives "%0A" and char 31
                // gives "%1F".
                sb.append("%").append(String.format("%02X", c));
            } else if (c == '"') {
                sb.append("%22");
            } else if (c == '*') {
                sb.append("%2A");
            } else if (c == '/') {
                sb.append("%2F");
            } else if (c == '%') {
                sb.append("%25");
            } else if (c == ':') {
                sb.append("%3A");
            } else if (c == '<') {
                sb.append("%3C");
            } else if (c == '>') {
                sb.append("%3E");
            } else if (c == '?') {
                sb.append("%3F");
            } else if (c == '\\') {
                sb.append("%5C");
            } else if (c == '|') {
                sb.append("%7C");
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }
}
