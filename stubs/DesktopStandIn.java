/*
 * A stand-in for the SolteNix desktop app, which cannot be had here and is not rebuilt. It is not
 * the app: it only serves the helper's side of the local MCP contract so that a tool call runs end
 * to end. It binds an HTTP server on 127.0.0.1 at a free port, publishes the discovery file given
 * as its only argument, and answers each tool call with the request it got and the client label
 * it was sent under. It removes the discovery file when it stops.
 *
 * Run it with `java stubs/DesktopStandIn.java /absolute/path/mcp-endpoint.json`.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public final class DesktopStandIn {
    public static void main(String[] args) throws IOException {
        Path discovery = Path.of(args[0]);
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        // URL-safe Base64 of 32 bytes gives 43 characters that the helper's token rule accepts.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/mcp/v1/tools/call", exchange -> answer(exchange, token));
        server.start();
        int port = server.getAddress().getPort();
        Files.createDirectories(discovery.toAbsolutePath().getParent());
        Files.writeString(discovery, "{\"protocolVersion\":1,\"origin\":\"http://127.0.0.1:" + port
                + "\",\"token\":\"" + token + "\",\"instanceId\":\"" + UUID.randomUUID() + "\"}");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            try {
                Files.deleteIfExists(discovery);
            } catch (IOException failure) {
                System.err.println("Could not remove " + discovery + ": " + failure);
            }
        }));
        System.err.println("Desktop stand-in on port " + port + ", discovery at " + discovery);
    }

    /**
     * Refuses a call without the published bearer token with 401; otherwise replies with the
     * call's JSON body, which holds the tool name, its arguments and any requestId, together with
     * the X-SolteNix-Client label.
     */
    private static void answer(HttpExchange exchange, String token) throws IOException {
        int status;
        String reply;
        if (!("Bearer " + token).equals(
                exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "{}";
        } else {
            String request = new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String client = String.valueOf(exchange.getRequestHeaders().getFirst("X-SolteNix-Client"));
            status = 200;
            reply = "{\"received\":" + request + ",\"client\":\""
                    + client.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
