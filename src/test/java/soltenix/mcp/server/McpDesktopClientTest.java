/*
 * Drives McpDesktopClient.call against a FakeDesktop, and the launchers with recording process
 * starters, to check discovery, retries, error mapping and the start of the app.
 */
package soltenix.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltenix.mcp.contract.McpDiscovery;

class McpDesktopClientTest {
    @TempDir
    Path folder;

    /**
     * Each call goes out with empty arguments and the label "test", and the reply's error flag is
     * folded into its data as isError, so one object carries everything the assertions read.
     */
    private static JSONObject call(McpDesktopClient client, String tool) {
        McpDesktopClient.Reply reply = client.call(tool, new JSONObject(), "test", 0);
        return reply.data.put("isError", reply.error);
    }

    private static void assertError(String code, String message, JSONObject reply) {
        assertTrue(reply.getBoolean("isError"));
        assertEquals(code, reply.getString("errorCode"));
        assertEquals(message, reply.getString("errorMessage"));
    }

    @Test
    void desktopErrorBodyMapsToItsCode() throws Exception {
        // The fake answers 503 with errorCode BUSY for get_run and with the unknown name OTHER for
        // any other tool.
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("endpoint.json"),
                (request, authorization) -> new FakeDesktop.Answer(503, new JSONObject()
                        .put("errorCode", request.getString("name").equals("get_run") ? "BUSY" : "OTHER")
                        .put("errorMessage", "Busy now").toString()))) {
            JSONObject busy = call(desktop.client(), "get_run");
            assertError("BUSY", "Busy now", busy);
            // BUSY is declared retryable in McpErrorCode, and the reply carries that flag as
            // retryable.
            assertTrue(busy.getBoolean("retryable"));
            // An errorCode the client does not know is not passed on, and the test expects the
            // call to count as an unreachable desktop.
            assertError("SESSION_REQUIRED", McpDesktopClient.CANNOT_REACH,
                    call(desktop.client(), "list_runs"));
        }
    }

    @Test
    void unauthorizedRereadsDiscoveryAndRetriesOnce() throws Exception {
        String fresh = "b".repeat(40);
        AtomicInteger refusals = new AtomicInteger();
        // The answer function must publish through the desktop that is still being constructed, so
        // it reaches it through this one-slot array, filled once the constructor returns.
        FakeDesktop[] restarted = new FakeDesktop[1];
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("endpoint.json"),
                (request, authorization) -> {
                    if (authorization.equals("Bearer " + fresh)) {
                        return new FakeDesktop.Answer(200, "{\"ok\":true}");
                    }
                    // Only the first refusal publishes a fresh token, as a restarted desktop does.
                    if (refusals.incrementAndGet() == 1) {
                        restarted[0].publish(fresh);
                    }
                    return new FakeDesktop.Answer(401, null);
                })) {
            restarted[0] = desktop;
            // The first call is refused, and during that refusal the fake publishes a fresh token;
            // the client rereads discovery, its retry carries the fresh token, and exactly two
            // calls arrive.
            assertFalse(call(desktop.client(), "get_run").getBoolean("isError"));
            assertEquals(2, desktop.calls.size());

            // The fake never accepts this token, and the refusal count is past 1, so nothing fresh
            // is published; one retry then ends in UNAUTHORIZED, taking the total from 2 to 4, so
            // the client retries only once.
            desktop.publish("c".repeat(40));
            assertError("UNAUTHORIZED", McpDesktopClient.NOT_ACCEPTED, call(desktop.client(), "get_run"));
            assertEquals(4, desktop.calls.size());
        }
    }

    @Test
    void disabledMarkerWithNothingPublishedTurnsMcpOff() throws Exception {
        Path discovery = folder.resolve("endpoint.json");
        // Only the disabled marker exists, with no discovery file, and NO_LAUNCH would fail the
        // test, so the client must report MCP as off without trying to start the app.
        Files.writeString(McpDiscovery.disabledMarker(discovery), "");
        McpDesktopClient client = new McpDesktopClient(discovery, null, FakeDesktop.NO_LAUNCH,
                1_000, Duration.ZERO);
        assertError("SESSION_REQUIRED", McpDesktopClient.MCP_OFF, call(client, "get_run"));
    }

    @Test
    void existingMirrorFolderIsReadInstead() throws Exception {
        // The fake publishes only to mirror.json, absent.json never exists and the launcher
        // declines, so a successful call shows that the client read the mirror path it was given
        // as its second argument.
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("mirror.json"))) {
            McpDesktopClient client = new McpDesktopClient(folder.resolve("absent.json"),
                    desktop.discovery, probe -> false, 1_000, Duration.ZERO);
            assertFalse(call(client, "get_run").getBoolean("isError"));
        }
    }

    @Test
    void lostReplyForMutationLeavesResultUnknown() throws Exception {
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("endpoint.json"),
                (request, authorization) -> new FakeDesktop.Answer(500, null))) {
            McpDesktopClient client = desktop.client();
            // Each mutating tool whose reply is lost gets RESULT_UNKNOWN with a message naming how
            // to check; get_run, a read, gets SESSION_REQUIRED instead, which McpErrorCode marks
            // as retryable.
            assertError("RESULT_UNKNOWN", "The result is unknown. Check what happened before"
                    + " deciding whether to run again.", call(client, "run_automation"));
            assertError("RESULT_UNKNOWN", "SolteNix could not confirm the repair answer."
                    + " Call get_run to check the run.", call(client, "choose_repair"));
            assertEquals("RESULT_UNKNOWN", call(client, "save_automation").getString("errorCode"));
            assertError("RESULT_UNKNOWN", "The result is unknown. Check list_webhooks before"
                    + " trying again.", call(client, "delete_webhook"));
            assertError("SESSION_REQUIRED", McpDesktopClient.CANNOT_REACH, call(client, "get_run"));
        }
    }

    /** Records each command it is asked to start and starts `exit <code>` in its place. */
    private static McpDesktopClient.ProcessStarter recorder(List<List<String>> started, int exit) {
        // The command is recorded before anything starts, and the sh exit code stands for how the
        // real command ended, so these tests need a POSIX shell.
        return builder -> {
            started.add(builder.command());
            return new ProcessBuilder("sh", "-c", "exit " + exit).start();
        };
    }

    /**
     * This builds a fake installation in the temp folder: an empty SolteNix.exe, plus the
     * background shortcut with any parent folders it needs.
     */
    private Path installation() throws IOException {
        Files.writeString(folder.resolve("SolteNix.exe"), "");
        Path shortcut = folder.resolve(McpDesktopClient.BACKGROUND_SHORTCUT);
        Files.createDirectories(shortcut.getParent());
        Files.writeString(shortcut, "");
        return folder;
    }

    @Test
    void installationLauncherHandsOffOrStartsDirectlyButNotDuringSetup() throws Exception {
        Path installation = installation();
        List<List<String>> started = new ArrayList<>();
        // With exit 0, the only command started is explorer opening the background shortcut.
        assertTrue(McpDesktopClient.installationLauncher(installation, recorder(started, 0))
                .launch(wait -> false));
        assertEquals(List.of(List.of(McpDesktopClient.explorer().toString(),
                installation.resolve(McpDesktopClient.BACKGROUND_SHORTCUT).toString())), started);

        started.clear();
        // With exit 2 from explorer, the launcher falls back to starting SolteNix.exe with
        // --background directly, the second command recorded, and launch still returns true.
        assertTrue(McpDesktopClient.installationLauncher(installation, recorder(started, 2))
                .launch(wait -> false));
        assertEquals(List.of(installation.resolve("SolteNix.exe").toString(), "--background"),
                started.get(1));

        started.clear();
        // A marker holding this live process's pid means setup is running, so the client reports
        // BUSY and the recorder sees no start.
        Files.writeString(installation.resolve(McpDesktopClient.INSTALL_MARKER),
                ProcessHandle.current().pid() + "\n");
        McpDesktopClient client = new McpDesktopClient(folder.resolve("endpoint.json"), null,
                McpDesktopClient.installationLauncher(installation, recorder(started, 0)),
                1_000, Duration.ZERO);
        assertError("BUSY", "SolteNix is being updated. Try again shortly.", call(client, "get_run"));
        assertTrue(started.isEmpty());
    }

    @Test
    void installMarkerCountsOnlyWhenFreshAndLiveOrUnreadable() throws Exception {
        Path marker = folder.resolve(McpDesktopClient.INSTALL_MARKER);
        // No marker means no install; unreadable content counts as one; a pid that no live process
        // has (Long.MAX_VALUE) does not; a live pid does, until the file's time is 61 minutes old.
        assertFalse(McpDesktopClient.installInProgress(marker));
        Files.writeString(marker, "not a pid");
        assertTrue(McpDesktopClient.installInProgress(marker));
        Files.writeString(marker, String.valueOf(Long.MAX_VALUE));
        assertFalse(McpDesktopClient.installInProgress(marker));
        Files.writeString(marker, String.valueOf(ProcessHandle.current().pid()));
        assertTrue(McpDesktopClient.installInProgress(marker));
        Files.setLastModifiedTime(marker, FileTime.from(Instant.now().minus(Duration.ofMinutes(61))));
        assertFalse(McpDesktopClient.installInProgress(marker));
    }

    @Test
    void noStartOrNoEndpointAfterStartIsReported() throws Exception {
        // For a jar path in the temp folder, the macOS launcher reports that it started nothing.
        assertFalse(McpDesktopClient.macosLauncher(folder.resolve("mcp-server.jar")).launch(null));
        Path discovery = folder.resolve("endpoint.json");
        // A launcher that returns false gives CANNOT_START, while one that returns true, with no
        // discovery file appearing within the 200 ms given as the last argument, gives
        // STILL_STARTING.
        assertError("SESSION_REQUIRED", McpDesktopClient.CANNOT_START, call(new McpDesktopClient(
                discovery, null, probe -> false, 1_000, Duration.ZERO), "get_run"));
        assertError("SESSION_REQUIRED", McpDesktopClient.STILL_STARTING, call(new McpDesktopClient(
                discovery, null, probe -> true, 1_000, Duration.ofMillis(200)), "get_run"));
    }
}
