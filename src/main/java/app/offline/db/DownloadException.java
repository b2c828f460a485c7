/*
 * Checked exception carrying a download error code, a sub-code and a message, all also put into
 * its text as "[code, subCode, message]", e.g. "[1050, -1, JSONException: bad]".
 */
package app.offline.db;

public class DownloadException extends Exception {
    public final int code;
    public final int subCode;
    public final String message;

    public DownloadException(int code, int subCode, String message, Throwable cause) {
        super("[" + code + ", " + subCode + ", " + message + "]", cause);
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }
}
