/*
 * Turns a fetched download request into a queued download once the download options arrive, using
 * the track choices sent from Dart. The plugin creates one per "enqueue" call, passing the outer
 * call arguments and the shared download manager; only onSuccess acts.
 */
package flutter.calvarix;

import java.util.HashMap;

import app.download.DownloadOptions;
import app.download.DownloadRequestBase;
import app.download.OfflineDownloader;
import app.download.TrackSelection;
import downloadmanager.DownloadManagerWrapper;
import app.model.PlayerError;

/**
 * Once the download options have been fetched, enqueues the download with the tracks selected on the Dart side.
 */
class EnqueueCallback implements OfflineDownloader.Listener {
    final VdoFlutterPlugin plugin;
    final HashMap<String, Object> arguments;
    final DownloadManagerWrapper manager;

    EnqueueCallback(VdoFlutterPlugin plugin, HashMap<String, Object> arguments, DownloadManagerWrapper manager) {
        this.plugin = plugin;
        this.arguments = arguments;
        this.manager = manager;
    }

    @Override
    public void onError(PlayerError playerError) {
    }

    @Override
    public void onSuccess(DownloadRequestBase downloadRequestBase) {
        // The mapper reads the nested "arguments" map from the call again, together with the
        // fetched request, to recover the track indices the user picked.
        final DownloadOptions options = ModelMapper.toDownloadOptions(downloadRequestBase, (HashMap<String, Object>) this.arguments.get("arguments"));
        // Fresh options are built around a TrackSelection of just those indices, so nothing else
        // from the mapped options reaches the manager.
        final DownloadOptions downloadOptions = new DownloadOptions.OptionsBuilder(new TrackSelection(downloadRequestBase, options.selection.trackIndices)).build();
        this.manager.enqueueRequest(downloadOptions);
    }
}
