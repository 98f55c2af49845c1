package com.elritix.ragnarok;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Turns missing-<pid>.txt records into JSON batches.
final class MissingFiles {
	private MissingFiles() {}

	static final String PREFIX = "missing-";
	// Most file rows kept per batch.
	static final int MAX_FILES = 300;

	// The "missing" address next to a path whose last segment is exactly "crash"; null otherwise.
	static String url(String directory) {
		// Example: "a/b/crash" gives "a/b/missing"; "a/crash/x" and "crash" give null.
		if (directory == null) return null;
		int slash = directory.lastIndexOf('/');
		if (slash < 0 || !directory.substring(slash + 1).equals("crash")) return null;
		return directory.substring(0, slash + 1) + "missing";
	}

	// The pid in a missing-<pid>.txt file name, or -1 when the name doesn't match.
	static int pidOf(String name) {
		if (!name.startsWith(PREFIX) || !name.endsWith(".txt")) return -1;
		// Example: "missing-42.txt" gives 42; "missing-.txt" and "missing-4a.txt" give -1.
		try { return Integer.parseInt(name.substring(PREFIX.length(), name.length() - 4)); }
		catch (NumberFormatException notAllDigits) { return -1; }
	}

	// Splits a tab-separated body into batches: each "H\t1" header line starts a batch, and the
	// "F" lines after it (at least nine fields, up to MAX_FILES) become its file rows. Lines
	// before the first header are ignored. batchId digests the header and accepted lines.
	static List<String> batches(String body, String installId, String platform) {
		List<String> out = new ArrayList<String>();
		List<Map<String, Object>> rows = null;
		String[] head = null;
		StringBuilder evidence = null;
		// The -1 limit keeps trailing empty fields and lines, so field indexes stay fixed.
		for (String line : body.split("\n", -1)) {
			// Strips the CR of CRLF line ends so the last field compares cleanly.
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			String[] f = line.split("\t", -1);
			if (f[0].equals("H") && f.length >= 2 && f[1].equals("1")) {
				// Flushes the batch in progress before a new header replaces it.
				add(out, head, rows, evidence, installId, platform);
				rows = new ArrayList<Map<String, Object>>();
				evidence = new StringBuilder(line).append('\n');
				head = f;
			} else if (f[0].equals("F") && f.length >= 9 && head != null
					&& rows.size() < MAX_FILES) {
				Map<String, Object> row = file(f);
				// Only accepted rows enter the evidence, so rejected lines do not affect batchId.
				if (row != null) { rows.add(row); evidence.append(line).append('\n'); }
			}
		}
		// Flushes the last batch, which has no following header to trigger it.
		add(out, head, rows, evidence, installId, platform);
		return out;
	}

	private static Map<String, Object> file(String[] f) {
		long first;
		// A non-numeric time field drops the whole row; a time of 0 or less keeps the row but
		// omits "time".
		try { first = Long.parseLong(f[1]); }
		catch (NumberFormatException notANumber) { return null; }
		if (f[8].isEmpty() && f[7].isEmpty()) return null; // neither opened nor shown: no row
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("requested", f[6]);
		row.put("opened", f[7]);
		row.put("shown", f[8]);
		row.put("listed", f[2].equals("1"));
		if (first > 0) row.put("time", CrashReport.isoTime(first));
		if (!f[3].isEmpty()) row.put("mode", f[3]);
		if (!f[4].isEmpty()) row.put("map", f[4]);
		Long job = number(f[5]);
		if (job != null && job >= 0) row.put("job", job);
		return row;
	}

	private static void add(List<String> out, String[] head, List<Map<String, Object>> rows,
			StringBuilder evidence, String installId, String platform) {
		// A header with no accepted file rows produces no batch.
		if (head == null || rows == null || rows.isEmpty()) return;
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("schema", 1L);
		body.put("batchId", batchId(installId, evidence.toString()));
		if (installId != null) body.put("installId", installId);
		if (platform != null) body.put("platform", platform);
		Map<String, Object> app = new LinkedHashMap<String, Object>();
		app.put("versionName", field(head, 2));
		Long code = number(field(head, 3));
		if (code != null && code > 0) app.put("versionCode", code);
		putKnown(app, "server", field(head, 4));
		putKnown(app, "buildId", field(head, 5));
		putKnown(app, "commit", field(head, 6));
		body.put("app", app);
		body.put("files", rows);
		out.add(CrashReport.toJson(body));
	}

	// A UUID-formatted (version 4, variant bits) id from the SHA-256 of the install id, a zero
	// byte and the body; the same input always gives the same id.
	static String batchId(String installId, String body) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// String.valueOf turns a null install id into "null", so the digest still runs.
			digest.update(String.valueOf(installId).getBytes(StandardCharsets.UTF_8));
			// The zero byte separates install id from body, so shifting characters between them
			// changes the id.
			digest.update((byte) 0);
			byte[] bytes = digest.digest(body.getBytes(StandardCharsets.UTF_8));
			// Sets the version nibble to 4.
			bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
			// Sets the variant bits to 10.
			bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
			StringBuilder out = new StringBuilder(36);
			// Only the first 16 of the 32 digest bytes are used; example: 8-4-4-4-12 hex digits,
			// 36 characters.
			for (int i = 0; i < 16; i += 1) {
				if (i == 4 || i == 6 || i == 8 || i == 10) out.append('-');
				out.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
				out.append(Character.forDigit(bytes[i] & 0xf, 16));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private static String field(String[] f, int index) {
		// Short header lines yield empty values instead of an index error.
		return index < f.length ? f[index] : "";
	}

	private static void putKnown(Map<String, Object> o, String key, String value) {
		if (value != null && !value.isEmpty()) o.put(key, value);
	}

	private static Long number(String value) {
		try { return Long.parseLong(value); }
		catch (NumberFormatException notANumber) { return null; }
	}
}
