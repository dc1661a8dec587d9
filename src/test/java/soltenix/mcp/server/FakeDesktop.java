/*
 * A desktop for the tests: a loopback HTTP server on the tool-call path that records each call and
 * answers it through the test's own function, and that publishes its endpoint as a discovery file.
 */
package soltenix.mcp.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class FakeDesktop implements AutoCloseable {
    record Answer(int status, String body) {
    }

    @FunctionalInterface
    interface Answers {
        Answer answer(JSONObject request, String authorization) throws IOException;
    }

    /** Each call's body, with the client label it came under as `label`. */
    final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    final Path discovery;
    private final HttpServer server;

    FakeDesktop(Path discovery, Answers answers) throws IOException {
        this.discovery = discovery;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/mcp/v1/tools/call", exchange -> {
            JSONObject call = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(new JSONObject(call.toString())
                    .put("label", exchange.getRequestHeaders().getFirst("X-SolteNix-Client")));
            Answer answer = answers.answer(call,
                    exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = answer.body() == null ? null : answer.body().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status(), body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) {
                    output.write(body);
                }
            }
        });
        server.start();
        publish("a".repeat(40));
    }

    /** Answers every call with 200 and the call itself under `got`. */
    FakeDesktop(Path discovery) throws IOException {
        this(discovery, (request, authorization) ->
                new Answer(200, new JSONObject().put("got", request).toString()));
    }

    void publish(String token) throws IOException {
        Files.writeString(discovery, new JSONObject().put("protocolVersion", 1)
                .put("origin", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("token", token).put("instanceId", "instance-1").toString());
    }

    /** A launcher that fails the test if the client ever tries to start the app. */
    static final McpDesktopClient.DesktopLauncher NO_LAUNCH = probe -> {
        throw new AssertionError("launched");
    };

    /** A client of this desktop that must not launch the app. */
    McpDesktopClient client() {
        return new McpDesktopClient(discovery, null, NO_LAUNCH, 5_000, java.time.Duration.ZERO);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
