/*
 * Runs the app as two processes in turn and checks what the later start posts to the URL named in
 * the crash config asset. Process 1000 launches the launcher, leaves its start trace and is given
 * an exit record. Process 2000 then launches again, and the loopback server receives the gzip
 * report and answers with a chosen status. Between runs, process() waits for CrashReporter's pass
 * to end and clears the statics of CrashReporter and StartTrace, so each run starts like a new
 * process. The tests then check which reports and logs stay in the reporter's directory.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;

/** Crash and missing-file reports of one process, posted by the next start to crash.ini's url. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {
    private Thread.UncaughtExceptionHandler systemHandler;
    private final List<Throwable> handedOn = new ArrayList<>();
    private Loopback server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors that the app's crash handler hands on land in this list instead of the JVM's own
        // handler, so a test can count them.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        // Fixed device fields, so the report can be checked for the model.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setDevice("shiba");
        SigningGate.genuine();
        server = new Loopback();
        Loopback.asset(CrashReporter.CONFIG_ASSET, "url=" + server.url("/v1/crash") + "\n");
        dir = CrashReporter.directory(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any pass still running before the server closes and the shared state is put
        // back.
        process(0);
        server.close();
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        Loopback.restoreAssets();
        SigningGate.unchecked();
    }

    /** Once the last pass is over, the app runs as a new process: its own pid and fresh statics. */
    private static void process(int pid) throws InterruptedException {
        // Waits until CrashReporter's running flag reads false, so no pass from the previous run
        // overlaps the next one.
        assertNotNull(Loopback.await(() -> SigningGate.getStatic(CrashReporter.class, "running").equals(false) ? true : null));
        ShadowProcess.setPid(pid);
        // Null and zero are what these fields hold in a freshly loaded class, so the next launch
        // starts from the state that a new process would have.
        for (String name : new String[] {"url", "urlRead", "handler", "running"}) SigningGate.setStatic(CrashReporter.class, name, null);
        SigningGate.setStatic(CrashReporter.class, "lastPass", 0L);
        SigningGate.setStatic(StartTrace.class, "watch", null);
        SigningGate.setStatic(StartTrace.class, "fileBegun", null);
        SigningGate.freshDevice();
    }

    /** Process 1000 starts and leaves its start trace; the system records how it ended. */
    private void firstStartEnds(int reason) throws Exception {
        process(1000);
        LauncherGatesTest.launch(LauncherGatesTest.launcherIntent());
        // The test waits for both files from the launch before it makes the process end.
        assertNotNull(Loopback.await(() -> new File(dir, "exits.txt").exists() ? true : null));
        File trace = new File(dir, "start-1000.txt");
        assertNotNull(Loopback.await(() -> read(trace).contains("launcher created") ? true : null));
        if (reason == ApplicationExitInfo.REASON_CRASH) {
            // Sends a main-thread crash through the handler that the launch installed; exactly one
            // error in the collector shows that it was handed on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                    new IllegalStateException("a crash on the main thread"));
            assertEquals(1, handedOn.size());
        }
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // The exit record is dated one second past the current clock.
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(1000)
                .setReason(reason).setTimestamp(ShadowSystem.currentTimeMillis() + 1000).build());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception missing) {
            return "";
        }
    }

    /** The next start, as process 2000, with the server answering path with status; what it posts there, unzipped. */
    private String nextStart(String path, int status) throws Exception {
        server.answer(path, status, "");
        process(2000);
        LauncherGatesTest.launch(LauncherGatesTest.launcherIntent());
        Loopback.Request request = server.next();
        assertEquals("POST " + path, request.method + " " + request.path);
        // The body is unpacked so that the tests can search its JSON text.
        assertEquals("gzip", request.headers.get("Content-encoding").get(0));
        return new String(Loopback.readAll(new GZIPInputStream(new ByteArrayInputStream(request.body))), StandardCharsets.UTF_8);
    }

    private String[] waiting() {
        return dir.list((folder, name) -> name.startsWith("report-"));
    }

    @Test
    public void aCrashOfTheLauncherIsReportedOnTheNextStart() throws Exception {
        firstStartEnds(ApplicationExitInfo.REASON_CRASH);
        String report = nextStart("/v1/crash", 200);
        for (String field : new String[] {"\"package\":\"com.elritix.ragnarok\"", "\"model\":\"Pixel 8\"",
                "\"mode\":\"launcher\"", "\"kind\":\"java\"", "\"pid\":1000", "\"thread\":\"" + Looper.getMainLooper().getThread().getName(),
                "\"exception\":\"java.lang.IllegalStateException\"", "a crash on the main thread",
                "\"reason\":\"REASON_CRASH\"", "\"text\":\"launcher created\""}) {
            assertTrue(field + " in " + report, report.contains(field));
        }
        // A 200 answer uses up the report: afterwards none waits, and no file of process 1000 is
        // left.
        process(2000);
        assertArrayEquals(new String[0], waiting());
        assertEquals(0, dir.list((folder, name) -> name.endsWith("-1000.txt")).length);
    }

    @Test
    public void aStartThatDiedIsKeptAfterA500AndDroppedAfterA400() throws Exception {
        firstStartEnds(ApplicationExitInfo.REASON_ANR);
        String report = nextStart("/v1/crash", 500);
        assertTrue(report, report.contains("\"kind\":\"anr\"") && report.contains("\"text\":\"launcher created\""));
        process(2000);
        // After the 500 the report still waits in the directory.
        assertEquals(1, waiting().length);

        // The resend is exactly the first report; the 400 that answers it drops the report.
        assertEquals(report, nextStart("/v1/crash", 400));
        process(2000);
        assertArrayEquals(new String[0], waiting());
    }

    @Test
    public void aMissingFileLogGoesAsOneBatch() throws Exception {
        assertTrue(dir.mkdirs());
        // A tab-separated H header and two F entries. The header's fields become the app object
        // asserted below: version 1.0, code 1, server gemstone, build b7, commit c0ffee.
        Files.write(new File(dir, "missing-1000.txt").toPath(), ("H\t1\t1.0\t1\tgemstone\tb7\tc0ffee\n"
                + "F\t1700000000000\t1\tstream\tprontera\t7\tdata\\sprite\\poring.spr\tdata\\sprite\\poring.spr\t\n"
                + "F\tlater\t0\t\t\t\tdata\\gone.bmp\t\tdata\\gone.bmp\n").getBytes(StandardCharsets.UTF_8));
        String batch = nextStart("/v1/missing", 201);
        assertTrue(batch, batch.contains("\"app\":{\"versionName\":\"1.0\",\"versionCode\":1,\"server\":\"gemstone\",\"buildId\":\"b7\",\"commit\":\"c0ffee\"}"));
        assertTrue(batch, batch.contains("\"files\":[{\"requested\":\"data\\\\sprite\\\\poring.spr\""));
        // The files array closes after the first entry, so the second F line, with its non-numeric
        // time, is not in the batch.
        assertTrue(batch, batch.contains("\"map\":\"prontera\",\"job\":7}]"));
        process(2000);
        // The 201 answer removes the missing-file log.
        assertEquals(0, dir.list((folder, name) -> name.startsWith("missing-")).length);
    }
}
