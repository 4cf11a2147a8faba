/*
 * Immutable after construction. The constructor accepts only digits separated by single dots, so
 * compareTo can parse every part without further checks.
 */
package com.brarovex.trevolo.utility;

/**
 * A dotted numeric version such as "0.0.4", compared part by part; missing parts count as 0.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        // Rejects null, the empty string, a leading, trailing or doubled dot, and letters such as
        // "1.0b".
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version;
    }

    /**
     * Returns exactly -1, 0 or 1.
     */
    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // Parts compare as numbers, not text. For example, "1.10" against "1.9" gives 10 > 9
            // and returns 1, while "1.0" against "1" pads the missing part with 0 and returns 0.
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }
}
