/*
 * Bridges a Flutter app to a native video library over several method channels, all set up in
 * onAttachedToEngine with the application context. The main channel only answers a version query,
 * and two platform view factories are registered for the player view and player UI. Separate
 * channels handle fetching download options, managing downloads, applying playback settings and
 * precaching; each handler dispatches on the method name and pulls typed values out of the
 * argument maps. Results of slow work mostly flow back to Dart as invokeMethod events on the same
 * channel, not through the call's Result. The UI view factory is created at engine attach and
 * later receives the activity, so engine attach must come first.
 */
package flutter.calvarix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.DownloadStatus;
import app.download.MediaDownloadManager;
import app.download.OfflineDownloader;
import downloadmanager.DownloadManagerWrapper;
import app.download.DownloadRequestBase;
import app.model.PlayerError;
import app.precache.PrecacheBuilder;
import app.precache.PrecacheManager;

import com.ralronia.aegis.player.PlaybackSettings;

public class VdoFlutterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Only the main channel is kept in a field, and it is the only one whose handler is cleared in
     * onDetachedFromEngine.
     */
    private MethodChannel channel;
    FlutterPluginBinding pluginBinding;
    /**
     * Null until onAttachedToEngine creates it; onAttachedToActivity dereferences it to pass on
     * the activity.
     */
    CalvaRixUiViewFactory uiViewFactory;

    private Activity activity = null;

    /**
     * One downloader and one listener are created per channel and shared by every call on it.
     * Fetched options and errors are pushed to Dart as "onOptionsReceived" and
     * "onOptionsNotReceived" events, so the Dart side must handle those incoming methods.
     */
    private void setupDownloadOptionsChannel(Context context, BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.option_downloader");
        OfflineDownloader.Listener listener = new OfflineDownloader.Listener() {
            @Override
            public void onError(PlayerError playerError) {
                final Map<String, Object> map = new HashMap<>();
                map.put("errorDescription", ModelMapper.toErrorDescription(playerError));
                methodChannel.invokeMethod("onOptionsNotReceived", map);
            }

            @Override
            public void onSuccess(DownloadRequestBase downloadRequestBase) {
                final Map<String, Object> map = new HashMap<>();
                map.put("downloadOptions", ModelMapper.toDownloadOptionsMap(downloadRequestBase));
                methodChannel.invokeMethod("onOptionsReceived", map);
            }
        };
        final OfflineDownloader downloader = new OfflineDownloader(context);
        // The lambda captures the single downloader, so "cancel" releases the same instance the
        // fetch calls use.
        methodChannel.setMethodCallHandler((call, result) -> handleOptionsCall(downloader, listener, call, result));
    }

    /**
     * Answers arrive as listener events on the channel; result is not used in any branch, and
     * unknown method names are ignored.
     */
    private static void handleOptionsCall(OfflineDownloader downloader, OfflineDownloader.Listener listener, MethodCall call, Result result) {
        switch (call.method) {
            case "downloadOptionsWithOtp": {
                final Map<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                final String otp = (String) arguments.get("otp");
                final String playbackInfo = (String) arguments.get("playbackInfo");
                final String customPlayerId = (String) arguments.get("customPlayerId");
                // Both the OTP and playback info are required; if either is missing nothing is
                // fetched and no event is sent. customPlayerId may be null.
                if (otp != null && playbackInfo != null) {
                    downloader.startWithPlaybackInfo(otp, playbackInfo, customPlayerId, listener);
                }
                break;
            }
            case "downloadOptionsWithToken": {
                final Map<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                final String token = (String) arguments.get("token");
                final String videoId = (String) arguments.get("videoId");
                final String customPlayerId = (String) arguments.get("customPlayerId");
                // Same rule for the token path: token and video id are required, the custom player
                // id is optional.
                if (token != null && videoId != null) {
                    downloader.startWithVideoId(token, videoId, customPlayerId, listener);
                }
                break;
            }
            case "cancel": {
                downloader.release();
                break;
            }
        }
    }

    /**
     * The manager comes from getInstance, so every call on this channel works on one shared
     * manager. The listener renames each callback when forwarding it: onStart becomes "onQueued",
     * onUpdate "onChanged", onFailure "onFailed", onComplete "onCompleted" and onRemove
     * "onDeleted". It only receives callbacks after Dart calls "addEventListener".
     */
    private void setupVideoDownloadChannel(Context context, BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.video_downloader");
        final DownloadManagerWrapper manager = DownloadManagerWrapper.getInstance(context);
        final MediaDownloadManager.DownloadListener listener = new MediaDownloadManager.DownloadListener() {

            @Override
            public void onUpdate(String mediaId, DownloadStatus downloadStatus) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", ModelMapper.toStatusMap(downloadStatus));
                methodChannel.invokeMethod("onChanged", map);
            }

            @Override
            public void onRemove(String mediaId) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                // Removal events carry only the media id, with no status map.
                methodChannel.invokeMethod("onDeleted", map);
            }

            @Override
            public void onFailure(String mediaId, DownloadStatus downloadStatus) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", ModelMapper.toStatusMap(downloadStatus));
                methodChannel.invokeMethod("onFailed", map);
            }

            @Override
            public void onStart(String mediaId, DownloadStatus downloadStatus) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", ModelMapper.toStatusMap(downloadStatus));
                methodChannel.invokeMethod("onQueued", map);
            }

            @Override
            public void onComplete(String mediaId, DownloadStatus downloadStatus) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", ModelMapper.toStatusMap(downloadStatus));
                methodChannel.invokeMethod("onCompleted", map);
            }
        };
        methodChannel.setMethodCallHandler((call, result) -> handleDownloadCall(manager, listener, context, call, result));
    }


    /**
     * Converts each status to a map, keeping the manager's order; an empty list replies with an
     * empty list.
     */
    private static void replyWithStatuses(Result result, List<DownloadStatus> downloadStatuses) {
        final List<Map<String, Object>> statusList = new ArrayList<>();
        for (DownloadStatus status : downloadStatuses) {
            statusList.add(ModelMapper.toStatusMap(status));
        }
        result.success(statusList);
    }

    /**
     * Only the first matching status is checked. For a query on one id that returns a single
     * expired download, the reply is true; with no download at all the reply is false.
     */
    private static void replyIsExpired(Result result, Context context, List<DownloadStatus> downloadStatus) {
        if (downloadStatus.isEmpty()) {
            result.success(false);
        } else {
            result.success(downloadStatus.get(0).isExpired(context));
        }
    }

    private void setupPrecachingChannel(Context context, BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.vdo_player_precaching");
        methodChannel.setMethodCallHandler((call, result) -> handlePreCaching(context, call, result));
    }

    /**
     * Only "query" and "isExpired" reply through result, both later from the manager's callback;
     * the other cases return nothing to Dart.
     */
    private void handleDownloadCall(DownloadManagerWrapper manager, MediaDownloadManager.DownloadListener downloadListener, Context context, MethodCall call, Result result) {
        switch (call.method) {
            case "addEventListener": {
                // The listener added here is the same captured instance that "removeEventListener"
                // removes.
                manager.addListener(downloadListener);
                break;
            }
            case "removeEventListener": {
                manager.removeListener(downloadListener);
                break;
            }
            case "query": {
                final HashMap<String, Object> arguments = call.arguments();
                List<String> mediaIds = (List<String>) arguments.get("mediaIds");
                // The status list is read under the key "statues" and must be present, since its
                // size is read before any null check, while mediaIds may be null.
                List<Integer> statuses = (List<Integer>) arguments.get("statues");
                // Unboxes the Dart integers into a primitive array, e.g. [2, 3] becomes {2, 3}.
                final int[] states = new int[statuses.size()];
                for (int i = 0; i < statuses.size(); i++) {
                    states[i] = statuses.get(i);
                }

                final MediaDownloadManager.SelectionBuilder builder = new MediaDownloadManager.SelectionBuilder();
                // Media IDs and states are applied only when non-empty. Otherwise the builder
                // keeps its own defaults.
                if (mediaIds != null && mediaIds.size() > 0) {
                    String[] array = mediaIds.toArray(new String[]{});
                    builder.setMediaIds(array);
                }
                if (states.length > 0) {
                    // The state values are passed to setTrackIndices as they are.
                    builder.setTrackIndices(states);
                }
                // The reply is sent asynchronously when the manager delivers the matching
                // downloads.
                manager.getAllDownloads(builder, list -> replyWithStatuses(result, list));
                break;
            }
            case "enqueue": {
                final HashMap<String, Object> arguments = call.arguments();
                // The options sit at arguments → arguments → downloadSelections → downloadOptions;
                // each level must exist or the next get throws.
                final HashMap<String, Object> innerArguments = (HashMap<String, Object>) arguments.get("arguments");
                final HashMap<String, Object> downloadSelections = (HashMap<String, Object>) innerArguments.get("downloadSelections");
                final HashMap<String, Object> downloadOptions = (HashMap<String, Object>) downloadSelections.get("downloadOptions");
                final String otp = (String) downloadOptions.get("otp");
                final String token = (String) downloadOptions.get("token");
                final String videoId = (String) downloadOptions.get("mediaId");
                final String playbackInfo = (String) downloadOptions.get("playbackInfo");
                final String customPlayerId = (String) downloadOptions.get("customPlayerId");
                // The callback receives the outer map and reads "arguments" again itself to get
                // the track selection.
                final OfflineDownloader.Listener listener = new EnqueueCallback(this, arguments, manager);
                // The OTP path wins when the OTP is non-empty and playback info is present;
                // otherwise a non-empty token plus a media id (read as "mediaId") is used. If
                // neither holds, nothing is fetched or enqueued. Each enqueue creates its own
                // downloader.
                if (otp != null && !otp.isEmpty() && playbackInfo != null) {
                    final OfflineDownloader downloader = new OfflineDownloader(context);
                    downloader.startWithPlaybackInfo(otp, playbackInfo, customPlayerId, listener);
                } else if (token != null && !token.isEmpty() && videoId != null) {
                    final OfflineDownloader downloader = new OfflineDownloader(context);
                    downloader.startWithVideoId(token, videoId, customPlayerId, listener);
                }
                break;
            }
            case "stopDownload": {
                // For pause, resume and remove, the argument is a bare media id string.
                manager.pauseDownload((String) call.arguments);
                break;
            }
            case "resumeDownload": {
                manager.resumeDownload((String) call.arguments);
                break;
            }
            case "remove": {
                manager.removeDownloads((String) call.arguments);
                break;
            }
            case "isExpired": {
                final String arguments = (String) call.arguments;
                // Wraps the single id in a one-element array so the same selection query can be
                // reused.
                String[] mediaIds = {arguments};
                manager.getAllDownloads(new MediaDownloadManager.SelectionBuilder().setMediaIds(mediaIds), list -> replyIsExpired(result, context, list));
                break;
            }
        }
    }

    /**
     * Needs a "mediaId" entry; language code and custom player id stay null when their keys are
     * absent. No reply is sent on any path.
     */
    private static void handlePreCaching(Context context, MethodCall call, Result result) {
        if (call.method.equals("calvaRixPreCaching")) {
            final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
            if (arguments != null && arguments.containsKey("mediaId")) {
                String mediaId = (String) arguments.get("mediaId");
                String vdoLanguageCode = null;
                String vdoCustomPlayerId = null;
                if (arguments.containsKey("vdoLanguageCode")) {
                    vdoLanguageCode = (String) arguments.get("vdoLanguageCode");
                }
                if (arguments.containsKey("vdoCustomPlayerId")) {
                    vdoCustomPlayerId = (String) arguments.get("vdoCustomPlayerId");
                }

                // -1 marks an unset size, so a Dart value of -1 behaves the same as no value and
                // the builder keeps its default.
                int cacheSizeInMb = -1;
                if (arguments.containsKey("cacheSizeInMb")) {
                    // The cast assumes the codec delivered an Integer; a null value under the key
                    // fails on unboxing.
                    cacheSizeInMb = (int) arguments.get("cacheSizeInMb");
                }

                PrecacheBuilder precacheBuilder = new PrecacheBuilder();

                if (cacheSizeInMb != -1) {
                    precacheBuilder.setCacheSizeInMb(cacheSizeInMb);
                }

                // A new manager is created for every precache call.
                PrecacheManager precacheManager = PrecacheManager.create(context, precacheBuilder);
                precacheManager.startPrecaching(mediaId, vdoCustomPlayerId, vdoLanguageCode);
            }
        }
    }

    private void setupSettingsChannel(Context context, BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.ralronia.flutter.vdo_player_settings");
        methodChannel.setMethodCallHandler((call, result) -> handlePlaybackSettings(context, call, result));
    }

    /**
     * Applies the settings, then stores the raw mode string in private shared preferences under
     * "vdoPlaybackMode", where parsePlaybackMode can read it back later. An unknown mode string is
     * applied as DEFAULT but still saved as sent.
     */
    private static void handlePlaybackSettings(Context context, MethodCall call, Result result) {
        if (call.method.equals("applyVdoPlaybackSettings")) {
            final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
            if (arguments != null) {
                // maxBufferMs must be present; unboxing a missing value throws.
                int maxBufferMs = (int) arguments.get("maxBufferMs");
                String playbackMode = (String) arguments.get("vdoPlaybackMode");
                PlaybackSettings.PlaybackMode parsedPlaybackMode = parsePlaybackMode(playbackMode);

                new PlaybackSettings.Builder().setMaxBufferMs(maxBufferMs).setPlaybackMode(parsedPlaybackMode).build().applyTo(context);
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit().putString("vdoPlaybackMode", playbackMode);
                editor.apply();
            }
        }

    }

    /**
     * Matches the exact text form of the Dart enum value. For example,
     * "VdoPlaybackMode.continuePlaybackOnAppExit" gives CONTINUE_PLAYBACK_ON_APP_EXIT, while null
     * or any other string gives DEFAULT.
     */
    public static PlaybackSettings.PlaybackMode parsePlaybackMode(String playbackMode) {
        PlaybackSettings.PlaybackMode parsedPlaybackMode = PlaybackSettings.PlaybackMode.DEFAULT;
        if (playbackMode != null && playbackMode.equals("VdoPlaybackMode.continuePlaybackOnBackPress")) {
            parsedPlaybackMode = PlaybackSettings.PlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS;
        } else if (playbackMode != null && playbackMode.equals("VdoPlaybackMode.continuePlaybackOnAppExit")) {
            parsedPlaybackMode = PlaybackSettings.PlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT;
        }
        return parsedPlaybackMode;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Only the UI factory gets the activity; the player view factory was built with null and
        // is not updated.
        this.activity = binding.getActivity();
        uiViewFactory.setActivity(this.activity);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.ralronia.flutter");
        channel.setMethodCallHandler(this);

        this.pluginBinding = flutterPluginBinding;
        flutterPluginBinding
                .getPlatformViewRegistry()
                .registerViewFactory("com.ralronia.flutter/vdoplayerview", new CalvaRixViewFactory(flutterPluginBinding.getBinaryMessenger(), null));

        uiViewFactory = new CalvaRixUiViewFactory(flutterPluginBinding.getBinaryMessenger(), null);
        flutterPluginBinding
                .getPlatformViewRegistry()
                .registerViewFactory("com.ralronia.flutter/vdoplayerui", uiViewFactory);

        // All four extra channels receive the application context, so none of them depend on the
        // activity.
        setupDownloadOptionsChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
        setupVideoDownloadChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
        setupSettingsChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
        setupPrecachingChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Handlers of the four extra channels are left registered.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // A fixed version string; any other method on the main channel gets notImplemented.
        if (call.method.equals("getNativeAndroidLibraryVersion")) {
            result.success("2.7.3");
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // the activity made after the configuration change hosts the UI views from now on
        onAttachedToActivity(binding);
    }
}
