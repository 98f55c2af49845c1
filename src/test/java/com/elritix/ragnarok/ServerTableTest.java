/*
 * Covers the server table asset, the patch check that reads a server's list and files addresses
 * from it, and the signed server list that the launcher fetches over https and keeps in the app's
 * files. Some calls go through NativeGame.call, with the member named as a string. Server lists
 * are built and signed here with a test key pair, and the list test puts that key in place of the
 * shipped one in ServerListRule.PRODUCTION_KEYS, then puts the shipped key back in finally.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.elritix.standin.NativeGame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The server table, the patch check that reads its addresses, and the signed server list. */
@RunWith(RobolectricTestRunner.class)
public class ServerTableTest {

    @After
    public void tearDown() {
        Loopback.restoreAssets();
    }

    static PatchCheck.Result check(Context context) throws InterruptedException {
        // Turns the callback into a return value: the result lands in an AtomicReference that
        // await polls, so null means no result came within ten seconds.
        AtomicReference<PatchCheck.Result> answer = new AtomicReference<>();
        PatchCheck.check(context, 4000, answer::set);
        return Loopback.await(answer::get);
    }

    @Test
    public void thePatchCheckDecidesFromTheListServedOnLoopback() throws Exception {
        try (Loopback server = new Loopback()) {
            // The comment line is expected to be skipped; with level 5 installed, 6 and 8 remain,
            // hence two pending patches.
            server.answer("/patch/list.txt", 200, "// patches\n3 a.gpf\n5 b.gpf\n6 c.gpf\n8 d.gpf\n");
            Loopback.asset(ServerProfile.ASSET, "[freya]\nname=Freya\nlist=" + server.url("/patch/list.txt")
                    + "\nfiles=" + server.url("/patch/") + "\n");
            Context app = RuntimeEnvironment.getApplication();
            File data = (File) NativeGame.call("PatchCheck.dataDirectory", app);
            // The data directory is the server's id under the server root.
            assertEquals(new File(ServerProfile.root(app), "freya"), data);
            PatchCheck.Config config = (PatchCheck.Config) NativeGame.call("PatchCheck.readConfig", app);
            // Both addresses are compared in one string, so a failure shows them side by side.
            assertEquals(server.url("/patch/list.txt") + " " + server.url("/patch/"), config.list + " " + config.files);
            data.mkdirs();
            Files.write(new File(data, PatchCheck.MARKER).toPath(), "version=1\n".getBytes());
            Files.write(new File(data, PatchCheck.LEVEL_FILE).toPath(), new byte[] {5, 0, 0, 0});

            PatchCheck.Result owed = check(app);
            assertTrue(owed.reason, owed.dataPhaseDue);
            assertEquals(2, owed.pendingPatches);
            // The check fetched the list once from the loopback server.
            assertEquals("/patch/list.txt", server.next().path);

            // At level 8 the last listed patch is installed, so no data phase is due.
            Files.write(new File(data, PatchCheck.LEVEL_FILE).toPath(), new byte[] {8, 0, 0, 0});
            assertFalse(check(app).dataPhaseDue);
        }
    }

