/*
 * Downloads one URL to a local file on an AsyncTask and then notifies the listener. The background
 * step streams the response into fileName plus ".tmp" and renames it to fileName once the stream
 * ends, so a partly written file keeps the .tmp suffix. onPostExecute runs on the main thread and
 * passes des_path to the listener, not the path that was written.
 */
package download;

import android.os.AsyncTask;
import android.util.Log;

import dash.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileDownloadHelper {

  /**
   * Read when a task finishes rather than when it starts, so a listener set after startDownload
   * still gets the callback if it is set before completion.
   */
  private DownloadListener listener;

  public void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  public void startDownload(final String url, final String fileName, final String des_path) {
    DownloadTask downloadTask = new DownloadTask(url, fileName, des_path);
    // Each call starts its own task; AsyncTask.execute runs tasks one at a time on a shared
    // background executor.
    downloadTask.execute();
  }

  public interface DownloadListener {
    void onFileDownloaded(String path);
  }

  public class DownloadTask extends AsyncTask<Void, Void, Void> {
    private final String des_path;
    private final String url;
    private final String fileName;

    public DownloadTask(String url, String fileName, String path) {
      this.url = url;
      this.fileName = fileName;
      this.des_path = path;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      URL url;

      try {
        // A malformed URL returns early, but onPostExecute still runs and notifies the listener.
        url = new URL(this.url);
      } catch (MalformedURLException e) {
        Log.e("FileDownloadHelper", "malformed url error", e);
        return null;
      }
      try (InputStream input = url.openStream();
           DataInputStream inputStream = new DataInputStream(input)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // fileName is used as a full path; for example, "/data/sub/en.vtt" is written as
        // "/data/sub/en.vtt.tmp".
        File mReqPath = new File(this.fileName + ".tmp");
        // fileName must have a parent directory; otherwise requireNonNull throws
        // NullPointerException, which the catches below don't handle.
        if (!Objects.requireNonNull(mReqPath.getParentFile()).exists()) {
          if (!mReqPath.getParentFile().mkdirs()) {
            Logger.error("FileDownloadHelper", "Failed to create parent directories");
          }
        }
        // createNewFile returns false when the file already exists; that is only logged, and
        // FileOutputStream then overwrites the file.
        if (!mReqPath.createNewFile()) {
          Logger.error("FileDownloadHelper", "Failed to create file");
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(mReqPath)) {
          // read returns -1 at the end of the stream, which ends the loop; with a 1024-byte buffer
          // it doesn't return 0 before then.
          while ((bytesRead = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, bytesRead);
          }
        }
        String path = mReqPath.getAbsolutePath();
        // Cuts the path at its last ".tmp", turning "/data/sub/en.vtt.tmp" back into
        // "/data/sub/en.vtt".
        String fileName = path.subSequence(0, path.lastIndexOf(".tmp")).toString();
        // The rename result is only logged; if the rename fails, the data stays in the .tmp file.
        boolean res = new File(path).renameTo(new File(fileName));
        Logger.debug("FileDownloadHelper", "file renamed: " + res);
      } catch (IOException io) {
        Log.e("FileDownloadHelper", "io error" + io.getMessage(), io);
      } catch (SecurityException se) {
        Log.e("FileDownloadHelper", "security error", se);
      }
      return null;
    }

    protected void deliverResult(Void result) {
      super.onPostExecute(result);
      // Runs on every finish, including malformed-URL and I/O failures, because doInBackground
      // returns null in every case.
      if (listener != null) {
        listener.onFileDownloaded(des_path);
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }
}
