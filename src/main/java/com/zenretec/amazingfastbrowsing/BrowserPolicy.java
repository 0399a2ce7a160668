package com.zenretec.amazingfastbrowsing;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class BrowserPolicy {
    public static final int MAX_TABS = 8;
    public static final String HOME = "about:blank";
    private static final Set<String> EXTERNAL = Set.of("mailto", "tel", "sms", "geo");

    private BrowserPolicy() {
    }

    public static String fromInput(String value) {
        String input = value == null ? "" : value.trim();
        if (input.isEmpty()) return HOME;
        rejectControls(input);
        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://") || lower.startsWith("http://")) {
            return httpUrl(input);
        }
        // This check must come before the bare-host rule because "host:port" also looks like a
        // scheme; only the digits-only port form is let through.
        if (input.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            if (input.matches("^[A-Za-z0-9.-]+:[0-9]{1,5}([/?#].*)?$")) {
                return httpUrl("https://" + input);
            }
            throw new IllegalArgumentException(
                    "Enter a website or search. This address type cannot open inside the browser.");
        }
        // Input starting with "[" is taken as an IPv6 literal and left to httpUrl to validate.
        if (!input.matches(".*\\s.*")
                && (input.startsWith("[")
                || input.matches("(?i)^(localhost|[a-z0-9\\p{L}-]+(?:\\.[a-z0-9\\p{L}-]+)+)(?::[0-9]{1,5})?(?:[/?#].*)?$"))) {
            return httpUrl("https://" + input);
        }
        try {
            // URLEncoder turns spaces into '+'; UTF-8 is always supported, so the catch cannot
            // run.
            return "https://duckduckgo.com/?q=" + URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Rejects backslashes, userinfo ('@'), any percent escape in the authority, and non-http(s)
     * schemes, all with one message. The result has a lowercase scheme and host, a port only if
     * given, "/" for an empty path, the raw query and fragment kept, and non-ASCII characters
     * escaped by toASCIIString.
     */
    public static String httpUrl(String value) {
        if (value == null || value.length() > 8_192) {
            throw new IllegalArgumentException("This web address is too long.");
        }
        rejectControls(value);
        if (value.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid web address.");
        }
        try {
            // Spaces become %20 so the parse accepts them; other illegal characters still throw
            // and are caught below.
            URI uri = new URI(value.replace(" ", "%20"));
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("https") || scheme.equals("http")) {
                if (uri.isOpaque()) throw new Exception();
                String authority = uri.getRawAuthority();
                if (authority == null || authority.isEmpty() || authority.contains("@")
                        || authority.contains("%")) {
                    throw new Exception();
                }
                String host;
                int port;
                if (authority.startsWith("[")) {
                    int end = authority.indexOf(']');
                    // Rejects "[]" and a missing closing bracket (-1).
                    if (end < 2) throw new Exception();
                    host = authority.substring(0, end + 1).toLowerCase(Locale.ROOT);
                    if (end + 1 < authority.length()) {
                        if (authority.charAt(end + 1) != ':') throw new Exception();
                        // "[::1]:" gives parseInt("") a NumberFormatException, caught below, so an
                        // empty port is invalid.
                        port = Integer.parseInt(authority.substring(end + 2));
                    } else {
                        port = -1;
                    }
                    // Let URI validate the bracketed literal.
                    URI literal = new URI("https://" + host);
                    if (literal.getHost() == null) throw new Exception();
                } else {
                    String hostPart = authority;
                    port = -1;
                    int colon = authority.lastIndexOf(':');
                    if (colon >= 0) {
                        hostPart = authority.substring(0, colon);
                        port = Integer.parseInt(authority.substring(colon + 1));
                    }
                    // IDN converts Unicode labels to punycode, and the STD3 rules reject
                    // characters such as underscores. The trailing dot is dropped so
                    // "example.com." and "example.com" normalize alike.
                    host = IDN.toASCII(hostPart, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
                    if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
                    if (host.isEmpty() || host.startsWith(".") || host.contains("..")) throw new Exception();
                }
                if (port != -1 && (port < 1 || port > 65_535)) throw new Exception();
                String path = uri.getRawPath();
                if (path == null || path.isEmpty()) path = "/";
                String normalized = scheme + "://" + host + (port == -1 ? "" : ":" + port)
                        + path
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
                // Re-parsing the rebuilt string makes a malformed result throw here rather than be
                // returned.
                return new URI(normalized).toASCIIString();
            }
            throw new Exception();
        } catch (Exception invalid) {
            throw new IllegalArgumentException(
                    "Enter a valid HTTP or HTTPS website address without a username or password.");
        }
    }

    public static boolean isHttp(String value) {
        try {
            httpUrl(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static String alternateWwwUrl(String value) {
        String normal;
        try {
            normal = httpUrl(value);
        } catch (IllegalArgumentException invalid) {
            return "";
        }
        URI uri = URI.create(normal);
        if (!"https".equals(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
        String host = uri.getHost();
        String alternate;
        // Toggle the "www." prefix only between registrable domains.
        if (host.startsWith("www.") && PublicSuffixes.isRegistrableDomain(host.substring(4))) {
            alternate = host.substring(4);
        } else if (PublicSuffixes.isRegistrableDomain(host)) {
            alternate = "www." + host;
        } else {
            return "";
        }
        return "https://" + alternate + (uri.getPort() == 443 ? ":443" : "")
                + normal.substring(normal.indexOf('/', 8));
    }

    /**
     * True only for a subframe loading exactly about:blank or about:srcdoc; a main frame is always
     * false.
     */
    static boolean isEmbeddedDocument(String targetUrl, boolean mainFrame) {
        if (mainFrame || targetUrl == null || targetUrl.length() > 8_192) return false;
        try {
            rejectControls(targetUrl);
            URI uri = URI.create(targetUrl);
            if (!"about".equalsIgnoreCase(uri.getScheme())) return false;
            return "blank".equals(uri.getRawSchemeSpecificPart())
                    || "srcdoc".equals(uri.getRawSchemeSpecificPart());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public static boolean sameDocument(String left, String right) {
        try {
            URI first = URI.create(httpUrl(left));
            URI second = URI.create(httpUrl(right));
            int firstPort = first.getPort() == -1
                    ? (first.getScheme().equals("https") ? 443 : 80) : first.getPort();
            int secondPort = second.getPort() == -1
                    ? (second.getScheme().equals("https") ? 443 : 80) : second.getPort();
            return first.getScheme().equals(second.getScheme())
                    && first.getHost().equals(second.getHost())
                    && firstPort == secondPort
                    && first.getRawPath().equals(second.getRawPath())
                    && Objects.equals(first.getRawQuery(), second.getRawQuery());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public static String host(String value) {
        try {
            return URI.create(httpUrl(value)).getHost().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String displayHost(String value) {
        String host = host(value);
        return host.isEmpty() ? "New tab" : host;
    }

    /**
     * Both flags must be true; only the mailto, tel, sms and geo schemes pass, matched
     * case-insensitively.
     */
    public static boolean isExternalAllowed(String value, boolean enabled, boolean rateLimited) {
        if (!enabled || !rateLimited || value == null || value.length() > 4_096) return false;
        try {
            rejectControls(value);
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return EXTERNAL.contains(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Control and format characters become spaces before trimming; text over the limit is cut to
     * limit chars plus an ellipsis, so the result can be one char longer than limit.
     */
    public static String safeText(String value, int limit) {
        if (value == null) return "";
        String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit) + "…";
    }

    /**
     * Only ASCII letters, digits and "._ ()-" survive, anything else becomes '_' (so "é.pdf" gives
     * "_.pdf" and a truncation ellipsis becomes '_'), and leading dots and spaces are removed. An
     * empty result becomes "download".
     */
    public static String safeFilename(String value) {
        String safe = safeText(value, 110).replaceAll("[^A-Za-z0-9._ ()-]", "_")
                .replaceAll("^[. ]+", "");
        return safe.isBlank() ? "download" : safe;
    }

    private static void rejectControls(String value) {
        // (?s) lets '.' span line breaks, so a control character on any line is found.
        if (value.matches("(?s).*[\\p{Cc}\\p{Cf}].*")) {
            throw new IllegalArgumentException("The address contains hidden or control characters.");
        }
    }
}
