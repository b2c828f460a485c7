package fetch;

/** One error code's text in a downloaded language catalog. */
public class ErrorDetail {
    private final String message;

    /**
     * Stored as given; a null message is not rejected.
     */
    public ErrorDetail(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
