/*
 * Forwards one MCP tool call over loopback HTTP to the desktop app, which it finds through a JSON
 * discovery file and starts when no usable endpoint is published. call gets an endpoint from
 * discover, posts the request with send, and on a refused connection or a 401 rereads discovery
 * and sends once more; each failure becomes a Reply error carrying a McpErrorCode and a user
 * message. discover polls readEndpoint, which validates the discovery file; if no usable endpoint
 * is found, it asks the platform DesktopLauncher to start the app and then waits up to startupWait
 * for an endpoint different from the refused one. On Windows the launcher refuses to start the app
 * while an install marker names a live setup process. The only shared state is the paths, launcher
 * and timeouts fixed by the constructor.
 */
package soltenix.mcp.server;

import soltenix.mcp.contract.McpDiscovery;
import soltenix.mcp.contract.McpErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxies one MCP call to the discovered SolteNix desktop app.
 *
 * <p>Every protocol request presents the bearer token read from discovery
 * immediately before the request is sent.
 */
final class McpDesktopClient {
    private static final String CALL_PATH = "/api/mcp/v1/tools/call";
    /**
     * Default polling bound used by installed; discover waits this long for an endpoint after a
     * launch it reports as attempted.
     */
    private static final Duration STARTUP_WAIT = Duration.ofSeconds(60);
    /**
     * How long the Windows launcher waits for Explorer to exit before treating the start as under
     * way.
     */
    private static final Duration EXPLORER_EXIT_WAIT = Duration.ofSeconds(2);
    /**
     * Bound handed to the startup probe when Explorer exits with code 1.
     */
    private static final Duration EXPLORER_HANDOFF_WAIT = Duration.ofSeconds(10);
    // Read timeout for calls that pass no wait budget of their own.
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 115_000;

    // Reply strings shown to the user.
    static final String STILL_STARTING =
            "SolteNix is still starting. Try again in a moment.";
    /**
     * Used when the disabled marker exists with no endpoint published, or when discovery is gone
     * after a 401.
     */
    static final String MCP_OFF =
            "Local MCP is turned off in SolteNix Settings. Turn it on, then try again.";
    /**
     * Used for a refused endpoint that is not replaced, for interrupts, for I/O or JSON failures,
     * and for calls without a usable reply that change no state.
     */
    static final String CANNOT_REACH =
            "Could not reach SolteNix. Make sure it is running, then try again.";
    /**
     * Chosen when the launcher fails or cannot start the app and no endpoint had been refused.
     */
    static final String CANNOT_START =
            "Could not start SolteNix. Open SolteNix yourself (install it first if needed), then try again.";
    /**
     * Returned only after the request sent with refreshed discovery also gets HTTP 401.
     */
    static final String NOT_ACCEPTED =
            "SolteNix did not accept the connection. Restart SolteNix, then try again.";
    /**
     * Used for run_automation and stop_run when the connection opened but no usable reply came
     * back.
     */
    private static final String CHECK_RUN =
            "The result is unknown. Check what happened before deciding whether to run again.";
    /**
     * Used only for choose_repair after a lost reply.
     */
    private static final String CHECK_REPAIR =
            "SolteNix could not confirm the repair answer. Call get_run to check the run.";
    /**
     * Used for any AUTHORING_MUTATIONS name after a lost reply.
     */
    private static final String CHECK_AUTHORING =
            "The result is unknown. Check the authoring status before deciding whether to call again.";
    // Authoring calls whose outcome a lost reply leaves unknown.
    private static final Set<String> AUTHORING_MUTATIONS = Set.of(
            "start_recording",
            "begin_describe",
            "begin_revision",
            "save_automation",
            "cancel_authoring");

    // Lifecycle writes whose outcome a lost reply leaves unknown.
    private static final Set<String> SCHEDULE_MUTATIONS =
            Set.of("create_schedule", "delete_schedule");
    /**
     * Paired with list_webhooks in the unknown-result message built in send.
     */
    private static final Set<String> WEBHOOK_MUTATIONS =
            Set.of("create_webhook", "delete_webhook");

