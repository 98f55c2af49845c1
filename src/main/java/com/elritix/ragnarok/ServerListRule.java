/*
 * Parses and verifies a signed server-list file held in memory as raw bytes. parse walks the file
 * with a Reader, one line at a time. It expects the magic, serial and issued lines, then server
 * headers each followed by a raw block of the stated length and an LF, then "end", then sig lines.
 * Each rule a file breaks becomes an Invalid carrying a short reason code. Blocks are stored as
 * offsets into the caller's array, so verifies and blockBytes must get that same array. check runs
 * parse and then verifies, which tries every sig line against every key from keys over the first
 * signedLength bytes.
 */
package com.elritix.ragnarok;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * syphon-serverlist/1: the magic line, a serial, an issued time, server blocks copied
 * byte for byte up to "end", then sig lines over everything through "end".
 * <p>
 * Every invalid file maps to exactly one reason code. A file no key verifies is invalid.
 */
final class ServerListRule {

    /**
     * LENGTH allows up to six digits, so a header such as "server a 999999" passes the pattern and
     * is refused against this cap as block-too-large.
     */
    static final int MAX_BLOCK = 131072;
    static final int MAX_FILE = 262144;
    /**
     * Cap on the base64 text of one sig line, counted in characters rather than decoded bytes.
     */
    static final int MAX_SIG_TEXT = 200;
    /** a serial fits a Java int */
    static final long MAX_SERIAL = Integer.MAX_VALUE;

    // the id of the block whose lines are checked as policy entries
    static final String POLICY_ID = "syphonpc";

    /**
     * Each entry is decoded by keys(); an entry that fails to load is dropped without an error.
     */
    static final String[] PRODUCTION_KEYS = {
            // SubjectPublicKeyInfo, DER over the P-256 point, base64
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmhXFXzSjPS4GfrSfrvkkvpv98rNmNLHdn4zjdy+5jsS5tKrpQyR+A2eS9WtN2NH7jhHkNEq49qOTYDGC5p9YtA==",
    };

    /**
     * All patterns here are applied with matches(), so each must cover the whole line or word.
     */
    private static final Pattern SERIAL = Pattern.compile("serial ([1-9][0-9]{0,9})");
    private static final Pattern ISSUED = Pattern.compile(
            "issued ([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})Z");
    /**
     * Both fields are loose \S+ here so that a bad id or a bad length can each be reported with
     * its own code.
     */
    private static final Pattern SERVER = Pattern.compile("server (\\S+) (\\S+)");
    private static final Pattern ID = Pattern.compile("[a-z0-9]{1,16}");
    private static final Pattern LENGTH = Pattern.compile("[1-9][0-9]{0,5}");
    private static final Pattern SIG = Pattern.compile("sig ([A-Za-z0-9+/]+={0,2})");
    private static final Pattern POLICY_WORD = Pattern.compile("[a-z][a-z0-9-]{0,31}");
    private static final Pattern VERSION = Pattern.compile("(0|[1-9][0-9]{0,4})(\\.(0|[1-9][0-9]{0,4})){0,3}");

    private ServerListRule() {}

    /**
     * An invalid file, with a reason code; the message starts with the code.
     */
    static final class Invalid extends Exception {
        /**
         * The bare reason code, such as "length" or "policy", without the detail text.
         */
        final String code;

        Invalid(String code, String detail) {
            super(code + ": " + detail);
            this.code = code;
        }
    }

    /**
     * One server block: its id and the byte range of the block in the file.
     */
    static final class Block {
        final String id;
        /**
         * Index of the block's first byte, just past the LF of its server line; length leaves out
         * the LF that ends the block.
         */
        final int offset;
        final int length;

