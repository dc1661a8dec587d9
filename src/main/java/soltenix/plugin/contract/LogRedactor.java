/*
 * Masks secrets before text reaches a log. `text` hides bearer tokens and the values of `token=`
 * and `"token":` wherever they stand; `describe` turns a failure and its causes into one line and
 * first hides the secrets that the caller knows of, such as the token it just sent.
 */
package soltenix.plugin.contract;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LogRedactor {
    static final String MASK = "[redacted]";
    private static final Pattern BEARER =
            Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9_~.+/=-]+");
    private static final Pattern ASSIGNED =
            Pattern.compile("(?i)(token\\s*=\\s*)[^\\s&;,\"']+");
    private static final Pattern JSON =
            Pattern.compile("(?i)(\"token\"\\s*:\\s*\")[^\"]*");

    private LogRedactor() {
    }

    public static String text(String text) {
        String masked = BEARER.matcher(text).replaceAll("$1" + MASK);
        masked = ASSIGNED.matcher(masked).replaceAll("$1" + MASK);
        return JSON.matcher(masked).replaceAll("$1" + MASK);
    }

    /**
     * Gives each throwable of the cause chain as its class and message, for example
     * "java.io.IOException: Failed <- java.net.ConnectException: Connection refused". A cause
     * that was seen already ends the chain, so a cycle cannot loop.
     */
    public static String describe(Throwable failure, Set<String> knownSecrets) {
        StringBuilder description = new StringBuilder();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable cause = failure; cause != null && seen.put(cause, true) == null;
                cause = cause.getCause()) {
            if (description.length() > 0) {
                description.append(" <- ");
            }
            description.append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                description.append(": ").append(cause.getMessage());
            }
        }
        String described = description.toString();
        for (String secret : knownSecrets) {
            if (secret != null && !secret.isEmpty()) {
                described = described.replace(secret, MASK);
            }
        }
        return text(described);
    }
}
