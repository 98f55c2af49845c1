/*
 * Maps a tapped link and a server name to the only page allowed for them, and vets text to share;
 * every method returns null to refuse. pageFor picks invitePage when a link is present and
 * wheelPage otherwise. Both look the server up in SITES through siteOf. shareText stands on its
 * own.
 */
package com.elritix.ragnarok;

/**
 * Decides what a tapped growth-window link may open: an invite page on a known server's
 * host, or that server's wheel page. Anything else gives null. Kept Android-free.
 */
final class GrowthLinkRule {
    /** Longest invite code accepted. */
    private static final int MAX_CODE = 50;
    /** Longest text accepted for sharing. */
    private static final int MAX_TEXT = 500;
    /**
     * The server name is appended unencoded, and wheelPage appends it only after siteOf found it
     * in SITES.
     */
    private static final String WHEEL = "https://chat.example/wheel?server=";
    /** Each known server and its host. */
    private static final String[][] SITES = {{"gemstone", "game-a.example"}, {"freya", "one.game-b.example"},
            {"loki", "two.game-b.example"}};

    private GrowthLinkRule() {}

    /**
     * Exact, case-sensitive match; a null or unlisted server gives null.
     */
    private static String siteOf(String server) {
        for (String[] site : SITES) {
            if (site[0].equals(server)) {
                return site[1];
            }
        }
        return null;
    }

    /**
     * The invite page the link names on the server's host, or null unless it carries a
     * code of letters, digits, '_' and '-' of at most {@link #MAX_CODE} characters.
     */
    static String invitePage(String url, String server) {
        // An unknown server or a null url refuses the link.
        String site = siteOf(server);
        if (site != null && url != null) {
            String prefix = "https://" + site + "/i/";
            if (!url.startsWith(prefix)) {
                return null;
            }
            // The code is everything after the prefix, so a query, fragment or extra '/' fails the
            // character test. For example, ".../i/AB_12" gives "AB_12", which passes and returns a
            // page equal to the url.
            String code = url.substring(prefix.length());
            // An empty code or one longer than MAX_CODE falls through to null.
            if (!code.isEmpty() && code.length() <= MAX_CODE) {
                for (int i = 0; i < code.length(); i++) {
                    char c = code.charAt(i);
                    if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')
                            && (c < '0' || c > '9') && c != '_' && c != '-') {
                        return null;
                    }
                }
                return prefix + code;
            }
        }
        return null;
    }

    static String wheelPage(String server) {
        if (siteOf(server) == null) {
            return null;
        }
        return WHEEL + server;
    }

    /** The invite page when a link was given, else the server's wheel page. */
    static String pageFor(String url, String server) {
        // An empty link counts as no link and leads to the wheel page.
        if (url != null && !url.isEmpty()) {
            return invitePage(url, server);
        }
        return wheelPage(server);
    }

    /** The text itself if it is printable ASCII of at most {@link #MAX_TEXT} characters, else null. */
    static String shareText(String text) {
        if (text != null && !text.isEmpty() && text.length() <= MAX_TEXT) {
            for (int i = 0; i < text.length(); i++) {
                // Only ' ' through '~' are allowed; a newline, tab or any non-ASCII character
                // refuses the whole text.
                if (text.charAt(i) < ' ' || text.charAt(i) > '~') {
                    return null;
                }
            }
            return text;
        }
        return null;
    }
}
