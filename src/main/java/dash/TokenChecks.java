package dash;

/** Checks on the token that a DASH manifest's BaseURLs may carry. */
public final class TokenChecks {
    private TokenChecks() {}

    public static boolean isUsable(String token) {
        // Null and empty tokens both count as unusable.
        return token != null && !token.isEmpty();
    }
}
