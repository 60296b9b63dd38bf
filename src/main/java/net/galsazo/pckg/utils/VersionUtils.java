package net.galsazo.pckg.utils;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * True when requiredVersion is less than or equal to currentVersion, using Maven version
     * ordering. For example, current "1.10" and required "1.9" gives true.
     */
    public static boolean isSameOrNewer(String currentVersion, String requiredVersion) {
        return compareTo(currentVersion, requiredVersion) <= 0;
    }

    public static boolean isOlder(String currentVersion, String version) {
        return !isSameOrNewer(currentVersion, version);
    }

    private static int compareTo(String currentVersion, String requiredVersion) {
        // A null current version is treated as an empty version, which sorts below any real
        // version.
        DefaultArtifactVersion minVersion = new DefaultArtifactVersion(currentVersion == null ? "" : currentVersion);
        DefaultArtifactVersion version = new DefaultArtifactVersion(requiredVersion);
        return version.compareTo(minVersion);
    }
}