        Block(String id, int offset, int length) {
            this.id = id;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * A parsed, structurally valid file.
     */
    static final class Parsed {
        long serial;
        String issued = "";
        final List<Block> blocks = new ArrayList<>();
        final List<String> sigs = new ArrayList<>();
        /**
         * the magic line through the LF of "end": what the signature covers
         */
        int signedLength;

        /**
         * Linear search; parse refuses duplicate ids, so the first match is the only one.
         */
        Block block(String id) {
            for (Block block : blocks) {
                if (block.id.equals(id)) {
                    return block;
                }
            }
            return null;
        }
    }

    /**
     * A forward-only cursor: pos is the byte index where the next line starts, and line counts the
     * lines consumed so far, so after next() it is the number of the line just read.
     */
    private static final class Reader {
        final byte[] data;
        int pos;
        int line;

        Reader(byte[] data) {
            this.data = data;
        }

        /**
         * Returns -1 when no LF remains from the given index onward.
         */
        int findLf(int from) {
            for (int i = from; i < data.length; i++) {
                if (data[i] == '\n') {
                    return i;
                }
            }
            return -1;
        }

        /**
         * the next line without its LF; a missing LF or a CR in it is an error
         */
        String next(String what) throws Invalid {
            // Running out of bytes exactly at a line start is reported as truncated, while a last
            // line without its LF is reported as unterminated.
            if (pos >= data.length) {
                throw new Invalid("truncated", "the file ends where " + what + " should be");
            }
            int lf = findLf(pos);
            if (lf < 0) {
                throw new Invalid("unterminated", "line " + (line + 1) + " (" + what + ") has no LF");
            }
            // Any CR is refused, so a file with CRLF line ends fails on its first line.
            for (int i = pos; i < lf; i++) {
                if (data[i] == '\r') {
                    throw new Invalid("cr", "line " + (line + 1) + " holds a CR");
                }
            }
            // pos and line advance only after the line has passed every check.
            String item = latin1(data, pos, lf);
            pos = lf + 1;
            line++;
            return item;
        }
    }

    /** the bytes as ISO-8859-1 characters, one per byte */
    private static String latin1(byte[] data, int from, int to) {
        // One char per byte, so string lengths match byte counts and no input can fail to decode.
        return new String(data, from, to - from, StandardCharsets.ISO_8859_1);
    }

    /**
     * Only the first space-separated word is compared: "sig" and "end" count as keywords, while
     * "serials 5" does not.
     */
    private static boolean isKeyword(String item) {
        int space = item.indexOf(' ');
        if (space >= 0) {
            item = item.substring(0, space);
        }
        return item.equals("syphon-serverlist") || item.equals("serial")
                || item.equals("issued") || item.equals("server")
                || item.equals("end") || item.equals("sig");
    }

    /**
     * A known keyword in the wrong place gives "order"; any other text gives "unknown-line".
     */
    private static Invalid unexpected(String item, int line, String where) {
        if (isKeyword(item)) {
            return new Invalid("order", "line " + line + " is a keyword line where " + where + " should be");
        }
        return new Invalid("unknown-line", "line " + line + " is not " + where);
    }

    /** 1..9999-12-31T...; leap years by the Gregorian rule */
    private static boolean realDate(int year, int month, int day, int hour, int minute, int second) {
        // The pattern admits digits only, so hour, minute and second cannot be negative, while
        // year 0000 and month or day 00 are refused here.
        if (year < 1 || month < 1 || month > 12 || day < 1 || hour > 23 || minute > 59 || second > 59) {
            return false;
        }
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Gregorian rule: year 100 is not a leap year (divisible by 100, not by 400), year 400 is,
        // so February 29 passes only in the latter.
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        return day <= (month == 2 && leap ? 29 : days[month - 1]);
    }

    /** a policy version: 1..4 dot-separated numbers of up to five digits, no leading zero */
    static boolean isVersion(String s) {
        return VERSION.matcher(s).matches();
    }

    /**
     * The policy block: one entry per line, fields split by single spaces, the first a
     * word; "minversion" lines name an id and a version, each id once.
     */
    private static void checkPolicy(byte[] data, int offset, int length) throws Invalid {
        // minversion ids are tracked per call, so only repeats inside this one block are refused.
        Set<String> ids = new HashSet<>();
        int p = offset;
        int end = offset + length;
        while (true) {
            int lf = p;
            // A line ends at an LF or at the block end; the LF that follows the block lies outside
            // the range.
            while (lf < end && data[lf] != '\n') {
                lf++;
            }
            // A block of "a\n" (length 2) fails here: after "a", p reaches end and the second line
            // is empty. A policy block therefore must not end with its own LF.
            if (lf == p) {
                throw new Invalid("policy", "an empty line in the " + POLICY_ID + " block");
            }
            for (int i = p; i < lf; i++) {
                int b = data[i] & 0xFF;
                if (b < 0x20 || b > 0x7E) {
                    throw new Invalid("policy", "a byte that is not printable ASCII in the " + POLICY_ID + " block");
                }
            }
            String line = latin1(data, p, lf);
            // The -1 limit keeps trailing empty strings, so "word " splits into "word" and "" and
            // is refused by the loop below.
            String[] words = line.split(" ", -1);
            for (String word : words) {
                if (word.isEmpty()) {
                    throw new Invalid("policy", "one space between fields, none at either end");
                }
            }
            if (!POLICY_WORD.matcher(words[0]).matches()) {
                throw new Invalid("policy", "a line does not start with a word");
            }
            // Lines whose first word is anything else are accepted with no further checks.
            if (words[0].equals("minversion")) {
                if (words.length != 3) {
                    throw new Invalid("policy", "not \"minversion <id> <version>\"");
                }
                if (!ID.matcher(words[1]).matches()) {
                    throw new Invalid("policy", "an id is [a-z0-9]{1,16}");
                }
                if (!isVersion(words[2])) {
                    throw new Invalid("policy", "not a version");
                }
                if (!ids.add(words[1])) {
                    throw new Invalid("policy", "\"minversion " + words[1] + "\" a second time");
                }
            }
            // The final line has no LF of its own; reaching the block end stops the loop.
            if (lf >= end) {
                return;
            }
            p = lf + 1;
        }
    }

    /**
     * Parses a file; throws {@link Invalid} with the reason on anything the format makes
     * invalid. Nothing in a block is read except the policy block.
     */
    static Parsed parse(byte[] data) throws Invalid {
        // Checked in this order: a file over the cap reports too-large even if it also starts with
        // a byte order mark.
        if (data.length > MAX_FILE) {
            throw new Invalid("too-large", "more than " + MAX_FILE + " bytes");
        }
        if (data.length == 0) {
            throw new Invalid("empty", "the file is empty");
        }
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF
                && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            throw new Invalid("bom", "the file starts with a byte order mark");
        }

        Parsed parsed = new Parsed();
        Reader reader = new Reader(data);

        // magic
        String magic = reader.next("the magic line");
        if (!magic.equals("syphon-serverlist 1")) {
            // Any other first line beginning "syphon-serverlist ", including "syphon-serverlist 1
            // " with a trailing space, is reported as a version mismatch.
            if (magic.startsWith("syphon-serverlist ")) {
                throw new Invalid("version", "line 1 names another format version");
            }
            // A line such as "serial 5" in first place is reported as order; a bare
            // "syphon-serverlist" is kept out here and falls through to magic.
            if (isKeyword(magic) && !magic.startsWith("syphon-serverlist")) {
                throw unexpected(magic, reader.line, "the magic line");
            }
            throw new Invalid("magic", "line 1 is not \"syphon-serverlist 1\"");
        }

        // serial
        String serialItem = reader.next("the serial line");
        Matcher serialMatcher = SERIAL.matcher(serialItem);
        if (!serialMatcher.matches()) {
            if (serialItem.startsWith("serial")) {
                throw new Invalid("serial", "line 2: a serial is 1..2147483647 without leading zeros");
            }
            throw unexpected(serialItem, reader.line, "the serial line");
        }
        // The pattern admits ten digits: "serial 9999999999" matches, is parsed as a long and then
        // refused by the bound below.
        parsed.serial = Long.parseLong(serialMatcher.group(1));
        if (parsed.serial > MAX_SERIAL) {
            throw new Invalid("serial", "line 2: the serial is above 2147483647");
        }

        // issued
        String issuedItem = reader.next("the issued line");
        Matcher issuedMatcher = ISSUED.matcher(issuedItem);
        if (!issuedMatcher.matches()) {
            if (issuedItem.startsWith("issued")) {
                throw new Invalid("issued", "line 3: issued is YYYY-MM-DDTHH:MM:SSZ");
            }
            throw unexpected(issuedItem, reader.line, "the issued line");
        }
        if (!realDate(Integer.parseInt(issuedMatcher.group(1)),
                Integer.parseInt(issuedMatcher.group(2)), Integer.parseInt(issuedMatcher.group(3)),
                Integer.parseInt(issuedMatcher.group(4)), Integer.parseInt(issuedMatcher.group(5)),
                Integer.parseInt(issuedMatcher.group(6)))) {
            throw new Invalid("issued", "line 3: issued is not a real date and time");
        }
        // Only the text after the keyword is kept, and only once realDate has accepted it.
        parsed.issued = issuedItem.substring("issued ".length());

        // server blocks up to end
        Set<String> ids = new HashSet<>();
        // Reads one header per pass; the ids set refuses a repeated id anywhere in the list.
        while (true) {
            String item = reader.next("a server line or \"end\"");
            if (item.equals("end")) {
                break;
            }

            Matcher serverMatcher = SERVER.matcher(item);
            if (!serverMatcher.matches()) {
                // A sig line reached before "end" means the terminator is missing, not that a line
                // is out of order.
                if (item.startsWith("sig ") || item.equals("sig")) {
                    throw new Invalid("missing-end", "line " + reader.line + " is a sig line before \"end\"");
                }
                if (item.startsWith("server")) {
                    throw new Invalid("server-line", "line " + reader.line + " is not \"server <id> <length>\"");
                }
                throw unexpected(item, reader.line, "a server line or \"end\"");
            }

            String id = serverMatcher.group(1);
            String lengthItem = serverMatcher.group(2);
            if (!ID.matcher(id).matches()) {
                throw new Invalid("id", "line " + reader.line + ": an id is [a-z0-9]{1,16}");
            }
            if (!LENGTH.matcher(lengthItem).matches()) {
                throw new Invalid("length", "line " + reader.line + ": a length is 1..131072 without leading zeros");
            }
            // Cannot overflow: LENGTH allows at most six digits.
            int size = Integer.parseInt(lengthItem);
            if (size > MAX_BLOCK) {
                throw new Invalid("block-too-large", "line " + reader.line + ": a block of " + size + " bytes");
            }
            if (!ids.add(id)) {
                throw new Invalid("duplicate-id", "line " + reader.line + ": \"" + id + "\" a second time");
            }

            // the block: exactly size bytes and the LF behind them; a block whose end sits
            // somewhere else is an error
            int start = reader.pos;
            // Example: header "server abc 5" followed by "hello\n". start points at 'h',
            // afterBlock = start + 5 points at the LF, and the range check guarantees that index
            // exists before it is read.
            if ((long) start + size + 1 > data.length) {
                throw new Invalid("length", "the block of \"" + id + "\" runs past the end of the file");
            }
            int afterBlock = start + size;
            if (data[afterBlock] != '\n') {
                throw new Invalid("length", "the block of \"" + id + "\" is not followed by LF");
            }
            parsed.blocks.add(new Block(id, start, size));
            // The policy check sees exactly the block's bytes, without the trailing LF.
            if (id.equals(POLICY_ID)) {
                checkPolicy(data, start, size);
            }
            // count the lines inside the block
            for (int i = start; i < afterBlock; i++) {
                if (data[i] == '\n') {
                    reader.line++;
                }
            }
            // Jumps the cursor over the block and its LF, so the next call to next() reads the
            // following header.
            reader.pos = afterBlock + 1;
            reader.line++;   // the block's LF ended a line
        }
        // "end" directly after the issued line is refused here.
        if (parsed.blocks.isEmpty()) {
            throw new Invalid("no-server", "the list holds no server block");
        }
        parsed.signedLength = reader.pos;   // body: magic through "end"

        // sig lines to the end
        if (reader.pos >= data.length) {
            throw new Invalid("no-signature", "nothing follows \"end\"");
        }
        while (reader.pos < data.length) {
            // Probing for an LF before next() separates a first line after "end" without LF
            // (unterminated) from stray bytes after valid sig lines (trailing).
            if (reader.findLf(reader.pos) < 0) {
                if (parsed.sigs.isEmpty()) {
                    throw new Invalid("unterminated", "the line after \"end\" has no LF");
                }
                throw new Invalid("trailing", "bytes follow the last sig line");
            }
            String item = reader.next("a sig line");
            Matcher sigMatcher = SIG.matcher(item);
            // The text must be a whole number of base64 quads: "sig abc" matches SIG but has 3
            // characters and is reported as sig-format.
            if (sigMatcher.matches() && sigMatcher.group(1).length() % 4 == 0
                    && sigMatcher.group(1).length() <= MAX_SIG_TEXT) {
                parsed.sigs.add(sigMatcher.group(1));
                continue;
            }
            if (item.startsWith("sig ") || item.equals("sig")) {
                throw new Invalid("sig-format", "line " + reader.line + ": a sig line is \"sig <base64>\"");
            }
            // Once one sig line has been read, any non-sig line is trailing data; before that it
            // means the signature is absent.
            if (!parsed.sigs.isEmpty()) {
                throw new Invalid("trailing", "line " + reader.line + " follows the last sig line");
            }
            throw new Invalid("no-signature", "line " + reader.line + " after \"end\" is not a sig line");
        }

        return parsed;
    }

