/*
 * Decides whether a host name is exactly one label above a public suffix, using rules from a
 * bundled suffix list that is parsed once, on first use. Loading sorts each rule into exact,
 * wildcard or exception sets, converting it to lowercase ASCII first. isRegistrableDomain then
 * checks every trailing part of the host against those sets. If the list is missing, unreadable or
 * malformed, all three sets stay empty and every host is rejected.
 */
package com.zenretec.amazingfastbrowsing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class PublicSuffixes {
    private final Set<String> exact = new HashSet<>();
    private final Set<String> wildcard = new HashSet<>();
    private final Set<String> exceptions = new HashSet<>();

    static boolean isRegistrableDomain(String host) {
        String[] labels = host.split("\\.");
        if (labels.length < 2) return false;

        PublicSuffixes rules = Holder.INSTANCE;
        int suffixLabels = 0;
        for (int start = 0; start < labels.length; start++) {
            String suffix = String.join(".", Arrays.copyOfRange(labels, start, labels.length));
            if (rules.exceptions.contains(suffix)) return start == 0;
            if (rules.exact.contains(suffix)) suffixLabels = Math.max(suffixLabels, labels.length - start);
            // The wildcard stands for one extra label to the left, so it can only match once at
            // least one label precedes the suffix.
            if (start > 0 && rules.wildcard.contains(suffix)) {
                suffixLabels = Math.max(suffixLabels, labels.length - start + 1);
            }
        }
        return suffixLabels > 0 && labels.length == suffixLabels + 1;
    }

    /**
     * IDN.toASCII with STD3 rules throws IllegalArgumentException on an invalid label, and the
     * catch then drops the whole list, not just that line.
     */
    private static PublicSuffixes load() {
        PublicSuffixes rules = new PublicSuffixes();
        InputStream input = PublicSuffixes.class.getResourceAsStream("public_suffix_list.dat");
        if (input == null) return rules;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("//")) continue;
                Set<String> target = rules.exact;
                if (trimmed.startsWith("!")) {
                    target = rules.exceptions;
                    trimmed = trimmed.substring(1);
                } else if (trimmed.startsWith("*.")) {
                    target = rules.wildcard;
                    trimmed = trimmed.substring(2);
                }
                target.add(IDN.toASCII(trimmed, IDN.ALLOW_UNASSIGNED | IDN.USE_STD3_ASCII_RULES)
                        .toLowerCase(Locale.ROOT));
            }
            return rules;
        } catch (IOException | IllegalArgumentException fallback) {
            // An unreadable or malformed list falls back to no rules.
            return new PublicSuffixes();
        }
    }

    /**
     * The JVM initialises this holder only on first access to INSTANCE, so load runs once and is
     * thread-safe without locking.
     */
    private static final class Holder {
        private static final PublicSuffixes INSTANCE = load();
    }
}
