package app.integrity;

import java.io.Serializable;

/**
 * Result of a Play Integrity token request.
 */
public final class IntegrityTokenResult implements Serializable {
    /**
     * Null together with a nonzero errorCode or errorMessage marks a failed request; null alone
     * can also mean no project number was given.
     */
    public final String token;
    public final String projectNumber;
    public final boolean retryable;
    /**
     * Set to -1 when no error applies.
     */
    public final int errorCode;
    public final String errorMessage;

    public IntegrityTokenResult(String token,
                                String projectNumber,
                                boolean retryable,
                                int errorCode,
                                String errorMessage) {
        this.token = token;
        this.projectNumber = projectNumber;
        this.retryable = retryable;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getToken() {
        return token;
    }

    /**
     * Indicates whether both the project number and the token are set
     *
     * @return true if neither the project number nor the token is null or empty
     */
    public boolean isValid() {
        return projectNumber != null && !projectNumber.isEmpty() && getToken() != null && !getToken().isEmpty();
    }

    /**
     * Indicates if the request may be retried
     *
     * @return the retryable flag when a project number is set, false otherwise
     */
    public boolean isRetryable() {
        return projectNumber != null && !projectNumber.isEmpty() && retryable;
    }

    /**
     * Returns the raw token, or the text "null" when there is none, so logging this result prints
     * the token itself.
     */
    @Override
    public String toString() {
        return token == null ? "null" : token;
    }
}
