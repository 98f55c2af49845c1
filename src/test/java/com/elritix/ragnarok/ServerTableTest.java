package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server table and the patch check that reads its addresses. */
@RunWith(RobolectricTestRunner.class)
public class ServerTableTest {

    @After
    public void tearDown() {
        Loopback.restoreAssets();
    }

    static PatchCheck.Result check(Context context) throws InterruptedException {
        AtomicReference<PatchCheck.Result> answer = new AtomicReference<>();
        PatchCheck.check(context, 4000, answer::set);
        return Loopback.await(answer::get);
    }

    @Test
    public void thePatchCheckDecidesFromTheListServedOnLoopback() throws Exception {
        try (Loopback server = new Loopback()) {
            server.answer("/patch/list.txt", 200, "// patches\n3 a.gpf\n5 b.gpf\n6 c.gpf\n8 d.gpf\n");
            Loopback.asset(ServerProfile.ASSET, "[freya]\nname=Freya\nlist=" + server.url("/patch/list.txt")
                    + "\nfiles=" + server.url("/patch/") + "\n");
            Context app = RuntimeEnvironment.getApplication();
            File data = PatchCheck.dataDirectory(app);
            assertEquals(new File(ServerProfile.root(app), "freya"), data);
            data.mkdirs();
            Files.write(new File(data, PatchCheck.MARKER).toPath(), "version=1\n".getBytes());
            Files.write(new File(data, PatchCheck.LEVEL_FILE).toPath(), new byte[] {5, 0, 0, 0});

            PatchCheck.Result owed = check(app);
            assertTrue(owed.reason, owed.dataPhaseDue);
            assertEquals(2, owed.pendingPatches);
            assertEquals("/patch/list.txt", server.next().path);

            Files.write(new File(data, PatchCheck.LEVEL_FILE).toPath(), new byte[] {8, 0, 0, 0});
            assertFalse(check(app).dataPhaseDue);
        }
    }

    @Test
    public void aServerWithoutPatchesAndAOneServerTableOfferNothingMore() throws Exception {
        Loopback.asset(ServerProfile.ASSET, "[loki]\nname=Loki\n[Bad Id]\nname=Refused\n");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, ServerProfile.all(app).size());
        assertFalse(StartFailure.offersServerChoice(ServerProfile.all(app)));
        assertEquals(null, PatchCheck.readConfig(app));
    }
}
