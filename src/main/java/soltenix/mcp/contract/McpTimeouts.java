/*
 * Time bounds that the MCP helper and the desktop app agree on.
 */
package soltenix.mcp.contract;

import java.time.Duration;

public final class McpTimeouts {
    /**
     * How long the desktop may take to start a device before a run begins; a run's read timeout
     * is lengthened by this much.
     */
    public static final Duration DEVICE_STARTUP_WAIT = Duration.ofSeconds(60);

    private McpTimeouts() {
    }
}
