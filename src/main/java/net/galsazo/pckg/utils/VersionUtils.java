/*
 * Compares version strings with Maven's DefaultArtifactVersion ordering. compareTo returns the
 * required version compared against the current one, so a result of zero or less means the current
 * version is at least the required one. For example, current "1.2.0" with required "1.1" gives
 * true from isSameOrNewer. A null current version is treated as the empty string.
 */
package net.galsazo.pckg.utils;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class VersionUtils {

    private VersionUtils() {
    }

    public static boolean isSameOrNewer(String currentVersion, String requiredVersion) {
        return compareTo(currentVersion, requiredVersion) <= 0;
    }

    /**
     * The exact negation, so equal versions give false.
     */
    public static boolean isOlder(String currentVersion, String requiredVersion) {
        return !isSameOrNewer(currentVersion, requiredVersion);
    }

    private static int compareTo(String currentVersion, String requiredVersion) {
        DefaultArtifactVersion current = new DefaultArtifactVersion(currentVersion == null ? "" : currentVersion);
        DefaultArtifactVersion required = new DefaultArtifactVersion(requiredVersion);
        return required.compareTo(current);
    }
}
