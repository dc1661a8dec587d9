/*
 * The typed error codes shared by the MCP helper and the desktop app. The desktop names one of
 * them in the `errorCode` member of a JSON error body, and the helper matches that name exactly;
 * every error reply also says whether the call is worth retrying as it is.
 */
package soltenix.mcp.contract;

public enum McpErrorCode {
    /** The tool arguments do not fit the tool's schema. */
    INVALID_INPUTS(false),
    /** The desktop app is off, unreachable or not yet started; a later try may find it. */
    SESSION_REQUIRED(true),
    /** The desktop app refused the helper's token. */
    UNAUTHORIZED(false),
    /** The desktop app is busy, for example while it is being updated. */
    BUSY(true),
    /** The request may have reached the desktop, so its outcome must be checked first. */
    RESULT_UNKNOWN(false);

    private final boolean retryable;

    McpErrorCode(boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * Whether the same call may simply be sent again later.
     */
    public boolean isRetryable() {
        return retryable;
    }
}