    /**
     * Returned with McpErrorCode.BUSY when the launcher throws InstallInProgress.
     */
    private static final String UPDATING =
            "SolteNix is being updated. Try again shortly.";
    // Setup marker in the installation directory; it holds the setup process id.
    static final String INSTALL_MARKER = "install-in-progress";
    /**
     * Resolved against the installation directory and opened through Explorer by the Windows
     * launcher.
     */
    static final String BACKGROUND_SHORTCUT =
            "resources/bundle/helper/SolteNix background.lnk";
    /**
     * A marker last modified more than an hour ago is ignored; for example one 61 minutes old
     * reads as no setup running.
     */
    static final Duration INSTALL_MARKER_LIFETIME = Duration.ofHours(1);

    /**
     * Canonical discovery file, used whenever the mirror's parent directory does not exist.
     */
    private final Path discovery;
    /**
     * May be null; when its parent directory exists it is read instead of the canonical file.
     */
    private final Path mirror;
    /**
     * Called only from discover, and only when no usable endpoint is published.
     */
    private final DesktopLauncher launcher;
    /**
     * Read timeout for calls that pass a wait of zero or less.
     */
    private final int readTimeoutMillis;
    /**
     * How long discover polls after the launcher reports a start.
     */
    private final Duration startupWait;

    McpDesktopClient(Path discovery, DesktopLauncher launcher,
            int readTimeoutMillis, Duration startupWait) {
        // The mirror location is derived from the discovery path by McpDiscovery.
        this(discovery, McpDiscovery.mirrorOf(discovery),
                launcher, readTimeoutMillis, startupWait);
    }

    McpDesktopClient(Path discovery, Path mirror, DesktopLauncher launcher,
            int readTimeoutMillis, Duration startupWait) {
        this.discovery = discovery;
        this.mirror = mirror;
        this.launcher = launcher;
        this.readTimeoutMillis = readTimeoutMillis;
        this.startupWait = startupWait;
    }

    /**
     * The launcher lambdas look up the jar only when a launch is attempted, so a helper not
     * running from a jar fails at that point with an IOException that discover turns into
     * CANNOT_START.
     */
    static McpDesktopClient installed(Path explicitEndpoint) {
        // Lowercased with the root locale so the prefix checks below do not depend on the default
        // locale.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        boolean windows = os.startsWith("windows");
        boolean macos = os.startsWith("mac");
        Path endpoint = explicitEndpoint != null ? explicitEndpoint : McpDiscovery.defaultEndpoint();
        DesktopLauncher launcher;
        // For a jar at <dir>/resources/bundle/helper/x.jar, getParent gives the helper directory
        // and three levels up gives <dir>, which also holds BACKGROUND_SHORTCUT.
        if (windows) {
            // The helper jar lies three levels below the installation directory.
            launcher = probe -> installationLauncher(
                    installedJar().getParent().resolve("../../..").normalize()).launch(probe);
        } else if (macos) {
            // The macOS launcher checks the app bundle layout itself and returns false on any
            // mismatch.
            launcher = probe -> macosLauncher(installedJar()).launch(probe);
        } else {
            // Other platforms cannot start the app, so discover ends with CANNOT_START, or
            // CANNOT_REACH after a refused connection.
            launcher = probe -> false;
        }
        return new McpDesktopClient(
                endpoint,
                launcher,
                DEFAULT_READ_TIMEOUT_MILLIS,
                STARTUP_WAIT);
    }

