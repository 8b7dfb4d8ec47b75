package kz.sybevel.atlas.technician;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Locale;

/** Decides which URLs belong to the CRM origin and which device links may be handed off. */
public final class OriginPolicy {
    private final String host;
    private final int standPort;

    public OriginPolicy(String origin) {
        URI uri = parse(origin);
        if (!https(uri) || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (!uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))) {
            throw new IllegalArgumentException("Invalid CRM origin");
        }
        host = uri.getHost().toLowerCase(Locale.ROOT);
        // A value of -1 selects the https branches of trusted and origin, which test standPort >
        // 0.
        standPort = -1;
    }

    private OriginPolicy(int standPort) {
        host = "127.0.0.1";
        this.standPort = standPort;
    }

    /** Accepts only an {@code http://127.0.0.1} origin with a port from 1024 to 65535. */
    public static OriginPolicy stand(String origin) {
        if (origin == null || !origin.matches("http://127\\.0\\.0\\.1:[0-9]{4,5}")) {
            throw new IllegalArgumentException("Invalid stand origin");
        }
        // The pattern already limits the port to 4 or 5 digits; this range check then rejects
        // values such as 1000 and 99999.
        int port = Integer.parseInt(origin.substring(origin.lastIndexOf(':') + 1));
        if (port < 1024 || port > 65_535) throw new IllegalArgumentException("Invalid stand origin");
        return new OriginPolicy(port);
    }

    public boolean trusted(String url) {
        URI uri = parse(url);
        if (standPort > 0) {
            return uri != null && "http".equalsIgnoreCase(uri.getScheme()) && host.equals(uri.getHost())
                    && uri.getPort() == standPort && uri.getRawUserInfo() == null
                    && !uri.toString().contains("\\");
        }
        // Any path on the configured host passes; the host comparison ignores case.
        return https(uri) && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Non-https URLs are neither trusted nor external.
     */
    public boolean external(String url) {
        URI uri = parse(url);
        return https(uri) && !trusted(url);
    }

    public String origin() {
        return standPort > 0
                ? "http://" + host + ":" + standPort
                : "https://" + host;
    }

    public String home() {
        return origin() + "/m";
    }

    /**
     * Also rejects hosts that end in a dot and any URL containing a backslash, and accepts only
     * the default port or 443.
     */
    private static boolean https(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && !uri.getHost().endsWith(".") && !uri.toString().contains("\\");
    }

    /**
     * Returns the scheme of a well-formed tel:, mailto: or coordinate geo: URI that the device may
     * handle, or null for anything else.
     */
    public static String deviceScheme(String uri) {
        // tel: needs 3 to 15 digits with an optional leading plus, so "tel:12" returns null. geo:
        // needs a latitude,longitude pair such as "geo:43.2,76.9", optionally followed by ?q= and
        // 1 to 1900 characters without whitespace or #.
        if (uri == null || uri.length() > 2000) return null;
        int colon = uri.indexOf(':');
        if (colon <= 0) return null;
        String scheme = uri.substring(0, colon).toLowerCase(Locale.ROOT);
        String value = uri.substring(colon + 1);
        switch (scheme) {
            case "tel":
                return value.matches("\\+?[0-9]{3,15}") ? "tel" : null;
            case "mailto":
                return mailAddress(uri) == null ? null : "mailto";
            case "geo":
                return value.matches("-?[0-9]{1,3}(\\.[0-9]+)?,-?[0-9]{1,3}(\\.[0-9]+)?(\\?q=[^\\s#]{1,1900})?")
                        ? "geo"
                        : null;
            default:
                return null;
        }
    }

    /** Returns the decoded address of a plain mailto: URI without query fields, or null. */
    public static String mailAddress(String uri) {
        if (uri == null || uri.length() > 400 || !uri.regionMatches(true, 0, "mailto:", 0, 7)) return null;
        String value = uri.substring(7);
        if (!value.matches("[A-Za-z0-9._%+@-]+")) return null;
        String address;
        try {
            address = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
            return null;
        }
        return address.matches("[A-Za-z0-9._+-]{1,64}@[A-Za-z0-9.-]{1,190}\\.[A-Za-z]{2,24}")
                ? address
                : null;
    }

    /**
     * True when at least one accepted type is given and every non-empty one is an image MIME type
     * or an image file suffix.
     */
    public static boolean imagesOnly(String[] acceptedTypes) {
        if (acceptedTypes == null) return false;
        boolean nonEmpty = false;
        for (String accepted : acceptedTypes) {
            if (accepted == null) continue;
            for (String part : accepted.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                if (!type.startsWith("image/") && !type.matches("\\.(png|jpe?g|webp|heic|heif|gif)")) {
                    return false;
                }
                nonEmpty = true;
            }
        }
        return nonEmpty;
    }

    /**
     * For example, "/downloads/app-1.2.apk" passes, while any path containing ".." or longer than
     * 200 characters fails.
     */
    public static boolean isAppPackagePath(String path) {
        return path != null
                && path.length() <= 200
                && path.matches("/downloads/[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk")
                && !path.contains("..");
    }

    public static boolean isRequestPath(String path) {
        // Checks only for 36 characters of lowercase hex digits and hyphens, not the exact UUID
        // grouping.
        return path != null && path.matches("/m/requests/[0-9a-f-]{36}");
    }

    public String requestUrl(String path) {
        return isRequestPath(path) ? origin() + path : null;
    }

    /**
     * Malformed input yields null, which https, trusted and external all treat as a rejection.
     */
    private static URI parse(String value) {
        if (value == null) return null;
        try { return new URI(value); } catch (URISyntaxException ignored) { return null; }
    }
}
