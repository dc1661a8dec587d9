/*
 * Runs an MCP server over stdio that reads one JSON-RPC message per line and writes one JSON frame
 * per line. `main` either hands off to the config CLI or sends stray `System.out` prints to stderr
 * before calling `serve`. `serve` passes each line to `receive`, which must see one successful
 * `initialize` before it accepts `tools/list` or `tools/call`. A tool call is checked against its
 * catalog schema, then runs on a pool thread, optionally with timed progress notifications. Every
 * frame goes through the synchronized `send`, and `serve` waits for in-flight calls after input
 * ends.
 */
package soltenix.mcp.server;

import soltenix.mcp.contract.McpErrorCode;
import soltenix.mcp.contract.McpTimeouts;
import soltenix.plugin.contract.LogRedactor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class McpServer {
    private static final System.Logger LOG = System.getLogger(McpServer.class.getName());
    static final String OLDEST_SUPPORTED = "2024-11-05";
    /**
     * Versions are ISO dates, so comparing them as strings orders them by date; sessions at or
     * after this one get `structuredContent` in tool results.
     */
    static final String STRUCTURED_CONTENT_VERSION = "2025-06-18";
    static final String LATEST_SUPPORTED = "2025-11-25";
    /**
     * A requested version outside this set is answered with `LATEST_SUPPORTED` rather than
     * rejected.
     */
    private static final Set<String> SUPPORTED = Set.of(
            OLDEST_SUPPORTED, "2025-03-26", STRUCTURED_CONTENT_VERSION,
            LATEST_SUPPORTED);
    /**
     * Built when the class initializes; if a catalog is missing or malformed, `loadCatalog` throws
     * `IllegalStateException` and the class cannot be used.
     */
    private static final JSONObject TOOLS = loadTools();
    private static final int PROGRESS_INTERVAL_SECONDS = 10;
    /**
     * Extra seconds added to a tool's wait so the desktop read outlasts the wait it asked for.
     */
    private static final int WAIT_READ_GRACE_SECONDS = 15;

    private final McpDesktopClient desktop;
    private final BufferedWriter output;
    /**
     * Each tool call runs on its own pooled thread, so the reader keeps accepting messages while
     * calls are pending.
     */
    private final ExecutorService calls = Executors.newCachedThreadPool();
    private final ScheduledExecutorService progressUpdates =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Null until `initialize` succeeds; it gates every method except `initialize` and `ping`, and
     * makes a second `initialize` fail.
     */
    private String version;
    private String clientLabel;

    private McpServer(McpDesktopClient desktop, OutputStream output) {
        this.desktop = desktop;
        this.output = new BufferedWriter(new OutputStreamWriter(
                output, StandardCharsets.UTF_8));
    }

    public static void main(String[] args) {
        // Config commands run their own CLI and never start the protocol loop; only a nonzero CLI
        // result becomes the process exit code.
        if (args.length > 0 && McpConfigCli.handles(args[0])) {
            int result = McpConfigCli.run(args,
                    new PrintStream(System.out, true, StandardCharsets.UTF_8),
                    new PrintStream(System.err, true, StandardCharsets.UTF_8));
            if (result != 0) {
                System.exit(result);
            }
            return;
        }
        // The real stdout is kept for protocol frames, and `System.out` is pointed at stderr so
        // any other print cannot corrupt the stream.
        OutputStream protocol = System.out;
        System.setOut(System.err);
        try {
            Path endpoint = null;
            // Accepts no arguments (endpoint stays null) or exactly `--endpoint` plus an absolute
            // path; the assignment inside the condition runs only once the first two checks pass.
            if (args.length != 0 && (args.length != 2 || !"--endpoint".equals(args[0])
                    || !(endpoint = Path.of(args[1])).isAbsolute())) {
                throw new IllegalArgumentException(
                        "Expected --endpoint followed by an absolute endpoint path");
            }
            serve(McpDesktopClient.installed(endpoint), System.in, protocol);
        } catch (IOException | InterruptedException | IllegalArgumentException failure) {
            warn("MCP stdio failed", failure);
            System.exit(1);
        }
    }

    /**
     * Reads until end of input on the calling thread, then waits with no time limit for queued
     * calls so their replies are written. Only after that does it stop the progress scheduler. If
     * interrupted while waiting, it cancels the calls and rethrows.
     */
    static void serve(McpDesktopClient desktop, InputStream input, OutputStream output)
            throws IOException, InterruptedException {
        McpServer server = new McpServer(desktop, output);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                server.receive(line);
            }
        } finally {
            server.calls.shutdown();
            try {
                server.calls.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException failure) {
                warn("Interrupted while waiting for MCP tool calls", failure);
                server.calls.shutdownNow();
                throw failure;
            } finally {
                server.progressUpdates.shutdownNow();
            }
        }
    }

    /**
     * A parse failure or a malformed envelope is answered with a null id. A notification, meaning
     * no id, gets no reply at all. An explicit `"id": null` arrives as `JSONObject.NULL`, which is
     * neither Number nor String, so it is treated as an invalid request.
     */
    private void receive(String line) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(line);
        } catch (JSONException malformed) {
            warn("Malformed MCP stdio message", malformed);
            error(JSONObject.NULL, -32700, "Parse error");
            return;
        }

        Object id = request.opt("id");
        String method = request.optString("method", "");
        if (!"2.0".equals(request.opt("jsonrpc"))
                || !(request.opt("method") instanceof String) || method.isEmpty()
                || id != null && !(id instanceof Number) && !(id instanceof String)) {
            error(JSONObject.NULL, -32600, "Invalid request");
            return;
        }
        if (id == null) {
            return;
        }

        JSONObject params = request.optJSONObject("params");
        // A `params` member that is present but not an object is rejected; an absent one leaves
        // `params` null.
        if (request.has("params") && params == null) {
            error(id, -32602, "Invalid params");
            return;
        }
        if ("initialize".equals(method)) {
            if (version != null || params == null
                    || !(params.opt("protocolVersion") instanceof String)) {
                error(id, -32602, "Invalid initialization");
                return;
            }
            String requested = params.getString("protocolVersion");
            // For example, a client asking for an unlisted version such as an older date still
            // receives `2025-11-25` and must decide whether to proceed.
            version = SUPPORTED.contains(requested)
                    ? requested : LATEST_SUPPORTED;
            clientLabel = clientLabel(params.optJSONObject("clientInfo"));
            result(id, new JSONObject()
                    .put("protocolVersion", version)
                    .put("serverInfo", new JSONObject()
                            .put("name", "SolteNix").put("version", "1.0.0"))
                    .put("capabilities", new JSONObject()
                            .put("tools", new JSONObject())));
        } else if ("ping".equals(method)) {
            result(id, new JSONObject());
        } else if (version == null) {
            error(id, -32002, "Initialize the server first");
        } else if ("tools/list".equals(method)) {
            result(id, TOOLS);
        } else if ("tools/call".equals(method)) {
            toolCall(id, params);
        } else {
            error(id, -32601, "Method not found");
        }
    }

    /**
     * With no params the name is empty and matches no tool, so `params` is known to be non-null
     * past the unknown-tool check.
     */
    private void toolCall(Object id, JSONObject params) throws IOException {
        String name = params == null ? "" : params.optString("name");
        JSONObject definition = tool(name);
        if (definition == null) {
            error(id, -32602, "Unknown tool");
            return;
        }

        // Absent `arguments` default to an empty object; a non-object value yields null and fails
        // validation below.
        JSONObject arguments = params.has("arguments")
                ? params.optJSONObject("arguments") : new JSONObject();
        JSONObject schema = definition.getJSONObject("inputSchema");
        boolean structured = version.compareTo(STRUCTURED_CONTENT_VERSION) >= 0;
        if (arguments == null || !valid(arguments, schema)
                || missingBrowserStartUrl(name, arguments)) {
            // For `create_schedule`, the error text is the schedule property's description from
            // the schema, so the client sees the expected format.
            String message = "create_schedule".equals(name)
                    ? schema.getJSONObject("properties").getJSONObject("schedule")
                    .getString("description")
                    : "Invalid tool arguments.";
            // Argument problems are returned as a tool result with `isError` set, not as a
            // JSON-RPC error.
            respond(id, McpDesktopClient.Reply.error(
                    McpErrorCode.INVALID_INPUTS, message), structured);
            return;
        }
        JSONObject meta = params.optJSONObject("_meta");
        Object progressToken = meta == null ? null : meta.opt("progressToken");
        JSONObject wait = schema.getJSONObject("properties")
                .optJSONObject("wait_seconds");
        // Tools whose schema has no `wait_seconds` property pass 0 as the read timeout.
        int readTimeout = wait == null ? 0
                : waitReadTimeoutMillis(name, wait, arguments);

        // Replies from concurrent calls can arrive in a different order than the requests.
        calls.execute(() -> {
            try {
                McpDesktopClient.Reply reply;
                // Progress is reported only when the client sent a string or numeric token. For a
                // 25-second call the notifications are progress 0 at the start, 1 at 10 s and 2 at
                // 20 s. The last one is progress 3 with total 3.
                if (progressToken instanceof String || progressToken instanceof Number) {
                    CallProgress progress = new CallProgress(progressToken);
                    progress.sendUpdate(false);
                    ScheduledFuture<?> updates = progressUpdates.scheduleAtFixedRate(
                            progress::tick, PROGRESS_INTERVAL_SECONDS,
                            PROGRESS_INTERVAL_SECONDS, TimeUnit.SECONDS);
                    try {
                        reply = desktop.call(name, arguments, clientLabel, readTimeout);
                    } finally {
                        // Cancelling first stops new ticks. Because `finish` shares the lock with
                        // `tick`, a tick already running completes before the final notification.
                        updates.cancel(false);
                        progress.finish();
                    }
                } else {
                    reply = desktop.call(name, arguments, clientLabel, readTimeout);
                }
                respond(id, reply, structured);
            } catch (IOException failure) {
                warn("Failed to write MCP stdio reply", failure);
            }
        });
    }

    private final class CallProgress {
        private final Object token;
        private int next;
        /**
         * Set once by `finish`, or after a failed write, so no later tick sends anything.
         */
        private boolean finished;

        CallProgress(Object token) {
            this.token = token;
        }

        private synchronized void tick() {
            if (finished) {
                return;
            }
            try {
                sendUpdate(false);
            } catch (IOException failure) {
                warn("Failed to write MCP progress update", failure);
                finished = true;
            }
        }

        private synchronized void finish() throws IOException {
            if (finished) {
                return;
            }
            finished = true;
            sendUpdate(true);
        }

        /**
         * Not synchronized itself; the first call happens before any tick is scheduled, and later
         * calls hold the object's lock.
         */
        private void sendUpdate(boolean last) throws IOException {
            JSONObject params = new JSONObject()
                    .put("progressToken", token)
                    .put("progress", next);
            if (last) {
                params.put("total", next);
            }
            next++;
            send(new JSONObject()
                    .put("method", "notifications/progress")
                    .put("params", params));
        }
    }

    /**
     * `begin_describe` needs `start_url` when the target is missing, is not an object, or has
     * platform `browser`. For example, `{"target":{"platform":"browser"}}` is rejected.
     */
    private static boolean missingBrowserStartUrl(String tool, JSONObject arguments) {
        if (!"begin_describe".equals(tool) || arguments.has("start_url")) {
            return false;
        }
        JSONObject target = arguments.optJSONObject("target");
        return target == null || "browser".equals(target.optString("platform"));
    }

    /**
     * Checks that required keys are present and that every supplied key is declared with a
     * matching type. Only string, boolean, object and integer are accepted; any other declared
     * type fails. Nested objects are not checked further, and `JSONObject.NULL` fails every type.
     */
    private static boolean valid(JSONObject values, JSONObject schema) {
        JSONArray required = schema.optJSONArray("required");
        if (required != null) {
            for (Object field : required) {
                if (!values.has((String) field)) {
                    return false;
                }
            }
        }
        JSONObject properties = schema.getJSONObject("properties");
        for (String field : values.keySet()) {
            JSONObject property = properties.optJSONObject(field);
            if (property == null) {
                return false;
            }
            Object value = values.get(field);
            switch (property.getString("type")) {
                case "string" -> {
                    if (!(value instanceof String)) {
                        return false;
                    }
                }
                case "boolean" -> {
                    if (!(value instanceof Boolean)) {
                        return false;
                    }
                }
                case "object" -> {
                    if (!(value instanceof JSONObject)) {
                        return false;
                    }
                }
                case "integer" -> {
                    if (!(value instanceof Number number)) {
                        return false;
                    }
                    double whole = number.doubleValue();
                    // Whole-valued numbers pass, so 3 and 3.0 are accepted while 3.5, NaN and
                    // infinities are rejected.
                    if (!Double.isFinite(whole) || Math.rint(whole) != whole) {
                        return false;
                    }
                }
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An image screenshot is moved out of the data into its own content item; a screenshot object
     * of any other type is dropped. The text item is serialized before the `included` and
     * `mimeType` summary is added, so only `structuredContent` carries that summary.
     */
    private void respond(Object id, McpDesktopClient.Reply reply, boolean structured)
            throws IOException {
        JSONObject image = reply.error ? null : reply.data.optJSONObject("screenshot");
        if (!reply.error) {
            reply.data.remove("screenshot");
        }
        JSONArray content = new JSONArray().put(new JSONObject()
                .put("type", "text").put("text", reply.data.toString()));
        if (image != null && "image".equals(image.optString("type"))) {
            content.put(image);
            reply.data.put("screenshot", new JSONObject()
                    .put("included", true)
                    .put("mimeType", image.getString("mimeType")));
        }
        JSONObject outcome = new JSONObject()
                .put("isError", reply.error)
                .put("content", content);
        if (structured) {
            outcome.put("structuredContent", reply.data);
        }
        result(id, outcome);
    }

    private void result(Object id, JSONObject result) throws IOException {
        send(new JSONObject().put("id", id).put("result", result));
    }

    private void error(Object id, int code, String message) throws IOException {
        send(new JSONObject().put("id", id).put("error",
                new JSONObject().put("code", code).put("message", message)));
    }

    /**
     * Adds the `jsonrpc` member and writes newline-delimited frames, flushing each one. Holding
     * the lock keeps frames from different threads whole.
     */
    private synchronized void send(JSONObject frame) throws IOException {
        output.write(frame.put("jsonrpc", "2.0").toString());
        output.write('\n');
        output.flush();
    }

    /**
     * Local tools are appended after the shared ones, so if names repeat, `tool` finds the shared
     * definition first.
     */
    private static JSONObject loadTools() {
        JSONObject shared = loadCatalog("tools.json");
        for (Object tool : loadCatalog("local-tools.json").getJSONArray("tools")) {
            shared.getJSONArray("tools").put(tool);
        }
        return shared;
    }

    private static JSONObject loadCatalog(String file) {
        // Resources are resolved through `McpErrorCode`'s class from the `/mcp-contract/` folder.
        try (InputStream input = McpErrorCode.class
                .getResourceAsStream("/mcp-contract/" + file)) {
            if (input == null) {
                throw new IOException("Missing MCP tools catalog " + file);
            }
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException failure) {
            warn("Failed to read MCP tools catalog", failure);
            throw new IllegalStateException("Failed to read MCP tools catalog", failure);
        }
    }

    private static JSONObject tool(String name) {
        for (Object definition : TOOLS.getJSONArray("tools")) {
            JSONObject candidate = (JSONObject) definition;
            if (candidate.getString("name").equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Takes `wait_seconds` from the arguments or the schema default. Without a minimum, the value
     * is clamped to 0..maximum; with a minimum, an out-of-range value falls back to the default.
     * Fractions are truncated. For example, with no minimum, maximum 120 and a request of 200, a
     * tool other than `run_automation` gets (120 + 0 + 15) × 1000 = 135000 ms.
     */
    static int waitReadTimeoutMillis(String name, JSONObject schema, JSONObject arguments) {
        double seconds = arguments.optDouble("wait_seconds", schema.getInt("default"));
        int maximum = schema.getInt("maximum");
        if (!schema.has("minimum")) {
            seconds = Math.max(0.0, Math.min(maximum, seconds));
        } else if (seconds < schema.getInt("minimum") || seconds > maximum) {
            seconds = schema.getInt("default");
        }
        String target = arguments.optString("target", "local");
        // The device startup wait is added only for `run_automation` targeting `local` (the
        // default when absent) or `cloud`.
        long startupSeconds = "run_automation".equals(name)
                && ("local".equals(target) || "cloud".equals(target))
                ? McpTimeouts.DEVICE_STARTUP_WAIT.toSeconds() : 0;
        return (int) TimeUnit.SECONDS.toMillis(
                (long) seconds + startupSeconds + WAIT_READ_GRACE_SECONDS);
    }

    /**
     * Removes characters outside printable ASCII, redacts, trims and caps the result at 64
     * characters. An absent, non-string or empty-after-cleaning name becomes "MCP client".
     */
    private static String clientLabel(JSONObject info) {
        Object name = info == null ? null : info.opt("name");
        if (!(name instanceof String text)) {
            return "MCP client";
        }
        String safe = LogRedactor.text(
                text.replaceAll("[^ -~]", "")).trim();
        if (safe.isEmpty()) {
            return "MCP client";
        }
        return safe.substring(0, Math.min(64, safe.length())).trim();
    }

    static void warn(String action, Throwable failure) {
        warn(action, failure, Set.of());
    }

    /**
     * Both the action text and the failure description are redacted, and the description also
     * masks any given known secrets.
     */
    static void warn(String action, Throwable failure, Set<String> knownSecrets) {
        LOG.log(System.Logger.Level.WARNING, failure == null
                ? LogRedactor.text(action)
                : LogRedactor.text(action)
                + " | " + LogRedactor.describe(failure, knownSecrets));
    }
}