    /**
     * @param waitReadTimeoutMillis the read timeout for this call, or
     *     {@code <= 0} to use the client's default read timeout
     */
    Reply call(
            String name,
            JSONObject arguments,
            String clientLabel,
            int waitReadTimeoutMillis) {
        // Only run_automation gets a requestId, made once before any attempt; the same request
        // object is used for the retry, so both sends carry the same id.
        boolean startsRun = "run_automation".equals(name);
        String requestId = startsRun ? UUID.randomUUID().toString() : null;
        JSONObject request = new JSONObject()
                .put("name", name)
                .put("arguments", arguments);
        if (startsRun) {
            request.put("requestId", requestId);
        }
        // At most two sends happen: the first to the discovered endpoint, and a second only after
        // a ConnectException or a 401. Any failure of the second send goes to the outer catches.
        try {
            // With no refused endpoint, any endpoint that passes validation is accepted without
            // launching.
            Endpoint endpoint = discover(null);
            try {
                return send(endpoint, request, clientLabel, waitReadTimeoutMillis);
            } catch (ConnectException refused) {
                // Passing the refused endpoint makes discover skip it until the file shows a
                // different origin, instance or token, launching the app if needed.
                McpServer.warn("Desktop connection refused before sending request", refused);
                // Look for a newer endpoint, starting SolteNix if needed.
                endpoint = discover(endpoint);
            } catch (Unauthorized unauthorized) {
                McpServer.warn("Desktop rejected MCP authentication; refreshing discovery", unauthorized);
                // A restarted desktop publishes a new token; reread discovery
                // and retry once.
                endpoint = readEndpoint();
                // Discovery vanished after the 401, so the call reports MCP as off instead of
                // launching the app.
                if (endpoint == null) {
                    return Reply.error(
                            McpErrorCode.SESSION_REQUIRED,
                            MCP_OFF);
                }
            }
            // Reached only after one of the catches above replaced endpoint.
            return send(endpoint, request, clientLabel, waitReadTimeoutMillis);
        } catch (Unauthorized unauthorized) {
            // A 401 on the retry ends the call; discovery is not refreshed a second time.
            McpServer.warn("Desktop rejected refreshed MCP authentication", unauthorized);
            return Reply.error(
                    McpErrorCode.UNAUTHORIZED,
                    NOT_ACCEPTED);
        } catch (NoDesktop absent) {
            // NoDesktop and InstallInProgress extend IOException, so they must be caught before
            // the generic clause; each keeps its own user message.
            McpServer.warn("Desktop is not available", absent);
            return Reply.error(
                    McpErrorCode.SESSION_REQUIRED,
                    absent.userMessage);
        } catch (InstallInProgress updating) {
            McpServer.warn("Not starting SolteNix while it is being installed", updating);
            return Reply.error(McpErrorCode.BUSY, UPDATING);
        } catch (InterruptedException interrupted) {
            McpServer.warn("Desktop discovery interrupted", interrupted);
            // Restores the interrupt flag cleared by the sleep so callers still see it.
            Thread.currentThread().interrupt();
            return Reply.error(
                    McpErrorCode.SESSION_REQUIRED,
                    CANNOT_REACH);
        } catch (IOException | JSONException failure) {
            // Covers malformed or invalid discovery files and failures before a connection is
            // established.
            McpServer.warn("Desktop discovery or connection failed", failure);
            return Reply.error(
                    McpErrorCode.SESSION_REQUIRED,
                    CANNOT_REACH);
        }
    }

