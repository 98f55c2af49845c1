package com.elritix.ragnarok;

/** Accepts ratemyragnarok.com item page links only for the expected item id. */
final class ItemLinkRule {

    static final String HOST = "ratemyragnarok.com";
    static final String PREFIX = "https://" + HOST + "/database/items/";

    private ItemLinkRule() {
        // no instances
    }

    /**
     * The database's own mode suffix is allowed because the item id determines the target. Any
     * other path, host, scheme, credential, fragment, or query gives null.
     */
    static String pageFor(String value, int itemId) {
        // Anything not starting with this exact https prefix is refused, so another scheme, host,
        // port or user part never gets past here.
        if (value == null || itemId <= 0 || !value.startsWith(PREFIX)) {
            return null;
        }
        int idEnd = PREFIX.length();
        // At most 10 digits are read, enough for any positive int, so a long run of digits stops
        // here and then fails the id comparison.
        while (idEnd < value.length() && idEnd - PREFIX.length() < 10
                && value.charAt(idEnd) >= '0' && value.charAt(idEnd) <= '9') {
            idEnd++;
        }
        // A leading zero is refused so that "0501" cannot stand for item 501; idEnd is past the
        // prefix here, so the charAt is in range.
        if (idEnd == PREFIX.length() || value.charAt(PREFIX.length()) == '0') {
            return null;
        }
        String id = value.substring(PREFIX.length(), idEnd);
        // The id is compared as text, so only the canonical decimal form of itemId passes.
        if (!id.equals(Integer.toString(itemId))) {
            return null;
        }
        // One slash after the id is dropped: ".../items/501/?mode=renewal" returns as
        // ".../items/501?mode=renewal".
        String suffix = value.substring(
                idEnd < value.length() && value.charAt(idEnd) == '/' ? idEnd + 1 : idEnd);
        if (!suffix.isEmpty() && !suffix.equals("?mode=renewal")
                && !suffix.equals("?mode=prerenewal")) {
            return null;
        }
        return PREFIX + id + suffix;
    }
}
