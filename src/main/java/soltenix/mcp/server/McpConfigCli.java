/*
 * The `config` command of the MCP helper. It prints the JSON entry that an MCP client needs to
 * start this server: the java of the running JVM and the installed helper jar. It runs in place of
 * the protocol loop, and its result becomes the process exit code.
 */
package soltenix.mcp.server;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpConfigCli {
    private static final String CONFIG = "config";

    private McpConfigCli() {
    }

    static boolean handles(String firstArgument) {
        return CONFIG.equals(firstArgument);
    }

    /**
     * Returns 0 after printing the configuration, 1 when the helper does not run from a jar, and
     * 2 for arguments other than the lone `config`.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        if (args.length != 1 || !handles(args[0])) {
            err.println("Usage: java -jar mcp-server.jar [config | --endpoint <absolute path>]");
            return 2;
        }
        Path jar;
        try {
            jar = McpDesktopClient.installedJar();
        } catch (IOException failure) {
            err.println(failure.getMessage());
            return 1;
        }
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        out.println(new JSONObject().put("mcpServers", new JSONObject()
                .put("SolteNix", new JSONObject()
                        .put("command", java.toString())
                        .put("args", new JSONArray().put("-jar").put(jar.toString()))))
                .toString(2));
        return 0;
    }
}
