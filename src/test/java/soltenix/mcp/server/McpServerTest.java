/*
 * Runs stdio sessions through McpServer.serve against a FakeDesktop and reads back the frames.
 */
package soltenix.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpServerTest {
    @TempDir
    Path folder;

    private static String initialize(int id, String version, String client) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"initialize\",\"params\":"
                + "{\"protocolVersion\":\"" + version + "\",\"clientInfo\":{\"name\":\"" + client + "\"}}}";
    }

    private static String call(int id, String tool, String arguments, String meta) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"tools/call\",\"params\":{\"name\":\""
                + tool + "\",\"arguments\":" + arguments + (meta == null ? "" : ",\"_meta\":" + meta) + "}}";
    }

    private static List<JSONObject> session(McpDesktopClient desktop, String... lines)
            throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        McpServer.serve(desktop, new ByteArrayInputStream(
                String.join("\n", lines).getBytes(StandardCharsets.UTF_8)), output);
        List<JSONObject> frames = new ArrayList<>();
        for (String frame : output.toString(StandardCharsets.UTF_8).split("\n")) {
            frames.add(new JSONObject(frame));
        }
        return frames;
    }

    private static JSONObject byId(List<JSONObject> frames, int id) {
        return frames.stream().filter(frame -> frame.optInt("id", -1) == id).findFirst().orElseThrow();
    }

    private static JSONObject toolResult(List<JSONObject> frames, int id) {
        return byId(frames, id).getJSONObject("result");
    }

    @Test
    void sessionInitializesOnceAndAnswersProtocolErrors() throws Exception {
        List<JSONObject> frames = session(null,
                "not json",
                "{\"id\":1,\"method\":\"ping\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"ping\"}",
                initialize(4, "2020-01-01", "c"),
                initialize(5, "2025-06-18", "c"),
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"resources/list\"}");
        assertEquals(7, frames.size());
        assertEquals(-32700, frames.get(0).getJSONObject("error").getInt("code"));
        assertEquals(JSONObject.NULL, frames.get(0).get("id"));
        assertEquals(-32600, frames.get(1).getJSONObject("error").getInt("code"));
        assertEquals(-32002, byId(frames, 2).getJSONObject("error").getInt("code"));
        assertTrue(byId(frames, 3).getJSONObject("result").isEmpty());
        assertEquals("2025-11-25", byId(frames, 4).getJSONObject("result").getString("protocolVersion"));
        assertEquals(-32602, byId(frames, 5).getJSONObject("error").getInt("code"));
        assertEquals(-32601, byId(frames, 6).getJSONObject("error").getInt("code"));
    }

    @Test
    void toolsListHoldsSharedAndLocalTools() throws Exception {
        JSONArray tools = toolResult(session(null, initialize(1, "2025-03-26", "c"),
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}"), 2).getJSONArray("tools");
        List<String> names = new ArrayList<>();
        tools.forEach(tool -> names.add(((JSONObject) tool).getString("name")));
        assertEquals(15, names.size());
        assertTrue(names.containsAll(List.of("run_automation", "list_webhooks", "begin_describe",
                "cancel_authoring")));
    }

    @Test
    void toolCallIsForwardedAndItsReplyReturned() throws Exception {
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("endpoint.json"),
                (request, authorization) -> new FakeDesktop.Answer(200, new JSONObject()
                        .put("name", request.getString("name"))
                        .put("screenshot", new JSONObject().put("type", "image")
                                .put("mimeType", "image/png").put("data", "AAAA")).toString()))) {
            List<JSONObject> frames = session(desktop.client(),
                    initialize(1, "2025-06-18", "Bot\\u0007" + "x".repeat(100)),
                    call(2, "run_automation", "{\"automation\":\"daily\"}", "{\"progressToken\":\"p\"}"),
                    call(3, "list_schedules", "{}", null),
                    call(4, "create_schedule", "{\"automation\":\"daily\"}", null),
                    call(5, "begin_describe", "{\"description\":\"d\",\"target\":{\"platform\":\"browser\"}}", null));

            assertEquals(2, desktop.calls.size());
            for (JSONObject got : desktop.calls) {
                assertEquals("Bot" + "x".repeat(61), got.getString("label"));
                assertEquals("run_automation".equals(got.getString("name")), got.has("requestId"));
            }
            JSONObject run = toolResult(frames, 2);
            assertFalse(run.getBoolean("isError"));
            JSONArray content = run.getJSONArray("content");
            assertEquals("run_automation", new JSONObject(content.getJSONObject(0).getString("text")).getString("name"));
            assertFalse(content.getJSONObject(0).getString("text").contains("screenshot"));
            assertEquals("image/png", content.getJSONObject(1).getString("mimeType"));
            assertEquals("image/png", run.getJSONObject("structuredContent")
                    .getJSONObject("screenshot").getString("mimeType"));
            List<JSONObject> progress = frames.stream()
                    .filter(frame -> "notifications/progress".equals(frame.optString("method"))).toList();
            assertEquals(0, progress.get(0).getJSONObject("params").getInt("progress"));
            assertEquals(progress.size() - 1, progress.get(progress.size() - 1)
                    .getJSONObject("params").getInt("total"));

            JSONObject schedule = toolResult(frames, 4).getJSONObject("structuredContent");
            assertEquals("INVALID_INPUTS", schedule.getString("errorCode"));
            assertTrue(schedule.getString("errorMessage").startsWith("A cron expression"));
            assertEquals("Invalid tool arguments.", toolResult(frames, 5)
                    .getJSONObject("structuredContent").getString("errorMessage"));

            JSONObject older = toolResult(session(desktop.client(), initialize(1, "2024-11-05", "c"),
                    call(2, "list_schedules", "{}", null)), 2);
            assertFalse(older.has("structuredContent"));
        }
    }

    @Test
    void validAcceptsWholeIntegersAndDeclaredKeysOnly() throws Exception {
        try (FakeDesktop desktop = new FakeDesktop(folder.resolve("endpoint.json"))) {
            List<JSONObject> frames = session(desktop.client(), initialize(1, "2025-06-18", "c"),
                    call(2, "get_run", "{\"run_id\":\"r\",\"wait_seconds\":3.0}", null),
                    call(3, "get_run", "{\"run_id\":\"r\",\"wait_seconds\":3.5}", null),
                    call(4, "get_run", "{\"run_id\":\"r\",\"wait_seconds\":\"3\"}", null),
                    call(5, "get_run", "{\"run_id\":\"r\",\"extra\":true}", null),
                    call(6, "get_run", "{}", null));
            assertFalse(toolResult(frames, 2).getBoolean("isError"));
            for (int id = 3; id <= 6; id++) {
                assertTrue(toolResult(frames, id).getBoolean("isError"));
            }
            assertEquals(1, desktop.calls.size());
        }
    }

    @Test
    void waitReadTimeoutClampsOrFallsBackAndAddsDeviceStartup() {
        JSONObject noMinimum = new JSONObject("{\"default\":0,\"maximum\":120}");
        assertEquals(135_000, McpServer.waitReadTimeoutMillis("get_run", noMinimum,
                new JSONObject("{\"wait_seconds\":200}")));
        assertEquals(15_000, McpServer.waitReadTimeoutMillis("get_run", noMinimum,
                new JSONObject("{\"wait_seconds\":-5}")));
        JSONObject withMinimum = new JSONObject("{\"default\":30,\"minimum\":0,\"maximum\":120}");
        assertEquals(105_000, McpServer.waitReadTimeoutMillis("run_automation", withMinimum,
                new JSONObject("{\"wait_seconds\":200}")));
        assertEquals(85_000, McpServer.waitReadTimeoutMillis("run_automation", withMinimum,
                new JSONObject("{\"wait_seconds\":10.9,\"target\":\"cloud\"}")));
        assertEquals(25_000, McpServer.waitReadTimeoutMillis("run_automation", withMinimum,
                new JSONObject("{\"wait_seconds\":10,\"target\":\"device\"}")));
    }
}
