/*
 * Unit tests for OriginPolicy with no Android runtime. The tests build one https policy and one
 * loopback policy through stand(), then check trusted(), external() and home(). They also check
 * that malformed origins are rejected, and test the static link parsers deviceScheme and
 * mailAddress, the imagesOnly type check, isAppPackagePath and requestUrl.
 */
package kz.sybevel.atlas.technician;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of OriginPolicy that every page, download and notice job rests on. */
public class OriginPolicyTest {
    /**
     * A policy for an https host on its default port.
     */
    private final OriginPolicy crm = new OriginPolicy("https://crm.service.example");
    /**
     * A loopback policy whose port must match exactly.
     */
    private final OriginPolicy stand = OriginPolicy.stand("http://127.0.0.1:18765");

    @Test public void httpsOriginTrustsOnlyItsOwnHostOverHttps() {
        // The host is matched without regard to case, an explicit :443 counts as the default port,
        // and a path and query are allowed.
        assertTrue(crm.trusted("https://CRM.service.example:443/m/requests?page=2"));
        // Refused: plain http, another port, user info, a trailing dot, a longer host ending in
        // the same name, a string that is not a URL, and null.
        for (String url : new String[] {"http://crm.service.example/m", "https://crm.service.example:8443/m",
                "https://ivan@crm.service.example/m", "https://crm.service.example./m",
                "https://crm.service.example.evil.example/m", "bad url", null}) {
            assertFalse(url, crm.trusted(url));
        }
        // external() holds only for https to another host; http links and the policy's own host
        // are not external.
        assertTrue(crm.external("https://maps.example.org/r"));
        assertFalse(crm.external("http://maps.example.org/r"));
        assertFalse(crm.external("https://crm.service.example/m"));
        // home() is the origin followed by /m.
        assertEquals("https://crm.service.example/m", crm.home());
    }

    @Test public void standOriginTrustsOnlyItsOwnLoopbackPort() {
        assertTrue(stand.trusted("http://127.0.0.1:18765/m"));
        // Refused for the loopback policy: another port, https, the name localhost in place of the
        // address, and user info.
        for (String url : new String[] {"http://127.0.0.1:18766/m", "https://127.0.0.1:18765/m",
                "http://localhost:18765/m", "http://ivan@127.0.0.1:18765/m"}) {
            assertFalse(url, stand.trusted(url));
        }
        assertTrue(stand.external("https://maps.example.org/r"));
        assertEquals("http://127.0.0.1:18765/m", stand.home());
    }

    @Test public void onlyBareOriginsAreAccepted() {
        // The constructor refuses plain http and any path, query or fragment after the host.
        for (String origin : new String[] {"http://crm.service.example", "https://crm.service.example/m",
                "https://crm.service.example?a=1", "https://crm.service.example#m"}) {
            assertThrows(origin, IllegalArgumentException.class, () -> new OriginPolicy(origin));
        }
        // stand() refuses ports 1000 and 99999, the localhost name, https and null.
        for (String origin : new String[] {"http://127.0.0.1:1000", "http://127.0.0.1:99999",
                "http://localhost:18765", "https://127.0.0.1:18765", null}) {
            assertThrows(origin, IllegalArgumentException.class, () -> OriginPolicy.stand(origin));
        }
    }

    @Test public void deviceLinksMustBeWellFormed() {
        // The scheme is returned in lower case even when the link uses upper case.
        assertEquals("tel", OriginPolicy.deviceScheme("TEL:+77011234567"));
        // Refused: tel with too few digits, mailto with a query or without a dotted domain, geo
        // without coordinates, and the sms scheme.
        assertNull(OriginPolicy.deviceScheme("tel:12"));
        assertEquals("mailto", OriginPolicy.deviceScheme("mailto:ivan@atlas.kz"));
        assertNull(OriginPolicy.deviceScheme("mailto:ivan@atlas.kz?subject=hi"));
        assertNull(OriginPolicy.deviceScheme("mailto:ivan@atlas"));
        assertEquals("geo", OriginPolicy.deviceScheme("geo:43.2,-76.9?q=Almaty"));
        assertNull(OriginPolicy.deviceScheme("geo:Almaty"));
        assertNull(OriginPolicy.deviceScheme("sms:+77011234567"));
        // mailAddress percent-decodes the address and keeps the plus sign.
        assertEquals("a+b@atlas.kz", OriginPolicy.mailAddress("mailto:a+b%40atlas.kz"));
    }

    @Test public void imagesOnlyWhenEveryGivenTypeIsAnImage() {
        // Entries are split on commas and trimmed, extensions such as .JPG count as images, and
        // empty entries are skipped.
        assertTrue(OriginPolicy.imagesOnly(new String[] {"image/*", " .JPG, image/png", ""}));
        assertFalse(OriginPolicy.imagesOnly(new String[] {"image/*", "application/pdf"}));
        // An array with no real type, or a null array, gives false.
        assertFalse(OriginPolicy.imagesOnly(new String[] {"", null}));
        assertFalse(OriginPolicy.imagesOnly(null));
    }

    @Test public void appPackageAndRequestPathsAreNarrow() {
        // Only a named .apk directly under /downloads/ passes: a double dot, another folder or a
        // 200-character name fails.
        assertTrue(OriginPolicy.isAppPackagePath("/downloads/atlas-0.5.1.apk"));
        assertFalse(OriginPolicy.isAppPackagePath("/downloads/atlas..apk"));
        assertFalse(OriginPolicy.isAppPackagePath("/files/atlas.apk"));
        assertFalse(OriginPolicy.isAppPackagePath("/downloads/" + "a".repeat(200) + ".apk"));
        String request = "/m/requests/5b0f2d7e-8c3a-4e9b-a1d6-2f7c9e4b8a31";
        // A request path with a lower-case id becomes an absolute URL on the origin; a numeric id
        // or an upper-case id gives null.
        assertEquals("http://127.0.0.1:18765" + request, stand.requestUrl(request));
        assertNull(crm.requestUrl("/m/requests/42"));
        assertNull(crm.requestUrl("/m/requests/5B0F2D7E-8C3A-4E9B-A1D6-2F7C9E4B8A31"));
    }
}