    /**
     * A 2xx body becomes a non-error Reply, 401 throws Unauthorized, and another status whose JSON
     * body names a known McpErrorCode becomes that error. Failures up to connect propagate to
     * call; any later one is mapped by request name to an unknown-result or CANNOT_REACH reply.
     */
    private Reply send(
            Endpoint endpoint,
            JSONObject request,
            String clientLabel,
            int waitReadTimeoutMillis)
            throws IOException, Unauthorized {
        // Proxy.NO_PROXY keeps the loopback request away from any configured proxy.
        HttpURLConnection connection = (HttpURLConnection) endpoint
                .origin
                .resolve(CALL_PATH)
                .toURL()
                .openConnection(Proxy.NO_PROXY);
        // Encoded once so the fixed-length streaming mode can declare the exact byte count.
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // Redirects are not followed, so a 3xx status goes down the same path as other non-2xx
            // statuses.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2_000);
            // For example a wait of 30000 gives a 30 s read timeout, while 0 or -1 gives the
            // client default, 115000 ms for installed.
            connection.setReadTimeout(waitReadTimeoutMillis > 0
                    ? waitReadTimeoutMillis
                    : readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The token comes from the same discovery read as the origin.
            connection.setRequestProperty("Authorization",
                    "Bearer " + endpoint.token);
            connection.setRequestProperty("X-SolteNix-Client", clientLabel);
            // One request per connection.
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            // Body length is declared up front, so exactly body.length bytes must be written.
            connection.setFixedLengthStreamingMode(body.length);
            // A failed connect propagates so the caller can retry elsewhere.
            connection.connect();
            try {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int status = connection.getResponseCode();
                // Unauthorized is not an IOException, so it escapes the catch below and lets call
                // refresh discovery.
                if (status == 401) {
                    throw new Unauthorized();
                }
                if (status >= 200 && status < 300) {
                    try (InputStream input = connection.getInputStream()) {
                        return new Reply(object(input), false);
                    }
                }
                // The error stream can be null, for example with no response body; that case falls
                // through to the IOException.
                try (InputStream input = connection.getErrorStream()) {
                    if (input != null) {
                        JSONObject error = object(input);
                        // Matched against enum names exactly: "BUSY" yields McpErrorCode.BUSY with
                        // errorMessage, or the code itself when errorMessage is absent. A missing
                        // or unknown code falls through.
                        String code = error.optString("errorCode");
                        for (McpErrorCode candidate : McpErrorCode.values()) {
                            if (candidate.name().equals(code)) {
                                return Reply.error(
                                        candidate,
                                        error.optString("errorMessage", code));
                            }
                        }
                    }
                }
                // Caught just below, so an unexpected status is reported the same way as a lost
                // reply.
                throw new IOException("Unexpected MCP HTTP status " + status);
            } catch (IOException | JSONException failure) {
                // The request may have reached the desktop; for state-changing
                // calls tell the user the outcome is unknown.
                McpServer.warn("No usable desktop reply after connecting", failure,
                        Set.of(endpoint.token));
                // The name was put into the request by call, so getString finds it.
                String name = request.getString("name");
                if ("choose_repair".equals(name)) {
                    return Reply.error(McpErrorCode.RESULT_UNKNOWN, CHECK_REPAIR);
                }
                if ("run_automation".equals(name) || "stop_run".equals(name)) {
                    return Reply.error(McpErrorCode.RESULT_UNKNOWN, CHECK_RUN);
                }
                if (AUTHORING_MUTATIONS.contains(name)) {
                    return Reply.error(
                            McpErrorCode.RESULT_UNKNOWN,
                            CHECK_AUTHORING);
                }
                // Schedule and webhook lifecycle writes may have completed too.
                if (SCHEDULE_MUTATIONS.contains(name) || WEBHOOK_MUTATIONS.contains(name)) {
                    // For example delete_webhook yields "The result is unknown. Check
                    // list_webhooks before trying again."
                    String paired = SCHEDULE_MUTATIONS.contains(name)
                            ? "list_schedules" : "list_webhooks";
                    return Reply.error(
                            McpErrorCode.RESULT_UNKNOWN,
                            "The result is unknown. Check " + paired
                                    + " before trying again.");
                }
                // Calls outside the mutation lists get CANNOT_REACH with SESSION_REQUIRED.
                return Reply.error(McpErrorCode.SESSION_REQUIRED, CANNOT_REACH);
            }
        } finally {
            // Runs on every path, including Unauthorized and the mapped errors.
            connection.disconnect();
        }
    }

