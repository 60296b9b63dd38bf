/*
 * Holds shared string constants, here the "metaDescription" field name.
 */
package net.galsazo.pckg.utils;

public final class Constants {
    public static final String META_DESCRIPTION = "metaDescription";

    private Constants() {
    }
}
