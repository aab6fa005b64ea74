package com.obtetra.file;

import java.util.Locale;

public class FileUtils {

    private FileUtils() {
        // No instance required
    }

    /**
     * @return the byte count in B, KB, MB or GB, e.g. "1.5 MB"
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = { "KB", "MB", "GB", "TB" };
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