    /**
     * Returns a published endpoint different from refused, launching the app when none exists;
     * with refused null any valid endpoint is accepted at once.
     */
    private Endpoint discover(Endpoint refused) throws IOException, InterruptedException {
        Endpoint current = readEndpoint();
        // sameAs compares origin, instance and token, so a file republished with a new token on
        // the same port counts as new.
        if (current != null && !current.sameAs(refused)) {
            return current;
        }
        // The disabled marker is checked only when nothing is published; a refused but still
        // published endpoint skips this check.
        if (current == null) {
            rejectDisabled();
        }
        boolean launched;
        try {
            // The probe lets the launcher poll for its own bound; only the Windows launcher calls
            // it, after Explorer exits with code 1.
            launched = launcher.launch(wait -> awaitEndpoint(refused, wait) != null);
        } catch (NoDesktop unavailable) {
            throw unavailable;
        } catch (InstallInProgress updating) {
            throw updating;
        } catch (IOException failure) {
            // Other launcher I/O failures, such as installedJar or a failed process start, become
            // CANNOT_START.
            throw new NoDesktop("SolteNix could not be started", failure, CANNOT_START);
        }
        if (!launched) {
            // Without a refused endpoint SolteNix is not running; with one it
            // was unreachable.
            throw new NoDesktop("SolteNix cannot be started by the helper",
                    refused == null ? CANNOT_START : CANNOT_REACH);
        }
        // Returns at once if the endpoint seen by the probe is already published.
        current = awaitEndpoint(refused, startupWait);
        if (current != null) {
            return current;
        }
        // For example "SolteNix published no endpoint within 60 s"; the user sees STILL_STARTING
        // when nothing was refused.
        throw new NoDesktop("SolteNix published no endpoint within "
                + startupWait.toSeconds() + " s",
                refused == null ? STILL_STARTING : CANNOT_REACH);
    }

    /**
     * Polls every 100 ms until a different endpoint appears, returning null once wait has passed;
     * even a zero wait reads the file once.
     */
    private Endpoint awaitEndpoint(Endpoint refused, Duration wait)
            throws IOException, InterruptedException {
        // Monotonic deadline, unaffected by wall-clock adjustments.
        long deadline = System.nanoTime() + wait.toNanos();
        while (true) {
            Endpoint current = readEndpoint();
            if (current != null && !current.sameAs(refused)) {
                return current;
            }
            if (current == null) {
                // A disabled marker that appears while nothing is published ends the wait with
                // NoDesktop and MCP_OFF.
                rejectDisabled();
            }
            // Comparing a difference, not two absolute values, keeps the check correct if nanoTime
            // wraps.
            if (deadline - System.nanoTime() <= 0) {
                return null;
            }
            Thread.sleep(100);
        }
    }

    /**
     * The marker path is derived by McpDiscovery from whichever discovery location current
     * chooses; with NOFOLLOW_LINKS, a symbolic link there does not count as the marker.
     */
    private void rejectDisabled() throws NoDesktop {
        if (Files.isRegularFile(
                McpDiscovery.disabledMarker(current()),
                LinkOption.NOFOLLOW_LINKS)) {
            throw new NoDesktop(
                    "Local MCP is disabled",
                    MCP_OFF);
        }
    }

    /**
     * Chosen again on each call, so a mirror directory created later switches the next read.
     */
    private Path current() {
        // Use the mirror once its directory exists; otherwise the canonical
        // discovery file.
        return mirror != null && Files.isDirectory(
                mirror.getParent(), LinkOption.NOFOLLOW_LINKS)
                ? mirror : discovery;
    }

