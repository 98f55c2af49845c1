/*
 * The servers this build offers, from the table that ships in assets/servers.ini: one [id]
 * section each, with the server's name, its patch list, patch files and base level addresses, and
 * sp3 for a server whose data comes as Pak 3. Each server keeps its data in a directory of its own
 * under root(). The game writes the chosen server's id to root/server.id; until then, and for an
 * id the table does not hold, the first server of the table is the current one.
 */
package com.elritix.ragnarok;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ServerProfile {

    static final String ASSET = "servers.ini";
    /** The chosen server's id, in root(). */
    static final String CHOICE_FILE = "server.id";
    /** The ids that ServerListRule accepts. */
    private static final Pattern ID = Pattern.compile("[a-z0-9]{1,16}");

    final String id;
    final String name;
    /** The patch list, the patch files and the base level; null when the table names none. */
    final String list;
    final String files;
    final String base;
    final String sp3;

    private ServerProfile(String id, Map<String, String> values) {
        this.id = id;
        this.name = values.containsKey("name") ? values.get("name") : id;
        this.list = values.get("list");
        this.files = values.get("files");
        this.base = values.get("base");
        this.sp3 = values.get("sp3");
    }

    /** The chosen server, or the table's first. Throws IllegalStateException without a table. */
    static ServerProfile current(Context context) {
        List<ServerProfile> servers = all(context);
        String chosen = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(root(context), CHOICE_FILE)), StandardCharsets.UTF_8))) {
            chosen = in.readLine();
        } catch (IOException noChoice) {
            // No choice yet: the first server.
        }
        for (ServerProfile server : servers) {
            if (chosen != null && server.id.equals(chosen.trim())) return server;
        }
        return servers.get(0);
    }

    /** Every server of the table, in its order. Throws IllegalStateException without one. */
    static List<ServerProfile> all(Context context) {
        List<ServerProfile> servers = new ArrayList<>();
        String id = null;
        Map<String, String> values = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    if (id != null) servers.add(new ServerProfile(id, values));
                    id = line.substring(1, line.length() - 1).trim();
                    // A section whose id ServerListRule would refuse is left out.
                    if (!ID.matcher(id).matches()) id = null;
                    values = new HashMap<>();
                    continue;
                }
                int mark = line.indexOf('=');
                if (id == null || line.startsWith("#") || mark <= 0) continue;
                String value = line.substring(mark + 1).trim();
                if (!value.isEmpty()) values.put(line.substring(0, mark).trim(), value);
            }
        } catch (IOException e) {
            throw new IllegalStateException("assets/" + ASSET + " could not be read", e);
        }
        if (id != null) servers.add(new ServerProfile(id, values));
        if (servers.isEmpty()) throw new IllegalStateException("assets/" + ASSET + " names no server");
        return servers;
    }

    /** The directory that holds every server's data, made when it is missing. */
    static File root(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        root.mkdirs();
        return root;
    }

    File directory(Context context) {
        return new File(root(context), id);
    }

    /** Whether the game is patched from this server's patch list. */
    boolean patches() {
        return list != null && files != null;
    }

    @Override
    public String toString() {
        return id + " (" + name + ")";
    }
}
