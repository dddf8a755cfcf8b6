package com.fennotra.salestrail.standalone.recorder;

public final class StringUtils {

    private StringUtils() {

    }

    /**
     * False for null, empty or whitespace-only text.
     */
    public static boolean hasText(final String text) {
        return text != null && !text.trim().isEmpty();
    }
}
