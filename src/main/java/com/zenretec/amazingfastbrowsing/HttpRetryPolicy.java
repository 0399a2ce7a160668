/*
 * Turns a 429 or 503 response's single Retry-After header into a delay in milliseconds, accepting
 * either delta-seconds or an RFC 1123 date. A date is measured against the response's Date header
 * when that parses, and otherwise against the caller's nowMillis. Every result that applies is at
 * least one second.
 */
package com.zenretec.amazingfastbrowsing;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** Maps rate-limit responses to a retry delay in milliseconds, or -1 when none applies. */
final class HttpRetryPolicy {
    static final long MAX_AUTOMATIC_DELAY_MILLIS = 60_000L;

    private HttpRetryPolicy() {}

    /**
     * Returns -1 for any other status, a blank, missing or repeated header, an unparseable date,
     * or a date difference that overflows.
     */
    static long delayMillis(int status, Map<String, String> headers, long nowMillis) {
        if (status != 429 && status != 503) return -1L;
        String retryAfter = header(headers, "Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) return -1L;
        retryAfter = retryAfter.trim();
        long delay;
        // Digits only. For example, "0" becomes the 1000 ms floor and "120" becomes 120000. Values
        // whose milliseconds exceed a long, or digit strings too long to parse, saturate to
        // Long.MAX_VALUE instead of overflowing.
        if (retryAfter.matches("[0-9]+")) {
            try {
                long seconds = Long.parseLong(retryAfter);
                delay = seconds > Long.MAX_VALUE / 1_000L
                        ? Long.MAX_VALUE : Math.max(1_000L, seconds * 1_000L);
            } catch (NumberFormatException exception) { delay = Long.MAX_VALUE; }
        } else {
            // If the date is 10 seconds after the reference, the result is 10000. If it is
            // earlier, the result is 1000. If subtractExact overflows, it throws
            // ArithmeticException, which is caught and gives -1.
            try {
                long when = dateMillis(retryAfter);
                String dateHeader = header(headers, "Date");
                long reference;
                if (dateHeader == null) reference = nowMillis;
                else {
                    // A Date header that does not parse falls back to nowMillis rather than
                    // failing the whole lookup.
                    try { reference = dateMillis(dateHeader.trim()); }
                    catch (RuntimeException exception) { reference = nowMillis; }
                }
                // At least one second, also for dates already in the past.
                delay = Math.max(1_000L, Math.subtractExact(when, reference));
            } catch (RuntimeException exception) { return -1L; }
        }
        return delay;
    }

    private static long dateMillis(String value) {
        return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli();
    }

    // Returns null when the header is absent or repeated.
    private static String header(Map<String, String> headers, String name) {
        // Keys are compared ignoring case, so keys such as "retry-after" and "Retry-After" both
        // match, and both being present counts as a repeat.
        if (headers == null) return null;
        String value = null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                if (value != null) return null;
                value = entry.getValue();
            }
        }
        return value;
    }
}
