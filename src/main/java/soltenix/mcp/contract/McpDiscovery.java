/*
 * Where the desktop app publishes its local MCP endpoint. The discovery file lies in a SolteNix
 * folder of the user's application data, the disabled marker beside it, and on macOS the
 * sandboxed app writes the same file inside its container, which the helper reads as a mirror.
 * Every path is derived from `user.home` and the environment when it is asked for.
 */
package soltenix.mcp.contract;

import java.nio.file.Path;
import java.util.Locale;

public final class McpDiscovery {
    static final String ENDPOINT_FILE = "mcp-endpoint.json";
    static final String DISABLED_FILE = "mcp-disabled";
    /**
     * The bundle identifier of the sandboxed macOS app, which names its container folder.
     */
    static final String APP_ID = "com.soltenix.desktop";

    private McpDiscovery() {
    }

    /**
     * The discovery file under %LOCALAPPDATA% on Windows, ~/Library/Application Support on macOS
     * and ~/.local/share elsewhere.
     */
    public static Path defaultEndpoint() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        Path home = Path.of(System.getProperty("user.home"));
        Path data;
        if (os.startsWith("windows")) {
            String local = System.getenv("LOCALAPPDATA");
            data = local != null && !local.isBlank()
                    ? Path.of(local) : home.resolve("AppData/Local");
        } else if (os.startsWith("mac")) {
            data = applicationSupport(home);
        } else {
            data = home.resolve(".local/share");
        }
        return data.resolve("SolteNix").resolve(ENDPOINT_FILE);
    }

    /**
     * The marker that the desktop leaves beside the discovery file while local MCP is turned off.
     */
    public static Path disabledMarker(Path discovery) {
        return discovery.resolveSibling(DISABLED_FILE);
    }

    /**
     * The same file inside the sandboxed app's container for a discovery path under
     * ~/Library/Application Support, or null for any other path.
     */
    public static Path mirrorOf(Path discovery) {
        Path home = Path.of(System.getProperty("user.home"));
        Path support = applicationSupport(home);
        Path file = discovery.toAbsolutePath().normalize();
        if (!file.startsWith(support)) {
            return null;
        }
        return applicationSupport(home.resolve("Library/Containers")
                .resolve(APP_ID).resolve("Data")).resolve(support.relativize(file));
    }

    private static Path applicationSupport(Path home) {
        return home.resolve("Library/Application Support");
    }
}
