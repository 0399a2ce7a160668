/*
 * Lists the four selectable speed modes, each with a display label, a description and a percent
 * value used to identify it.
 */
package com.zenretec.amazingfastbrowsing;

enum BrowsingMode {
    FAST("Standard+", "Everyday browsing", 25),
    ULTRA_FAST("Balanced", "Tries another address sooner", 50),
    ULTRA_FAST_PLUS("Performance", "Checks more addresses at once", 75),
    ULTRA_FAST_MAX_PLUS("Beast Mode", "Most simultaneous address checks", 99);

    final String label;
    final String description;
    final int percent;

    BrowsingMode(String label, String description, int percent) {
        this.label = label;
        this.description = description;
        this.percent = percent;
    }

    /**
     * Requires an exact percent match: 50 gives ULTRA_FAST, and 60 throws.
     */
    static BrowsingMode fromPercent(int value) {
        for (BrowsingMode mode : values()) if (mode.percent == value) return mode;
        throw new IllegalArgumentException("Choose one of the four browsing modes.");
    }
}
