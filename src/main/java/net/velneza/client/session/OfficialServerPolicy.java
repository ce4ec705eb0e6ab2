/*
 * Classifies the client's current server connection by reducing the stored address to a normalized
 * host and matching it against fixed domain and IP sets. extractHost is the shared parser:
 * isOfficialAddress matches its result exactly or as a subdomain, and connectionKind uses it to
 * separate official, loopback and other servers.
 */
package net.velneza.client.session;

import java.net.IDN;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Client-side trust policy for the official multiplayer endpoints.
 */
public final class OfficialServerPolicy {
    private static final Set<String> OFFICIAL_DOMAINS = Set.of(
            "alpha.example",
            "beta.example",
            "gamma.example");

    private static final Set<String> OFFICIAL_IPS = Set.of(
            "203.0.113.10",
            "203.0.113.20");

    private OfficialServerPolicy() {
    }

    public static boolean isOfficialConnection(class_310 client) {
        // Any missing field, or a true result from method_1542, reports not official.
        if (client == null || client.field_1687 == null || client.field_1724 == null || client.method_1542()) return false;
        class_642 info = client.method_1558();
        return info != null && isOfficialAddress(info.field_3761);
    }

    public static boolean isOfficialAddress(String address) {
        String host = extractHost(address);
        if (host.isBlank()) return false;
        if (OFFICIAL_IPS.contains(host)) return true;
        for (String domain : OFFICIAL_DOMAINS) {
            // The leading dot in the suffix keeps "xalpha.example" from matching "alpha.example",
            // while "play.alpha.example" matches.
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }

    public static String connectionKind(class_310 client) {
        if (client == null || client.field_1687 == null) return "DISCONNECTED";
        if (client.method_1542()) return "SINGLEPLAYER";
        class_642 info = client.method_1558();
        if (info == null) return "UNKNOWN_MULTIPLAYER";
        String host = extractHost(info.field_3761);
        if (isOfficialAddress(info.field_3761)) return "OFFICIAL";
        // Only these three exact hosts count as local; any other multiplayer host, including one
        // that reduces to the empty string, is CUSTOM_SERVER.
        if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1")) return "LOCAL_SERVER";
        return "CUSTOM_SERVER";
    }

    static String extractHost(String address) {
        String value = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank()) return "";

        int scheme = value.indexOf("://");
        if (scheme >= 0) value = value.substring(scheme + 3);

        int slash = value.indexOf('/');
        if (slash >= 0) value = value.substring(0, slash);

        String host;
        boolean bracketedIpv6 = false;
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close < 0) return "";
            host = value.substring(1, close);
            bracketedIpv6 = true;
        } else {
            int firstColon = value.indexOf(':');
            int lastColon = value.lastIndexOf(':');
            // One colon is a port separator, e.g. "alpha.example:25565" becomes "alpha.example";
            // several colons leave the value whole.
            host = firstColon >= 0 && firstColon == lastColon ? value.substring(0, firstColon) : value;
        }

        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // Bracketed literals skip IDN and may hold only hex digits, colons and dots, e.g.
        // "[::1]:25565" yields "::1".
        if (bracketedIpv6) return host.matches("[0-9a-f:.]+") ? host : "";
        try {
            String ascii = IDN.toASCII(host).toLowerCase(Locale.ROOT);
            // The ASCII form may hold only letters, digits, dots and hyphens, with no empty label;
            // any failure yields the empty string, which isOfficialAddress treats as not official.
            if (!ascii.matches("[a-z0-9.-]+") || ascii.startsWith(".") || ascii.contains("..")) return "";
            return ascii;
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