    /**
     * Returns null when nothing is published; a file that exists but fails validation throws
     * IOException, which call reports as CANNOT_REACH.
     */
    private Endpoint readEndpoint() throws IOException {
        // A discovery file missing or removed during the read counts as not
        // published yet.
        Path discovery = current();
        if (Files.notExists(discovery, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            try (InputStream input = Files.newInputStream(
                    discovery, LinkOption.NOFOLLOW_LINKS)) {
                JSONObject data = object(input);
                // A malformed URI throws IllegalArgumentException, converted to IOException below.
                URI origin = URI.create(data.getString("origin"));
                // getPort is -1 when the origin has no port, which fails the range check.
                int port = origin.getPort();
                String token = data.getString("token");
                String instance = data.getString("instanceId");
                if (data.getInt("protocolVersion") != 1
                        || port < 1 || port > 65_535
                        || !origin.toString().equals(
                                "http://127.0.0.1:" + port)
                        || !token.matches("[A-Za-z0-9_~.+/=-]{32,256}")
                        || !instance.matches("[A-Za-z0-9_-]{8,100}")) {
                    throw new IOException("Invalid local MCP endpoint");
                }
                return new Endpoint(origin, token, instance);
            }
        } catch (NoSuchFileException removed) {
            // The file existed at the check but was gone when opened.
            McpServer.warn("Desktop removed discovery during read", removed);
            return null;
        } catch (IllegalArgumentException | JSONException malformed) {
            // Missing keys, wrong types and bad URIs all surface as one IOException.
            throw new IOException("Malformed local MCP discovery", malformed);
        }
    }

    /**
     * Reads the whole stream as UTF-8; a body that is not a JSON object throws JSONException.
     */
    private static JSONObject object(InputStream input) throws IOException {
        return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Locate the installed helper jar for the platform launcher. Fails when
     * this class is not running from a jar file.
     */
    static Path installedJar() throws IOException {
        // Uses the code source of McpServer; when it is a class directory rather than a jar file,
        // the check below fails.
        try {
            Path jar = Path.of(McpServer.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            if (!Files.isRegularFile(jar)) {
                throw new IOException(
                        "The MCP helper does not run from an installed jar: " + jar);
            }
            return jar;
        } catch (URISyntaxException failure) {
            throw new IOException("Invalid installed MCP helper location", failure);
        }
    }

    /**
     * Any layout mismatch returns false rather than throwing, so discover reports that the helper
     * cannot start the app.
     */
    static DesktopLauncher macosLauncher(Path jar) {
        return probe -> {
            Path helperLocation = Path.of("Contents/Resources/bundle/helper/mcp-server.jar");
            Path installed = jar.toAbsolutePath().normalize();
            // endsWith compares whole path names, so the jar must sit exactly at this place in a
            // bundle.
            if (!installed.endsWith(helperLocation)) {
                // Only the helper inside an app bundle can start SolteNix.
                return false;
            }
            // Five levels up from the jar:
            // /X/SolteNix.app/Contents/Resources/bundle/helper/mcp-server.jar normalizes to
            // /X/SolteNix.app.
            Path app = installed.resolve("../../../../..").normalize();
            if (app.getFileName() == null || !app.getFileName().toString().endsWith(".app")) {
                return false;
            }
            Path executable = app.resolve("Contents/MacOS/SolteNix");
            if (!Files.isRegularFile(executable) || !Files.isExecutable(executable)) {
                return false;
            }
            // Start in background mode, detached from this helper's streams.
            new ProcessBuilder(executable.toString(), "--background")
                    .directory(executable.getParent().toFile())
                    .redirectInput(ProcessBuilder.Redirect.from(
                            Path.of("/dev/null").toFile()))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // True only means a start was attempted; this launcher does not use the probe, so
            // discover does the waiting.
            return true;
        };
    }

    /**
     * Production overload that starts processes with ProcessBuilder::start.
     */
    static DesktopLauncher installationLauncher(Path installationDirectory) {
        return installationLauncher(installationDirectory, ProcessBuilder::start);
    }

    /**
     * Process start is passed in as a function so the launcher logic can run with another starter.
     */
    @FunctionalInterface
    interface ProcessStarter {
        Process start(ProcessBuilder builder) throws IOException;
    }

    // Opens the background shortcut through Explorer and falls back to
    // starting SolteNix.exe directly when that does not work.
    static DesktopLauncher installationLauncher(
            Path installationDirectory,
            ProcessStarter starter) {
        // Steps run in order: marker check, executable check, Explorer on the shortcut, marker
        // recheck, then a direct start of SolteNix.exe.
        return probe -> {
        Path marker = installationDirectory.resolve(INSTALL_MARKER);
        // Throwing before any process starts makes call answer BUSY without touching the
        // installation.
        if (installInProgress(marker)) {
            throw new InstallInProgress(marker);
        }
        Path executable = installationDirectory.resolve("SolteNix.exe");
        // A missing executable returns false, which discover reports as CANNOT_START or
        // CANNOT_REACH.
        if (!Files.isRegularFile(executable)) {
            return false;
        }
        Path shortcut = installationDirectory.resolve(BACKGROUND_SHORTCUT);
        if (Files.isRegularFile(shortcut)) {
            Process explorerProcess = null;
            try {
                // Explorer is given the shortcut path as its only argument, with the installation
                // directory as working directory.
                explorerProcess = starter.start(windowsProcess(
                        installationDirectory, explorer().toString(), shortcut.toString()));
            } catch (IOException failure) {
                McpServer.warn("Could not open the background shortcut " + shortcut
                        + "; starting SolteNix directly", failure);
            }
            if (explorerProcess != null) {
                if (!explorerProcess.waitFor(
                        EXPLORER_EXIT_WAIT.toMillis(),
                        TimeUnit.MILLISECONDS)) {
                    // Explorer is still running; assume the launch is under way.
                    return true;
                }
                // Explorer exited within the wait; exit code 0 counts as a successful handoff.
                int exit = explorerProcess.exitValue();
                if (exit == 0) {
                    return true;
                }
                // Exit code 1 may still be a handoff; wait a bounded time for
                // SolteNix to publish an endpoint.
                if (exit == 1 && probe.await(EXPLORER_HANDOFF_WAIT)) {
                    return true;
                }
                // Any other exit code, or exit 1 with no endpoint within ten seconds, leads to a
                // direct start.
                McpServer.warn("Explorer exited with code " + exit + " opening "
                        + shortcut + "; starting SolteNix directly", null);
            }
            // Rechecked because setup may have begun while Explorer ran.
            if (installInProgress(marker)) {
                // Setup may have started meanwhile; do not start SolteNix under it.
                throw new InstallInProgress(marker);
            }
        } else {
            McpServer.warn("No background shortcut at " + shortcut
                    + "; starting SolteNix directly", null);
        }
        // An IOException here propagates, and discover reports it as CANNOT_START.
        starter.start(windowsProcess(
                installationDirectory, executable.toString(), "--background"));
        return true;
        };
    }

    // Standard input comes from NUL; output and error are discarded.
    private static ProcessBuilder windowsProcess(Path directory, String... command) {
        // Runs in the given directory, detached from this helper's standard streams.
        return new ProcessBuilder(command)
                .directory(directory.toFile())
                .redirectInput(ProcessBuilder.Redirect.from(Path.of("NUL").toFile()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    /**
     * Whether SolteNix setup is rewriting this installation. Only a fresh marker
     * stamped with a live setup process is believed; an unreadable marker is
     * treated as in-progress.
     */
    static boolean installInProgress(Path marker) {
        // No marker, or a symbolic link that is not followed to a missing target, counts as no
        // setup running.
        if (Files.notExists(marker, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(
                    marker, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            // Removed since the existence check.
            McpServer.warn("No desktop install marker found", absent);
            return false;
        } catch (IOException unreadable) {
            McpServer.warn("Unable to inspect the install marker " + marker
                    + "; assuming setup is running", unreadable);
            // Attributes that cannot be read count as setup running, so no start is attempted.
            return true;
        }
        // Markers older than their lifetime are ignored.
        Duration age = Duration.between(
                attributes.lastModifiedTime().toInstant(), Instant.now());
        // Age is measured from last modification to now; a future timestamp gives a negative age
        // and keeps the marker.
        if (age.compareTo(INSTALL_MARKER_LIFETIME) > 0) {
            McpServer.warn("Ignoring the stale install marker " + marker + " (age " + age + ")", null);
            return false;
        }
        try {
            // Content is trimmed and parsed as a decimal process id, for example "4312\n" gives
            // 4312; empty or non-numeric text counts as setup running.
            String content = Files.readString(marker, StandardCharsets.US_ASCII).trim();
            long setup = Long.parseLong(content);
            // ProcessHandle.of is empty for an unknown pid, which counts as ended.
            boolean running = ProcessHandle.of(setup).map(ProcessHandle::isAlive).orElse(false);
            if (!running) {
                McpServer.warn("Ignoring the install marker " + marker
                        + ": setup process " + setup + " has ended", null);
            }
            return running;
        } catch (NoSuchFileException removed) {
            McpServer.warn("Desktop install marker disappeared", removed);
            return false;
        } catch (IOException | NumberFormatException unreadable) {
            McpServer.warn("Unreadable install marker " + marker + "; assuming setup is running", unreadable);
            return true;
        }
    }

    /**
     * Explorer under {@code SystemRoot}, or under {@code C:\Windows} when that
     * variable is unset or blank.
     */
    static Path explorer() {
        String windows = System.getenv("SystemRoot");
        return Path.of(windows != null && !windows.isBlank() ? windows : "C:\\Windows",
                "explorer.exe");
    }

    /**
     * Reports whether the launched SolteNix has published a live endpoint,
     * blocking at most the given bound; false on expiry.
     */
    @FunctionalInterface
    interface StartupProbe {
        boolean await(Duration wait) throws IOException, InterruptedException;
    }

    /**
     * Starts SolteNix and reports whether a start was attempted; false means
     * this helper cannot start SolteNix. A running setup is reported by
     * throwing {@link InstallInProgress}.
     */
    @FunctionalInterface
    interface DesktopLauncher {
        boolean launch(StartupProbe probe) throws IOException, InterruptedException;
    }

    /**
     * Extends IOException so it can pass through launcher and probe signatures; call reads
     * userMessage for the reply.
     */
    private static final class NoDesktop extends IOException {
        // The message shown to the user.
        private final String userMessage;

        private NoDesktop(String detail, String userMessage) {
            super(detail);
            this.userMessage = userMessage;
        }

        private NoDesktop(String detail, Throwable cause, String userMessage) {
            super(detail, cause);
            this.userMessage = userMessage;
        }
    }

    /**
     * Thrown by the Windows launcher and passed through discover unchanged; call answers it with
     * McpErrorCode.BUSY.
     */
    static final class InstallInProgress extends IOException {
        private InstallInProgress(Path marker) {
            super("SolteNix setup is running (install marker " + marker + ")");
        }
    }

    /**
     * A checked exception outside IOException, so send's IOException catch does not map it to an
     * unknown result.
     */
    private static final class Unauthorized extends Exception {
        private Unauthorized() {
            super("HTTP 401");
        }
    }

    private static final class Endpoint {
        private final URI origin;
        private final String token;
        private final String instance;

        private Endpoint(URI origin, String token, String instance) {
            this.origin = origin;
            this.token = token;
            this.instance = instance;
        }

        /**
         * Returns false for null, so discover(null) accepts any published endpoint.
         */
        private boolean sameAs(Endpoint other) {
            return other != null
                    && origin.equals(other.origin)
                    && instance.equals(other.instance)
                    && token.equals(other.token);
        }
    }

    /**
     * Desktop reply, or an error carrying a typed code, a user message and
     * whether it is retryable.
     */
    static final class Reply {
        /**
         * Either the desktop's JSON reply or the error object built below.
         */
        final JSONObject data;
        final boolean error;

        private Reply(JSONObject data, boolean error) {
            this.data = data;
            this.error = error;
        }

        /**
         * The retryable flag comes from the code itself, so callers can decide without parsing the
         * message.
         */
        static Reply error(McpErrorCode code, String message) {
            return new Reply(new JSONObject()
                    .put("errorCode", code.name())
                    .put("errorMessage", message)
                    .put("retryable", code.isRetryable()), true);
        }
    }
}
