/*
 * Reads the implementation title and version from the package's manifest data, falling back to
 * "pfxpackage" and an empty version. In the fallback case the description ends with a space.
 */
package net.galsazo.pckg.tool;

import java.util.Optional;

public final class Version {
    private Version() {
    }

    private static String getImplementationTitle() {
        return Optional.ofNullable(Version.class.getPackage().getImplementationTitle()).orElse("pfxpackage");
    }

    private static String getImplementationVersion() {
        return Optional.ofNullable(Version.class.getPackage().getImplementationVersion()).orElse("");
    }

    public static String getDescription() {
        return getImplementationTitle() + " " + getImplementationVersion();
    }
}
