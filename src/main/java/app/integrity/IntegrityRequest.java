/*
 * Bundles the context, request hash and cloud project number that PlayIntegrityHelper reads for
 * one integrity token request.
 */
package app.integrity;

import android.content.Context;

public class IntegrityRequest
{
    private final Context context;
    private final String requestHash;
    private final String cloudProjectNumber;

    /**
     * The hash is stored as given and is trimmed only when it is sent.
     */
    public IntegrityRequest(Context context, String playIntegrityRequestHash, String cloudProjectNumber)
    {
        this.context = context;
        this.requestHash = playIntegrityRequestHash;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public Context getContext()
    {
        return context;
    }

    public String getCloudProjectNumber()
    {
        return cloudProjectNumber;
    }

    public String getRequestHash()
    {
        return requestHash;
    }
}
