/*
 * The failed-start screen's texts and its way to another server. The game names the step it
 * stopped at (data, graphics, network or window); any other step reads as a failure before the
 * login screen.
 */
package com.elritix.ragnarok;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

final class StartFailure {

    /** Asks the game to let the player choose the server again, in ServerProfile.root. */
    static final String ASK_FILE = "server.ask";

    private StartFailure() {}

    /** Another server can be offered only when the table holds more than one. */
    static boolean offersServerChoice(List<ServerProfile> servers) {
        return servers != null && servers.size() > 1;
    }

    /** The status line with the server's name; without a name, the general failure. */
    static String message(UpdateStrings strings, String serverName) {
        if (serverName == null || serverName.isEmpty()) return strings.startFailedOther;
        return String.format(strings.startFailedFormat, serverName);
    }

    /** The step's reason, then the way on: another server, or later. */
    static String hint(UpdateStrings strings, String step, boolean offersChoice) {
        String reason;
        if ("data".equals(step)) reason = strings.startFailedData;
        else if ("graphics".equals(step)) reason = strings.startFailedGraphics;
        else if ("network".equals(step)) reason = strings.startFailedNetwork;
        else if ("window".equals(step)) reason = strings.startFailedWindow;
        else reason = strings.startFailedOther;
        return reason + " " + (offersChoice ? strings.startFailedChoose : strings.startFailedLater);
    }

    /** Writes root/server.ask; false when it could not be written. */
    static boolean writeAsk(File root) {
        try (FileOutputStream out = new FileOutputStream(new File(root, ASK_FILE))) {
            out.write('\n');
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