    /**
     * A fresh KeyFactory is made per entry. The result can be empty, and then verifies always
     * returns false.
     */
    static List<PublicKey> keys(String[] base64) {
        List<PublicKey> keys = new ArrayList<>();
        for (String item : base64) {
            try {
                KeyFactory factory = KeyFactory.getInstance("EC");
                keys.add(factory.generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(item))));
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // a key that cannot be loaded verifies nothing
            }
        }
        return keys;
    }

    /**
     * True when any sig line verifies the first {@code signedLength} bytes of
     * {@code body} under any of the keys.
     */
    static boolean verifies(byte[] body, Parsed parsed, List<PublicKey> keys) {
        // A sig that is not decodable base64 is skipped; the first sig and key pair that verifies
        // ends the search.
        for (String sigItem : parsed.sigs) {
            byte[] sig;
            try {
                sig = Base64.getDecoder().decode(sigItem);
            } catch (IllegalArgumentException e) {
                continue;
            }
            for (PublicKey key : keys) {
                try {
                    // Each attempt gets its own verifier. Only bytes 0 to signedLength-1 are fed
                    // to it, so the sig lines never sign themselves.
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(key);
                    verifier.update(body, 0, parsed.signedLength);
                    if (verifier.verify(sig)) {
                        return true;
                    }
                } catch (GeneralSecurityException | RuntimeException ignored) {
                    // try the next key
                }
            }
        }
        return false;
    }

    /**
     * Parses and verifies; on failure the reason goes to {@code reason}, when given, and
     * null comes back.
     */
    static Parsed check(byte[] data, List<PublicKey> keys, StringBuilder reason) {
        Parsed parsed;
        try {
            // Verification can only follow parsing, since signedLength and the sig list come from
            // parse.
            parsed = parse(data);
        } catch (Invalid invalid) {
            if (reason != null) {
                reason.append(invalid.getMessage());
            }
            return null;
        }
        if (!verifies(data, parsed, keys)) {
            if (reason != null) {
                // Parse failures supply their own "code: detail" text; this branch supplies the
                // bad-signature reason in the same shape.
                reason.append("bad-signature: none of the ").append(parsed.sigs.size())
                        .append(" sig line(s) verifies");
            }
            return null;
        }
        return parsed;
    }

    /** the copied block bytes, null when the list holds no such block */
    static byte[] blockBytes(byte[] data, Parsed parsed, String id) {
        // The offsets refer to the array that was parsed, so data must be that same array.
        Block block = parsed.block(id);
        if (block == null) {
            return null;
        }
        // A copy of the block, so the caller cannot change the list bytes through the result.
        byte[] out = new byte[block.length];
        System.arraycopy(data, block.offset, out, 0, block.length);
        return out;
    }
}
