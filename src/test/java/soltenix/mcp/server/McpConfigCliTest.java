/*
 * Checks the config command's exit codes in place, and its output from a helper jar that the test
 * packs from the compiled classes, since only a jar yields a configuration.
 */
package soltenix.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpConfigCliTest {
    @Test
    void configFailsOutsideJarAndRefusesOtherArguments() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream errors = new PrintStream(err, true, StandardCharsets.UTF_8);
        // From the test classpath the helper does not run from a jar, so run prints the lookup
        // failure to err and returns 1, and the test expects that message to say so.
        assertEquals(1, McpConfigCli.run(new String[] {"config"}, System.out, errors));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("does not run from an installed jar"));
        // Two arguments fail the length check before any jar lookup, so the result is 2, with the
        // usage line printed.
        assertEquals(2, McpConfigCli.run(new String[] {"config", "extra"}, System.out, errors));
    }

    @Test
    void configPrintsHowToStartTheJar(@TempDir Path folder) throws Exception {
        // The folder of compiled main classes is packed into a jar, so that the helper runs from a
        // jar, the only case in which config prints an entry.
        Path classes = Path.of(McpServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = folder.resolve("mcp-server.jar");
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names use forward slashes, so the platform separator in each relative
                // path is replaced; a Windows path such as soltenix\mcp\server\McpServer.class
                // becomes soltenix/mcp/server/McpServer.class.
                output.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, output);
            }
        }
        // org.json is not packed into the jar, so the location of its own classes joins the
        // child's classpath.
        Path json = Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child runs McpServer with the lone argument config, and its stderr is inherited so
        // that a failure shows in the test output.
        Process process = new ProcessBuilder(java, "-cp", jar + File.pathSeparator + json,
                McpServer.class.getName(), "config").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        JSONObject server = new JSONObject(new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getJSONObject("mcpServers").getJSONObject("SolteNix");
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        assertEquals(0, process.waitFor());
        assertEquals(java, server.getString("command"));
        // The args must name the jar the test packed, which shows that the entry points at the
        // running helper's own jar.
        assertEquals(List.of("-jar", jar.toString()), server.getJSONArray("args").toList());
    }
}
