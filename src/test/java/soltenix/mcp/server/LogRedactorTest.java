/*
 * Checks that the log redaction that McpServer.warn relies on keeps secrets out of its text.
 */
package soltenix.mcp.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

import soltenix.plugin.contract.LogRedactor;

/**
 * Each secret shape has its own check: plain text masking, then masking of a failure's cause chain
 * with one secret the caller already knows.
 */
class LogRedactorTest {
    @Test
    void bearerTokensAssignedTokensAndKnownSecretsAreMasked() {
        // The input holds one secret of each shape that text masks: a bearer token, a token=
        // assignment and a JSON "token" member, and none of the three values may survive.
        String text = LogRedactor.text("Authorization: Bearer abc.DEF-123 sent with token=xyz789 and"
                + " {\"token\":\"json-secret\"}");
        for (String secret : Set.of("abc.DEF-123", "xyz789", "json-secret")) {
            assertFalse(text.contains(secret), text);
        }
        // The outer message holds the caller's known secret, which the knownSecrets pass masks,
        // while the cause holds a bearer token that only the final text pass catches, so both
        // passes must cover the whole chain.
        String described = LogRedactor.describe(new IOException("failed for s3cr3t-value",
                new IOException("Bearer cause-token")), Set.of("s3cr3t-value"));
        assertFalse(described.contains("s3cr3t-value") || described.contains("cause-token"), described);
        // Only the secret is replaced, so the class name and the words before it stay, giving
        // "java.io.IOException: failed for [redacted] <- …".
        assertTrue(described.startsWith("java.io.IOException: failed for "), described);
    }
}
