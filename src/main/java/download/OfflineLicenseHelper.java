/*
 * Fetches a DRM license for one DownloadSpec by opening a license session and then acquiring the
 * license with it, and reports the result through LicenseCallback. Both steps run on the thread
 * that calls requestLicense.
 */
package download;

import android.content.Context;
import android.util.Log;

import app.integrity.IntegrityRequest;

import dash.Logger;

import app.offline.db.DownloadException;
import app.offline.db.DownloadSpec;
import app.offline.db.DrmLicense;
import app.offline.db.OfflineLicenseFetcher;

public class OfflineLicenseHelper {

  private final Context context;

  private final DownloadSpec request;

  private final LicenseCallback callback;

  /**
   * Never reset, so one helper retries at most once over its lifetime.
   */
  private int retryCount = 0;

  public OfflineLicenseHelper(Context context, DownloadSpec req, LicenseCallback callback) {
    this.context = context;
    this.request = req;
    this.callback = callback;
  }

  public void requestLicense() {

    try {
      // The session result is passed into acquireLicense; a failure in either call goes to the
      // catches below.
      IntegrityRequest ir = OfflineLicenseFetcher.createLicenseSession(context, request);
      DrmLicense license = OfflineLicenseFetcher.acquireLicense(context, request, ir);
      callback.onLicenseAcquired(license);
      Logger.debug("OffLicHlpr", "lic done");

    } catch (DownloadException e) {
      // retry once for these two error codes
      if (retryCount == 0 && (e.code == 2036 || e.code == 2039)) {

        retryCount++;
        // Immediate recursive retry with no delay; retryCount is now 1, so a second failure goes
        // to onLicenseError.
        requestLicense();
      } else {

        callback.onLicenseError(e);
      }

    } catch (Exception e) {

      // Exceptions other than DownloadException are only logged, and neither callback method runs.
      Log.e("OffLicHlpr", Log.getStackTraceString(e));
    }
  }

  interface LicenseCallback {
    void onLicenseAcquired(DrmLicense license);

    void onLicenseError(DownloadException exception);
  }

}