    @Test
    public void aServerWithoutPatchesAndAOneServerTableOfferNothingMore() throws Exception {
        // The second section is expected to be refused, leaving one server; one server offers no
        // choice, and a server without list or files keys gives readConfig null.
        Loopback.asset(ServerProfile.ASSET, "[loki]\nname=Loki\n[Bad Id]\nname=Refused\n");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, ServerProfile.all(app).size());
        assertFalse(StartFailure.offersServerChoice(ServerProfile.all(app)));
        assertEquals(null, NativeGame.call("PatchCheck.readConfig", app));
    }

    /** A server list as the list's signer makes it, with one server block. */
    static String serverList(KeyPair signer, int serial, String id, String block) throws Exception {
        String body = "syphon-serverlist 1\nserial " + serial + "\nissued 2026-12-01T08:00:00Z\nserver " + id + " "
                + block.length() + "\n" + block + "\nend\n";
        // The signature covers the body's ISO-8859-1 bytes, through the end line, and the sig line
        // is appended after it.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update(body.getBytes(StandardCharsets.ISO_8859_1));
        return body + "sig " + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
    }

    /** The block that the game gets for the server, as text. */
    private static String clientInfo(Context app, String id) {
        byte[] block = (byte[]) NativeGame.call("ServerListStore.clientInfoFor", app, id);
        // Null when no block is kept for the id.
        return block == null ? null : new String(block, StandardCharsets.ISO_8859_1);
    }

    /** Starts the launcher, which fetches the list, and waits for the fetch's verdict in the log. */
    private static void launchUntilLogged(Loopback lists, String verdict) throws InterruptedException {
        // Clearing the log first keeps a verdict from an earlier launch from satisfying the wait.
        ShadowLog.clear();
        LauncherGatesTest.launch(LauncherGatesTest.launcherIntent());
        Loopback.Request fetch = lists.next();
        assertEquals("GET /v1/serverlist.txt", fetch.method + " " + fetch.path);
        assertNotNull(verdict, Loopback.await(() -> ShadowLog.getLogsForTag("RagnarokLauncher").stream()
                .anyMatch(log -> log.msg.startsWith("server list: " + verdict)) ? true : null));
    }

    @Test
    public void theLauncherKeepsOnlyAServerListSignedWithTheShippedKeyAndTheGameReadsItsBlock() throws Exception {
        KeyPair signer = UpdateSignatureTest.keyPair();
        Context app = RuntimeEnvironment.getApplication();
        File kept = new File(app.getFilesDir(), ServerListStore.CACHE);
        byte[] three = serverList(signer, 3, "gemstone", "<clientinfo>three</clientinfo>")
                .getBytes(StandardCharsets.ISO_8859_1);
        // A list with serial 3 is kept before the launcher starts.
        Files.write(kept.toPath(), three);
        SigningGate.genuine();
        String shipped = ServerListRule.PRODUCTION_KEYS[0];
        try (Loopback lists = Loopback.https()) {
            lists.answer("/v1/serverlist.txt", 200, serverList(signer, 5, "gemstone", "<clientinfo>five</clientinfo>"));
            // Signed with the test key, the fetched serial 5 fails against the shipped key; the
            // kept file stays byte for byte, and not even the kept block reaches the game.
            launchUntilLogged(lists, "the fetched list is not used: bad-signature");
            assertArrayEquals(three, Files.readAllBytes(kept.toPath()));
            assertNull(clientInfo(app, "gemstone"));

            // The same lists with the test's key in the shipped key's place.
            ServerListRule.PRODUCTION_KEYS[0] = Base64.getEncoder().encodeToString(signer.getPublic().getEncoded());
            // With the key swapped, the kept serial 3 now verifies and is served; the fetched
            // serial 5 then replaces it, and an id missing from the list gets null.
            assertEquals("<clientinfo>three</clientinfo>", clientInfo(app, "gemstone"));
            launchUntilLogged(lists, "serial 5 kept");
            assertEquals("<clientinfo>five</clientinfo>", clientInfo(app, "gemstone"));
            assertNull(clientInfo(app, "freya"));

            lists.answer("/v1/serverlist.txt", 200, serverList(signer, 4, "gemstone", "<clientinfo>four</clientinfo>"));
            // A serial below the kept one is refused, so the game still reads serial 5's block.
            launchUntilLogged(lists, "the fetched serial 4 is below the kept 5");
            assertEquals("<clientinfo>five</clientinfo>", clientInfo(app, "gemstone"));
        } finally {
            // Restores the shipped key even when an assertion fails, since PRODUCTION_KEYS is a
            // static array that every other test sees.
            ServerListRule.PRODUCTION_KEYS[0] = shipped;
            SigningGate.unchecked();
        }
    }
}
