/*
 * Hosts a child video fragment and a control view and ties them to local playback, a cast
 * receiver, fullscreen and picture-in-picture layout, audio focus and offline saving. The setup
 * order is onInflate and onCreate (showControls and the resource handle), then onViewCreated
 * (views, restored state, back and system UI listeners, audio focus helper), then
 * setPlayerListener, which starts initialization through initializationListener. On success the
 * local player gets playerEventListener and the control view is wired to the listeners held in
 * fields. When media loads, onLoaded records the init params, checks offline status, opens an
 * analytics session and may hand playback to cast. Fullscreen works by moving playerContainerView
 * into a black LinearLayout added to the activity's content view, with applySystemUiFlags hiding
 * or restoring the bars. Many fields (isInitializing, wasPlaying, activePlayer, initParams,
 * isFullscreen) are shared between these listeners, so the order of callbacks matters.
 */
package app.calvarix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.CalvaRixSupportFragment;
import com.ralronia.aegis.ui.view.CalvaRixControlView;
import com.ralronia.aegis.ui.view.internal.BaseCalvaRixControlView;
import com.ralronia.aegis.ui.view.internal.PlayerOptionsSheet;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

import player.ui.AudioFocusHelper;
import player.ui.OfflineVideosSheet;
import player.ui.ProgressListener;
import player.ui.SelectorCallback;
import player.ui.TapToSeekListener;
import player.ui.TrackSelectorDialog;

import vdo.player.util.CastAvailabilityObserver;
import vdo.player.util.PlayerUtils;

import cast.player.CastStateListener;
import cast.player.CastCalvaRix;

import app.download.DownloadOptions;
import app.download.DownloadRequestBase;
import app.download.DownloadStatus;
import app.download.MediaDownloadManager;
import app.download.TrackSelection;

import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;

import app.playback.session.AnalyticsSession;
import app.playback.session.PlaybackSessionManager;

import app.model.Chapter;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.model.MediaTrack2;

import app.crash.DrawableIds;
import app.crash.LayoutIds;
import app.crash.StyleableAttrs;
import app.crash.ViewIds;

import app.offline.db.DbAdapter;

import dash.Logger;

import app.tracking.ResourceHandle;

/**
 * Public setters forward to the child video fragment only after onViewCreated has found it; before
 * that they run the resource check and then do nothing.
 */
public class CalvaRixUIFragment extends Fragment {
    /**
     * Last orientation seen; written in onViewCreated and onConfigurationChanged and read when
     * entering picture-in-picture to tell an existing landscape fullscreen apart.
     */
    private int orientation;
    /**
     * Set when the fragment sees landscape at view creation, or on a rotation to landscape while
     * the player reports an aspect ratio below 1. Nothing in this class resets it. While set and
     * not fullscreen, a rotation back sizes the video by wrap or by the saved params.
     */
    private boolean landscapeOverride;

    private final String TAG = "CalvaRixUIFragment";

    /**
     * Last dialog opened from the about or feedback menu entries; dismissOverlays closes and
     * clears it when picture-in-picture starts.
     */
    private Dialog activeDialog = null;

    /**
     * Starts true, so onViewStateRestored shows the saved look until an offline lookup says
     * otherwise; updateOfflineStateDeferred returns early while it is true.
     */
    private volatile boolean isSavedOffline = true;
    /**
     * These three strings are copied from the loaded params in onLoaded (token, videoId,
     * playbackInfoJson), written to and restored from instance state, and passed to the
     * save-offline and feedback dialogs.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String customPlayerId;

    private RelativeLayout overlayLayout;
    private TextView primaryTextView;
    private TextView secondaryTextView;
    private ResourceHandle resourceHandle;
    /**
     * Found by id in onViewCreated; many methods call it without a null check, so they need the
     * view to exist.
     */
    private CalvaRixSupportFragment videoFragment;
    private CalvaRixControlView controlView;
    private CastConnectView castConnectView;
    /**
     * Created fresh in each onResume and released and set to null in onPause (API 23 and below) or
     * onStop (above 23).
     */
    private CastCalvaRix castPlayer;
    /**
     * Whichever player currently plays; switchActivePlayer compares against it to skip no-op
     * switches and reads its position before a switch.
     */
    private com.ralronia.aegis.player.CalvaRixPlayer activePlayer;
    /**
     * Set only in onInitializationSuccess; many listeners return early while it is null.
     */
    private com.ralronia.aegis.player.CalvaRixPlayer localPlayer;
    private FullscreenListener uiListener;
    /**
     * Every initialization callback forwards to it without a null check, so setPlayerListener must
     * assign it before initialization reports.
     */
    private com.ralronia.aegis.player.PlayerProvider.InitializationListener playerListener; // for app's player listener
    private AnalyticsSession analyticsHandler = null;
    /**
     * Given to the control view in onViewCreated; onLoaded posts the analytics session here once a
     * media id is known.
     */
    private final MutableLiveData<AnalyticsSession> sessionHandlerData = new MutableLiveData<>();
    private AudioFocusHelper audioFocusHelper;
    private VdoInitParams initParams = null;
    /**
     * Set only when controls are shown and playback is supported; every use checks both the
     * reference and its referent.
     */
    private WeakReference<CastContext> castContextRef;

    /**
     * Defaults to true and may be set from the XML attribute or the arguments bundle; most
     * lifecycle work is skipped when false.
     */
    private boolean showControls = true;
    /**
     * Read from the XML attribute, default true; when false, back on a non-television device
     * always goes straight to the activity.
     */
    private boolean controlsAllowed = true;

    /**
     * Last playWhenReady seen by the player listener; decides whether a focus gain resumes and is
     * carried across a player switch.
     */
    private boolean wasPlaying = false;
    /**
     * Set on permanent focus loss only if playback was on, and cleared by the next gain, so a gain
     * never starts a video the user had paused.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * Captured in onCreate before any fullscreen change; applySystemUiFlags puts these flags and
     * the action bar visibility back when leaving fullscreen.
     */
    private int originalUiFlags;
    private boolean actionBarWasShowing;

    /**
     * Requested orientation at view creation, reapplied when leaving fullscreen.
     */
    private int savedOrientation;
    /**
     * The video fragment view's layout params at view creation, used as the fallback size when the
     * orientation is neither portrait nor landscape.
     */
    private ViewGroup.LayoutParams savedLayoutParams;

    private boolean isFullscreen = false;
    /**
     * True while initialization is deferred or has failed; tap, seek, surface, player state and
     * audio focus callbacks return early while it is set.
     */
    private boolean isInitializing = false;

    /**
     * setFullscreen acts only when the requested state differs from this one, so repeated enter or
     * exit calls report and relayout once; the start value matches neither state name.
     */
    private String lastFullscreenState = "";

    /**
     * Back handling order: on a television with controls shown, hide them; on other devices with
     * controls allowed, leave fullscreen first; otherwise disable this callback and re-dispatch
     * back so the activity's own handling runs. Disabling before calling onBackPressed keeps the
     * dispatcher from routing the same press back into this callback.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(/* enabled= */ true) {
        @Override
        public void handleOnBackPressed() {
            // on a television, back hides the controls while they are shown
            if (isTelevision() && controlView.isControlsVisible()) {
                controlView.hideControls();
            } else if (controlsAllowed && !isTelevision()) {
                // A null container is treated as visible, so the fullscreen flag alone decides
                // when no container was ever built.
                if (isFullscreen && (fullscreenContainer == null || fullscreenContainer.getVisibility() == View.VISIBLE)) {
                    // exit fullscreen first
                    setFullscreen(false);
                    controlView.setFullscreenState(false);
                } else {
                    // relinquish control to activity for back press handling
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            } else {
                // relinquish control to activity for back press handling
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    // cast variables
    CastConnectView.PlayerRequestListener castVideoPlayerListener = new CastConnectView.PlayerRequestListener() {
        // Loads the current media on the receiver only when a cast session exists and init params
        // are known, then refreshes the cast view with the receiver's metadata.
        @Override
        public void onOpenVideoPlayer() {
            if (castPlayer.hasSession() && initParams != null) {
                castPlayer.load(initParams);
                castConnectView.updateState(true, initParams.videoId, castPlayer.getMetaData());
            }
        }
    };
    com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener playbackEventListener; // for app's event listener
    com.google.android.gms.cast.framework.CastStateListener castStateListener = new com.google.android.gms.cast.framework.CastStateListener() {
        @Override
        public void onCastStateChanged(int state) {
            // Lets the control view show its route button according to the cast state code.
            controlView.setMRButtonIfDeviceInNetwork(state);
        }
    };

    /**
     * showSaveOfflineButton reinstalls this listener and showSavedOfflineState removes it, so the
     * button opens the dialog only while the media is not saved.
     */
    private final View.OnClickListener saveOfflineClickListener =
            view -> {
                onSaveOfflineClicked(view);
            };

    /**
     * Receives the tracks picked in the save-offline dialog and starts or queues the download.
     */
    private final TrackSelectorDialog.TrackSelectionListener downloadListener =
            (downloadRequest, selectedTrackIndices, startNow) ->
                    onTrackOptionsSelected(downloadRequest, selectedTrackIndices, startNow);

    /**
     * Passed to videoFragment.initialize by attachPlayerListener; each callback updates
     * isInitializing before forwarding to the app's listener.
     */
    com.ralronia.aegis.player.PlayerProvider.InitializationListener initializationListener = new com.ralronia.aegis.player.PlayerProvider.InitializationListener() {
        private void reattachListener() {
            attachPlayerListener();
        }

        @Override
        public void onInitializationDeferred() {
            // Blocks gestures and player state handling while deferred; the control view gets a
            // retry action that calls initialize again through attachPlayerListener.
            isInitializing = true;

            if (controlView != null) {
                controlView.initialize(() -> reattachListener());
            }
            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
            playerListener.onInitializationDeferred();
        }

        @Override
        public void onInitializationSuccess(com.ralronia.aegis.player.PlayerProvider player, com.ralronia.aegis.player.CalvaRixPlayer successfulPlayer, boolean wasRestored) {
            Log.i(TAG, "onInitializationSuccess");
            // Cleared before any wiring so the tap callbacks and state listener added below act at
            // once.
            isInitializing = false;
            localPlayer = successfulPlayer;
            if (playbackEventListener != null) {
                successfulPlayer.addPlaybackEventListener(playbackEventListener);
            }
            if (controlView != null) {
                Log.i(TAG, "onInitializationSuccess addPlaybackEventListener");
                // The fragment's own listener and the control view wiring are added only when the
                // control view exists, which is only when controls are shown.
                successfulPlayer.addPlaybackEventListener(playerEventListener);
                controlView.setPlayer(successfulPlayer);

                controlView.setPipRequestListener(pipRequestListener);
                controlView.setFullscreenActionListener(fullscreenActionListener);
                controlView.setControllerVisibilityListener(controllerVisibilityListener);
                controlView.setMenuListener(menuListener);

                // Touch listener on the control view: taps and double-tap seeks
                TapToSeekListener tapToSeekListener =
                        new TapToSeekListener(
                                requireActivity(),
                                controlView,
                                overlayLayout,
                                primaryTextView,
                                secondaryTextView,
                                new TapToSeekListener.Callback() {
                                    @Override
                                    public void onTap() {
                                        if (isInitializing) return;
                                        controlView.setControlsVisible(false);
                                    }

                                    @Override
                                    public void showVideoSurface() {
                                        if (isInitializing) return;
                                        videoFragment.setPlayerVisibility(0);
                                    }

                                    @Override
                                    public void hideVideoSurface() {
                                        if (isInitializing) return;
                                        if (videoFragment != null) {
                                            videoFragment.setPlayerVisibility(4);
                                        }
                                    }

                                    @Override
                                    public void onSeek(int seekValue) {
                                        if (isInitializing) return;
                                        seekBy(seekValue);
                                    }
                                });
                controlView.setOnTouchListener(tapToSeekListener);
            }
            // After a restore, the params recovered from instance state are loaded again into the
            // new player.
            if (wasRestored && initParams != null) {
                successfulPlayer.load(initParams);
            }
            playerListener.onInitializationSuccess(player, successfulPlayer, wasRestored);
            // With a connected cast session the local player is not made active here; onResume and
            // the session listener choose the player then.
            if (castPlayer != null && !castPlayer.hasSession()) {
                switchActivePlayer(successfulPlayer, wasRestored);
            }
        }

        @Override
        public void onInitializationFailure(com.ralronia.aegis.player.PlayerProvider failedLoader, PlayerError error) {
            // Failure also sets the flag, so gestures and audio focus changes stay ignored until a
            // later success clears it.
            isInitializing = true;
            Log.e(TAG, "onInitializationFailure: errorCode = " + error.code + ": " + error.errorMsg);
            playerListener.onInitializationFailure(failedLoader, error);
        }
    };

    /**
     * onDismiss opens the offline videos sheet for the current media id and needs localPlayer;
     * onSelected opens an options sheet whose picks come back through trackSelectionListener.
     */
    SelectorCallback menuListener = new SelectorCallback() {
        @Override
        public void onDismiss() {
            String mediaId = localPlayer.getMediaInfo().descriptor;
            Bundle bundle = new Bundle();
            bundle.putString("current_playing_media_id", mediaId);
            OfflineVideosSheet offlineVideosSheet = new OfflineVideosSheet();
            offlineVideosSheet.setArguments(bundle);
            offlineVideosSheet.show(getChildFragmentManager(), OfflineVideosSheet.class.getName());
        }

        @Override
        public void onSelected(int optionType, String title, List options) {
            PlayerOptionsSheet optionsSheet =
                    PlayerOptionsSheet.Companion.newInstance(optionType, title, new ArrayList<>(options));
            optionsSheet.setCallback(trackSelectionListener);
            optionsSheet.show(getChildFragmentManager(), PlayerOptionsSheet.class.getName());
        }
    };

    /**
     * The fragment's own player listener: handles audio focus from play state, records loaded
     * params, opens the analytics session and may hand playback to cast.
     */
    private final com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener playerEventListener =
            new com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener() {
                @Override
                public void onMediaEnded(VdoInitParams lastPlayedInitParams) {
                    Log.i(TAG, "onMediaEnded");

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Idle, buffering and ended count as not playing even when playWhenReady is
                    // set; only the ready state with playWhenReady counts as playing.
                    boolean isPlaying =
                            (playbackState != Player.STATE_IDLE)
                                    && (playbackState != Player.STATE_ENDED)
                                    && (playbackState != Player.STATE_BUFFERING)
                                    && playWhenReady;

                    // States seen during initialization are neither used for focus nor recorded in
                    // wasPlaying.
                    if (isInitializing) {
                        return;
                    }

                    // Example: playWhenReady true in the ready state requests focus; true while
                    // buffering is not playing, and focus is kept, since only the ended state
                    // abandons it.
                    if (isPlaying) {
                        if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
                            Log.i(TAG, "Audio focus not granted");
                        }
                    } else {
                        // not playing
                        if (playbackState == Player.STATE_ENDED && audioFocusHelper != null) {
                            audioFocusHelper.abandonFocus();
                        }
                    }

                    // Records the user's intent rather than isPlaying, so a loss during buffering
                    // still resumes on gain.
                    wasPlaying = playWhenReady;
                }

                @Override
                public void onPlaybackSpeedChanged(float currentSpeed) {
                    Log.i(TAG, "onPlaybackSpeedChanged " + currentSpeed);
                }

                @Override
                public void onBufferUpdate(long bufferingElapsedTime) {

                }

                @Override
                public void onProgress(long errorElapsedTime) {

                }

                @Override
                public void onError(VdoInitParams initParams, PlayerError error) {
                    Log.e(TAG, "onError code " + error.code + ": " + error.errorMsg);

                }

                @Override
                public void onTimelineChanged(PlaybackTimeline timeline, int reason) {

                }

                @Override
                public void onTracksChanged(MediaTrack2[] availableTracks, MediaTrack2[] selectedTracks) {
                    Log.i(TAG, "onTracksChanged");
                    StringBuilder logStmt = new StringBuilder("available video bitrates: ");
                    for (MediaTrack2 availableTrack : availableTracks) {
                        if (availableTrack.type == MediaTrack2.TRACK_TYPE_VIDEO) {
                            // Bitrates are divided by 1000 for the log, so 2500000 is logged as
                            // 2500 kbps.
                            logStmt.append(availableTrack.bitrate / 1000).append(" kbps, ");
                        }
                    }
                    Log.i(TAG, logStmt.toString());
                    logStmt = new StringBuilder("selected video bitrate: ");
                    for (MediaTrack2 selectedTrack : selectedTracks) {
                        if (selectedTrack.type == MediaTrack2.TRACK_TYPE_VIDEO) {
                            logStmt.append(selectedTrack.bitrate / 1000).append(" kbps");
                        }
                    }
                    Log.i(TAG, logStmt.toString());
                }

                @Override
                public void onPlayerOptionReady(PlayerOption playerOption) {
                }

                @Override
                public void onLoading(VdoInitParams initParams) {
                    Log.i(TAG, "onLoading");
                }

                @Override
                public void onLoaded(VdoInitParams initParams) {
                    // Params are stored first so later switches, instance saving and the
                    // save-offline dialog see the current media.
                    CalvaRixUIFragment.this.initParams = initParams;
                    otp = initParams.token;
                    playbackInfo = initParams.videoId;
                    customPlayerId = initParams.playbackInfoJson;

                    // Runs before the encrypted check, so the offline button is updated for every
                    // load.
                    checkOfflineStatus(initParams);

                    Log.i(TAG, "onLoaded");
                    // Encrypted media gets no analytics session, no automatic cast handover and no
                    // usingPlayerUI event.
                    if (initParams.isEncrypted) {
                        return;
                    }
                    // initialize session handler
                    String mediaId = null;
                    // The media id is the referrer when present, otherwise decoded from the video
                    // id; a decode failure leaves it null and no session is opened.
                    if (initParams.referrer != null && !initParams.referrer.isEmpty()) {
                        mediaId = initParams.referrer;
                    } else {
                        try {
                            mediaId = Logger.decodeVideoId(playbackInfo);
                        } catch (UnsupportedEncodingException | JSONException ignored) {
                        }
                    }
                    if (mediaId != null) {
                        analyticsHandler =
                                PlaybackSessionManager.getInstance().getSession(mediaId, initParams.isEncrypted);
                        sessionHandlerData.setValue(analyticsHandler);
                    }

                    // The loaded local player is the active one until a cast session takes over,
                    // so a later switch carries its position and play state.
                    if (activePlayer == null) {
                        activePlayer = localPlayer;
                    }
                    // If a cast session is already connected when loading ends, the local player
                    // is paused and the receiver takes over the loaded item.
                    if (castContextRef != null
                            && castContextRef.get() != null
                            && castContextRef.get()
                            .getSessionManager()
                            .getCurrentCastSession() != null) {
                        // switch to cast immediately
                        localPlayer.setPlayWhenReady(false);
                        if (castPlayer != null) {
                            // show cast view
                            castConnectView.updateState(true, playbackInfo, castPlayer.getMetaData());
                            activePlayer = castPlayer;
                            castPlayer.adoptRemoteItem(initParams);
                        }
                    }

                    // reportEvent only reaches a session when one was opened above.
                    if (showControls) {
                        reportEvent("usingPlayerUI");
                    }
                }

                @Override
                public void onLoadError(VdoInitParams initParams, PlayerError error) {
                    Log.e(TAG, "onLoadError code: " + error.code + ": " + error.errorMsg);
                }
            };
    // event listeners
    private final FullscreenListener fullscreenActionListener = enter -> {
        setFullscreen(enter);
        return true; // let fragment handle fullscreen change
    };

    /**
     * Holds this fragment and is handed to the control view on initialization success.
     */
    private final BaseCalvaRixControlView.PipRequestListener pipRequestListener = new PipRequestHandler(this);

    private final BaseCalvaRixControlView.ControllerVisibilityListener controllerVisibilityListener =
            new BaseCalvaRixControlView.ControllerVisibilityListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    Log.i(TAG, "controller visibility " + visibility);

                    // System UI flags are reapplied only when this call returns FALSE and the
                    // controller has just become hidden.
                    Boolean isUsingBackgroundStorage = PlayerUtils.INSTANCE.safeTrue();
                    if (Boolean.FALSE.equals(isUsingBackgroundStorage)
                            && visibility != View.VISIBLE
                    ) {
                        applySystemUiFlags();
                    }
                }
            };
    /**
     * Registered on the decor view in onViewCreated and removed in onDestroyView.
     */
    private final View.OnSystemUiVisibilityChangeListener systemUiListener = visibility -> {
        onSystemUiVisibilityChanged(visibility);
    };
    /**
     * Dispatches picks from the options sheet by action code: 1 sets the speed at the index, 3 and
     * 6 select the picked track, 2 seeks to a chapter, 4 opens a menu entry by its title. Nothing
     * happens without a local player.
     */
    ProgressListener trackSelectionListener =
            new ProgressListener() {
                @Override
                public void onItemUpdate(Object item, int index, Integer action) {
                    if (localPlayer == null) return;
                    if (1 == action) {
                        float selectedSpeed = controlView.getPlaybackSpeedAt(index);
                        localPlayer.setPlaybackSpeed(selectedSpeed);
                    } else if (3 == action
                            && item instanceof BaseCalvaRixControlView.TrackOption) {
                        MediaTrack2[] videoTracks =
                                new MediaTrack2[]{
                                        ((BaseCalvaRixControlView.TrackOption) item).getTrack()
                                };
                        localPlayer.selectTracks(videoTracks);
                    } else if (6 == action
                            && item instanceof BaseCalvaRixControlView.TrackOption) {
                        MediaTrack2[] audioTracks =
                                new MediaTrack2[]{
                                        ((BaseCalvaRixControlView.TrackOption) item).getTrack()
                                };
                        localPlayer.selectTracks(audioTracks);
                    } else if (2 == action
                            && item instanceof Chapter) {
                        Chapter chapter = (Chapter) item;
                        // The chapter start is parsed as whole seconds and scaled to milliseconds,
                        // so "90" seeks to 90000; a start time that is not an integer throws.
                        localPlayer.seekTo(Integer.parseInt(chapter.getStartTime()) * 1000L);
                    } else if (4 == action
                            && item instanceof String) {
                        String selectedItemTitle = item.toString();
                        // Titles are tested in this order and only the first matching branch runs.
                        if ("captions".contains(selectedItemTitle)) {
                            controlView.showCaptionsMenu();
                        } else if ("aboutPlayer".contains(selectedItemTitle)) {
                            activeDialog = PlayerUtils.INSTANCE.showAboutDialog(requireContext());
                        } else if ("speed".contains(selectedItemTitle)) {
                            controlView.showSpeedMenu();
                        } else if ("quality".contains(selectedItemTitle)) {
                            controlView.showQualityMenu();
                        } else if ("chapters".contains(selectedItemTitle)) {
                            controlView.showChaptersMenu();
                        } else if ("clearOfflineVideos".contains(selectedItemTitle)) {
                            controlView.dismissMenu();
                        } else if ("feedback".contains(selectedItemTitle)) {
                            activeDialog = PlayerUtils.INSTANCE.showFeedbackDialog(requireContext(), otp, playbackInfo);
                        } else if ("captionSearch".contains(selectedItemTitle)) {
                            controlView.showSearchDialog();
                        } else if ("saveOffline".contains(selectedItemTitle)) {
                            // Uses the values stored at load time, so before onLoaded they may be
                            // null.
                            showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
                        }
                    }
                }
            };

    /**
     * Tracks one download id, set in onStart from the current media, and only changes the button
     * when a callback is about that id.
     */
    private final MediaDownloadManager.DownloadListener downloadEventListener =
            new MediaDownloadManager.DownloadListener() {
                /** downloading id */
                String downloadingId = null;

                @Override
                public void onUpdate(String downloadId, DownloadStatus downloadStatus) {
                    // For the tracked id, only state value 5 switches to the saved look; other
                    // updates are ignored.
                    if (downloadingId != null
                            && downloadingId.equals(downloadId)
                            && downloadStatus.state == 5) {
                        showSavedOfflineState();
                    }
                }

                @Override
                public void onFailure(String downloadId, DownloadStatus downloadStatus) {
                    if (downloadingId != null && downloadingId.equals(downloadId)) {
                        showSaveOfflineButton();
                    }
                }

                @Override
                public void onStart(String downloadId, DownloadStatus downloadStatus) {
                    try {
                        // Recomputed on each start so it follows the current media; if decoding
                        // throws, the previous id is kept.
                        downloadingId =
                                playbackInfo != null
                                        ? Logger.decodeVideoId(playbackInfo)
                                        : initParams.referrer;
                    } catch (UnsupportedEncodingException
                             | IllegalArgumentException
                             | NullPointerException
                             | JSONException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                    // Starts of other media raise no toast.
                    if (downloadingId != null && downloadingId.equals(downloadId)) {
                        Toast.makeText(requireContext(), "Saving offline...", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onComplete(String downloadId, DownloadStatus downloadStatus) {
                    if (downloadingId != null && downloadingId.equals(downloadId)) {
                        showSavedOfflineState();
                    }
                }

                @Override
                public void onRemove(String downloadId) {
                    if (downloadingId != null && downloadingId.equals(downloadId)) {
                        showSaveOfflineButton();
                    }
                }
            };

    // player listeners

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // audio focus change event listener
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Example: playing when focus is lost sets resumeOnFocusGain and pauses; the
                    // next gain plays and clears it. If paused at the loss, the gain returns
                    // without touching the player.
                    boolean audioFocusGranted;

                    // Only permanent loss and full gain change playback; transient losses and
                    // ducking are ignored. A gain resumes only what the loss paused.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (localPlayer == null || isInitializing) return;
                            resumeOnFocusGain = wasPlaying;
                            audioFocusGranted = false;
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (localPlayer == null || isInitializing || !resumeOnFocusGain) return;
                            resumeOnFocusGain = false;
                            audioFocusGranted = true;
                            break;
                        default:
                            return;
                    }

                    // Reached only by the two handled cases, so the player is paused on loss and
                    // played on gain.
                    localPlayer.setPlayWhenReady(audioFocusGranted);
                }
            };
    /**
     * Set when picture-in-picture moved the player into the fullscreen container;
     * syncFullscreenState consumes it and settles the layout from isFullscreen.
     */
    private boolean pendingFullscreen = false;
    /**
     * playerContainerView moves between parentContainerView and fullscreenContainer, so its
     * current parent depends on the fullscreen state.
     */
    private RelativeLayout playerContainerView, parentContainerView;
    LinearLayout fullscreenContainer;
    /**
     * Added in onStart and removed in onStop while controls are shown.
     */
    Consumer<PictureInPictureModeChangedInfo> pipModeListener =
            info -> handlePipModeChanged(info);

    /**
     * Needs the resource handle from onCreate or onInflate, and the video fragment from
     * onViewCreated, because it starts initialization at once.
     */
    public void setPlayerListener(final com.ralronia.aegis.player.PlayerProvider.InitializationListener playerListener) {
        resourceHandle.check();
        this.playerListener = playerListener;
        // used when the video fragment already exists
        attachPlayerListener();
    }

    /**
     * Before the view exists the request is dropped, not stored.
     */
    public void setPlaybackSpeed(float speed) {
        resourceHandle.check();
        if (videoFragment != null) {
            videoFragment.setPlaybackSpeed(speed);
        }
    }

    /** The video's width to height ratio, which the player keeps on screen. */
    public void setAspectRatio(float widthHeightRatio) {
        // Like the other setters, ignored until onViewCreated has found the video fragment.
        resourceHandle.check();
        if (videoFragment != null) {
            videoFragment.setAspectRatio(widthHeightRatio);
        }
    }

    /** How the video fits the player: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
    public void setResizeMode(int resizeMode) {
        resourceHandle.check();
        if (videoFragment != null) {
            videoFragment.setResizeMode(resizeMode);
        }
    }

    /**
     * Exits from calvarixUI fragment's fullscreen mode if it is in fullscreen.<br>
     * Call when fullscreen mode needs to be exited from activity context if targeted
     * for tablet/mobile devices
     */
    public void exitFullscreenIfNeeded() {
        // Mirrors the back callback's first two steps but never forwards back to the activity.
        if (isTelevision()) {
            // Back key on remote when controls are being shown, hide them
            if (controlView.isControlsVisible()) {
                controlView.hideControls();
            }
        }
        else if (isFullscreen) {
            // As in the back callback, a missing container does not block leaving fullscreen.
            if ((fullscreenContainer == null)
                    || (fullscreenContainer.getVisibility() == View.VISIBLE)) {
                // exit fullscreen first
                setFullscreen(false);
                controlView.setFullscreenState(false);
            }
        }
    }

    /**
     * Sets a callback for custom implementation to the player UI fragment
     *
     * @param uiListener callback to set for full-screen management requests
     */
    public void setUiListener(final FullscreenListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Sets the visibility of the video surface
     */
    public void setChildVisibility(int visibility) {
        resourceHandle.check();
        if (videoFragment != null) {
            videoFragment.setPlayerVisibility(visibility);
        }
    }

    /** creates the hidden container that holds the player while in fullscreen */
    void createFullscreenContainer() {
        // Built lazily and not attached anywhere; moveToFullscreenContainer adds it to the
        // activity's content view.
        fullscreenContainer = new LinearLayout(getActivity());
        fullscreenContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fullscreenContainer.setGravity(Gravity.CENTER);
        fullscreenContainer.setBackgroundColor(Color.BLACK);
        fullscreenContainer.setOrientation(LinearLayout.VERTICAL);
        // Initially container will not be shown
        fullscreenContainer.setVisibility(View.GONE);
    }

    /**
     * The value is in seconds and may be negative. Example: at 30000 ms a value of 10 sets the
     * seek bar to 40000 before the seek to 40000, so the bar moves without waiting for the player.
     */
    void seekBy(int seekValue) {
        resourceHandle.check();
        // Seek a specific time (in seconds) during double tap
        if (localPlayer != null) {
            controlView.setControlsVisible(true);
            // Update seekbar immediately to reflect the seek change
            controlView.setSeekbarProgress((int) (localPlayer.getCurrentPosition() + seekValue * 1000));
            localPlayer.seekTo(localPlayer.getCurrentPosition() + seekValue * 1000L);
        }
    }

    /**
     * Programmatically enter fullscreen mode of the player. Note - this will work for player only
     * when showControls mode is enabled.
     */
    public void enterFullscreen() {
        // Current fullscreen implementation works within the fragment.
        if (!showControls) {
            // Without the built-in controls the fragment does not manage fullscreen, so the call
            // only logs.
            Log.e(
                    CalvaRixUIFragment.class.getName(),
                    "Please manage fullscreen mode within your custom implementation.");
            return;
        }
        setFullscreen(true);
    }

    /**
     * Programmatically exit fullscreen mode of the player. Note - this will work for player only
     * when showControls mode is enabled.
     */
    public void exitFullscreen() {
        // Current fullscreen implementation works within the fragment.
        if (!showControls) {
            Log.e(
                    CalvaRixUIFragment.class.getName(),
                    "Please manage exit fullscreen mode within your custom implementation.");
            return;
        }
        setFullscreen(false);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        resourceHandle.check();
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && localPlayer != null
                && localPlayer.getPlayerOption() != null
                && localPlayer.getPlayerOption().getAspectRatio() < 1) {
            landscapeOverride = true;
        }
        orientation = newConfig.orientation;
        if (showControls) {
            Log.i(
                    TAG,
                    "new orientation "
                            + (orientation == Configuration.ORIENTATION_PORTRAIT
                            ? "PORTRAIT"
                            : (orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? "LANDSCAPE"
                            : "UNKNOWN")));
            super.onConfigurationChanged(newConfig);
            // Landscape always fills the container.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                videoFragment
                        .requireView()
                        .setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
            } else {
                // After a landscape start, a non-fullscreen return to portrait uses wrap height;
                // otherwise the layout params saved at view creation come back.
                if (landscapeOverride && !isFullscreen) {
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        videoFragment
                                .requireView()
                                .setLayoutParams(
                                        new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // Restore the original layout params
                        videoFragment.requireView().setLayoutParams(savedLayoutParams);
                    }
                } else {
                    // Fullscreen keeps filling the screen; otherwise height wraps the video.
                    videoFragment
                            .requireView()
                            .setLayoutParams(
                                    new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            isFullscreen
                                                    ? RelativeLayout.LayoutParams.MATCH_PARENT
                                                    : RelativeLayout.LayoutParams.WRAP_CONTENT));
                }
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0, 0, 0, 0);
            }
            // Re-applies bars and action bar to match isFullscreen after the rotation.
            applySystemUiFlags();
        } else {
            // Without controls only the video size changes, and orientations other than portrait
            // or landscape leave it as is.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                videoFragment
                        .requireView()
                        .setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoFragment
                        .requireView()
                        .setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onInflate may already have created the handle; the arguments bundle then overrides the
        // XML showControls value.
        super.onCreate(savedInstanceState);
        if (resourceHandle == null) {
            resourceHandle = ResourceHandle.create(requireContext());
        }
        Bundle args = getArguments();
        if (args != null && args.containsKey("showControls")) {
            setShowControls(args.getBoolean("showControls", true /*default*/));
        }
        Activity hostActivity = requireActivity();
        // Captured before any fullscreen change so exiting fullscreen restores the host's own
        // look.
        originalUiFlags = hostActivity.getWindow().getDecorView().getSystemUiVisibility();
        ActionBar actionBar = null;
        if (hostActivity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            actionBarWasShowing = actionBar.isShowing();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cast availability toggles the cast button only for the life of the view.
        if (showControls) {
            // start observing changes on cast state
            new CastAvailabilityObserver(new WeakReference<>(requireContext().getApplicationContext()))
                    .observe(getViewLifecycleOwner(), isCastAvailable -> setCastVisible((Boolean) isCastAvailable));
        }
        return inflater.inflate(LayoutIds.playerUiFragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops initialization callbacks reaching a destroyed fragment.
        videoFragment.removeInitializationListener(initializationListener);
        controlView = null;
        castSessionListener = null;
    }

    @Override
    public void onDestroyView() {
        // The back callback is also bound to the view lifecycle owner; the system UI listener must
        // be cleared by hand.
        super.onDestroyView();
        if (backCallback != null) backCallback.remove();
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    private void setShowControls(final boolean showControls) {
        // Creates the handle lazily because onInflate can run before onCreate.
        if (resourceHandle == null) {
            resourceHandle = ResourceHandle.create(requireContext());
        }
        resourceHandle.check();
        this.showControls = showControls;
    }

    @Override
    public void onInflate(
            Context context,
            AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray a = requireActivity().obtainStyledAttributes(attrs, StyleableAttrs.playerUiFragmentAttrs);
        // controlsAllowed comes only from XML; showControls is set only when the attribute is
        // present.
        controlsAllowed = a.getBoolean(StyleableAttrs.controlsAllowed, true);
        if (a.hasValue(StyleableAttrs.showControls)) {
            setShowControls(a.getBoolean(StyleableAttrs.showControls, true /*defValue*/));
        }
        a.recycle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On API 23 and below the player and cast player are released here; above that onStop does
        // it.
        if (showControls && Util.SDK_INT <= 23) {
            // release player for API level <= 23
            controlView.releasePlayer();

            if (castPlayer != null) {
                castPlayer.setStateListener(null);
                castPlayer.release();
            }
            castPlayer = null;
            if (castContextRef != null && castContextRef.get() != null) {
                castContextRef.get()
                        .removeCastStateListener(castStateListener);
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Entering picture-in-picture moves the player into the fullscreen container unless it is
        // already in landscape fullscreen, and marks the move pending; leaving schedules a sync.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        reportEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");
        if (!showControls) {
            return;
        }
        if (fullscreenContainer == null) {
            createFullscreenContainer();
        }
        // show parent layout containing videofragment in fullscreen mode
        if (isInPictureInPictureMode) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE
                    && fullscreenContainer.getVisibility() == View.VISIBLE) {
                // already in landscape and fullscreen, do nothing
                return;
            } else {
                // not already in landscape or fullscreen, show as fullscreen
                moveToFullscreenContainer();
                pendingFullscreen = true;
            }
        } else {
            scheduleFullscreenSync();
        }
        // A fragment only CREATED at this point finishes its activity.
        if (getLifecycle().getCurrentState()
                == Lifecycle.State.CREATED) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoFragment.onResume();
        if (showControls && PlayerUtils.INSTANCE.isPlaybackSupported(requireContext())) {
            if (castContextRef != null && castContextRef.get() != null) {
                CastContext castContext =
                        castContextRef.get();
                castPlayer = new CastCalvaRix(castContext);
                castPlayer.setStateListener(castSessionListener);
                if (castContext.getSessionManager().getCurrentCastSession() != null) {
                    switchActivePlayer(castPlayer.hasSession() ? castPlayer : localPlayer, false /*autoPlay*/);
                } else {
                    if (initParams != null) {
                        castPlayer.adoptRemoteItem(initParams);
                    }
                }
                castContext.addCastStateListener(castStateListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        if (showControls) {
            if (otp != null && playbackInfo != null) {
                // currently playing video
                outState.putString("otp", otp);
                outState.putString("playbackInfo", playbackInfo);
                outState.putString("customPlayerId", customPlayerId);
                outState.putParcelable("vdoInitParams", initParams);
            }
        }
    }

    @Override
    public void onStart() {
        resourceHandle.check();
        Log.d(TAG, "onStart called");
        super.onStart();
        if (showControls) {
            MediaDownloadManager.getInstance(requireContext()).addListener(downloadEventListener);
            if (getActivity() != null) {
                getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
            }
        }
    }

    @Override
    public void onStop() {
        resourceHandle.check();
        Log.d(TAG, "onStop called");
        if (showControls) {
            // stop tracking offline video list updates
            MediaDownloadManager.getInstance(requireContext()).removeListener(downloadEventListener);

            // on api > 23 the player is released here instead of in onPause
            if (Util.SDK_INT > 23) {
                controlView.releasePlayer();

                if (castPlayer != null) {
                    castPlayer.setStateListener(null);
                    castPlayer.release();
                }
                castPlayer = null;
                if (castContextRef != null && castContextRef.get() != null) {
                    castContextRef.get()
                            .removeCastStateListener(castStateListener);
                }
            }
            if (getActivity() != null) {
                getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
            }
            // These listeners come back only on the next initialization success.
            if (localPlayer != null) {
                if (playerEventListener != null) {
                    localPlayer.removePlaybackEventListener(playerEventListener);
                }
                if (playbackEventListener != null) {
                    localPlayer.removePlaybackEventListener(playbackEventListener);
                }
            }
            // Focus is given up on every stop, so playback after returning must request it again.
            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View top, Bundle savedInstanceState) {
        super.onViewCreated(top, savedInstanceState);
        Log.v(TAG, "onCreate called");
        savedOrientation = requireActivity().getRequestedOrientation();

        videoFragment =
                (CalvaRixSupportFragment) getChildFragmentManager().findFragmentById(ViewIds.playerFragment);
        if (videoFragment != null) {
            savedLayoutParams = videoFragment.getView().getLayoutParams();
        }
        playerContainerView = top.findViewById(ViewIds.playerContainer);
        parentContainerView = top.findViewById(ViewIds.parentContainer);

        if (showControls) {
            if (savedInstanceState != null) {
                otp = savedInstanceState.getString("otp");
                playbackInfo = savedInstanceState.getString("playbackInfo");
                customPlayerId = savedInstanceState.getString("customPlayerId");
                initParams = savedInstanceState.getParcelable("vdoInitParams");
            }
            if (PlayerUtils.INSTANCE.isPlaybackSupported(requireContext())) {
                castContextRef = new WeakReference<>(CastContext.getSharedInstance());
            }
            // handle back press while player is shown
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
            // keep screen on while player is visible
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // listen for system ui visibility changes

            requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);
            // Focus changes come back through audioFocusListener.
            audioFocusHelper = new AudioFocusHelper(requireContext(), audioFocusListener);
            overlayLayout = top.findViewById(ViewIds.seekOverlay);
            overlayLayout.setVisibility(View.GONE);
            primaryTextView = top.findViewById(ViewIds.seekPrimaryText);
            primaryTextView.setVisibility(View.GONE);
            secondaryTextView = top.findViewById(ViewIds.seekSecondaryText);
            secondaryTextView.setVisibility(View.GONE);
            controlView = top.findViewById(ViewIds.playerControlView);
            controlView.setMutableSessionHandler(sessionHandlerData);
            ImageButton imageButton = controlView.findViewById(ViewIds.saveOfflineButton);
            imageButton.setOnClickListener(saveOfflineClickListener);

            castConnectView = top.findViewById(ViewIds.castConnectView);
            castConnectView.setCastVideoPlayerListener(castVideoPlayerListener);

            if (castContextRef != null && castContextRef.get() != null) {
                // setup cast player views
                CastContext castContext =
                        castContextRef.get();
                castConnectView.setCastContext(castContext);

                // if cast session already connected, show cast view on start
                if (castContext.getSessionManager().getCurrentCastSession() != null
                        && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                    controlView.setVisibility(View.GONE);
                    castConnectView.setVisibility(View.VISIBLE);
                } else {
                    controlView.setVisibility(View.VISIBLE);
                    castConnectView.setVisibility(View.GONE);
                }
            } else {
                controlView.setVisibility(View.VISIBLE);
                castConnectView.setVisibility(View.GONE);
            }
            // Controls start hidden until the user taps or system bars appear.
            showControlsOverlay(false /*show*/);

            orientation = getResources().getConfiguration().orientation;
            // A landscape start marks landscapeOverride so later rotations keep wrap or saved
            // sizing.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeOverride = true;
            }
            // Allow display cutout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The window's cutout mode is copied to the control view; a failure is logged and
                // ignored.
                try {
                    controlView.setDisplayCutoutMode(
                            requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode);
                } catch (Exception e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Applies the offline flag to the button when the view's state comes back.
        if (showControls) {
            if (isSavedOffline) {
                showSavedOfflineState();
            } else {
                showSaveOfflineButton();
            }
        }
    }

    private void setCastVisible(Boolean visible) {
        controlView.setCastVisibility(visible);
    }

    /**
     * Does nothing when the target is already active or nothing has loaded. Otherwise carries the
     * old player's position and play state into initParams, pauses or stops the other player, and
     * lets switchPlayer resume on the new one. A null target only stops the current player.
     */
    private void switchActivePlayer(com.ralronia.aegis.player.CalvaRixPlayer player, boolean autoPlay) {
        if (activePlayer == player || initParams == null) {
            // ignore if already active or if not yet initialized
            return;
        }
        if (activePlayer != null) {
            // switching with an already active player, get updated init params
            wasPlaying = activePlayer.getPlayWhenReady();
            long startPositionMillis = activePlayer.getCurrentPosition();
            // A position of zero falls back to the stored auto-resume value for the referrer; any
            // failure keeps zero.
            if (startPositionMillis == 0L) {
                try {
                    startPositionMillis =
                            Integer.parseInt((String) DbAdapter.getInstance(getContext()).getAutoResume(initParams.referrer).first);
                } catch (Exception ignored) {
                }
            }
            // The position is stored in startQuality and the play state in showControls, which
            // switchPlayer reads back. Example: a local player at 95000 ms and playing gives a
            // seek to 95000 with play on.
            initParams =
                    initParams
                            .toBuilder()
                            .setStartQuality((int) startPositionMillis)
                            .setShowControls(wasPlaying)
                            .build();
        }
        if (player == null) {
            if (activePlayer != null) {
                activePlayer.stop();
            }
        } else {
            if (player == castPlayer) {
                // cast player becomes active
                if (localPlayer != null) {
                    // pause local player
                    localPlayer.setPlayWhenReady(false);
                }
            } else {
                // local player became active
                // stop cast player if it was active
                if (castPlayer != null) {
                    castPlayer.stop();
                }
            }
        }
        // activePlayer is updated before switchPlayer so its checks see the new player.
        activePlayer = player;
        switchPlayer(player, autoPlay);
    }

    /** Switch between local player and cast player and reload the video if appropriate */
    private void switchPlayer(com.ralronia.aegis.player.CalvaRixPlayer newPlayer, boolean autoPlay) {

        if (castPlayer != null && castPlayer.needsTrackSelection()) {
            if (initParams != null) {
                castPlayer.adoptRemoteItem(initParams);
            }
            return;
        }
        if (newPlayer != null && initParams != null) {
            if (newPlayer == castPlayer) {
                // switched to cast receiver, load the video
                if (!castPlayer.adoptRemoteItem(initParams)) {
                    castPlayer.load(initParams);
                }
            } else {
                // With autoPlay off the local player resumes from the carried position and play
                // state; with autoPlay on nothing is done here.
                if (!autoPlay) {
                    // only seek, no load
                    newPlayer.seekTo(initParams.startQuality);
                    newPlayer.setPlayWhenReady(initParams.showControls);
                }
            }
        }
    }

    /** cast session event listener for UI update purposes */
    private CastStateListener castSessionListener =
            new CastStateListener() {
                @Override
                public void onSessionAvailable() {
                    if (showControls) {
                        if (castPlayer == null) {
                            return;
                        }
                        // After switching, the receiver is also seeked to the local player's
                        // position.
                        switchActivePlayer(castPlayer, false /*autoplay*/);

                        if (localPlayer != null) {
                            castPlayer.seekTo(localPlayer.getCurrentPosition());
                        }
                        // show cast connect view
                        castConnectView.setVisibility(View.VISIBLE);
                        castConnectView.updateState(
                                true, playbackInfo, castPlayer.getMetaData());
                        // hide local control view
                        controlView.setVisibility(View.GONE);
                    }
                    // common statements
                    reportEvent("chromecastStarted");
                }

                @Override
                public void onSessionUnavailable() {
                    if (showControls) {
                        // Handing back to the local player hides the cast view and shows the
                        // controls again.
                        switchActivePlayer(localPlayer, false /*autoplay*/);
                        castConnectView.updateState(false, playbackInfo, null);
                        castConnectView.setVisibility(View.GONE);
                        controlView.setVisibility(View.VISIBLE);
                    }
                    // common statements
                    reportEvent("chromecastEnded");
                }
            };

    /**
     * Attach listener to get events on init success/failure. Needed for cases where player view
     * fragment has already been inflated and added to view hierarchy.
     */
    private void attachPlayerListener() {
        // Needs the video fragment; starts or restarts initialization with this fragment's
        // listener.
        videoFragment.initialize(initializationListener);
    }

    /**
     * Acts only on a change of state. Entering requests a rotation unless isCalledFrom returns
     * true for onConfigurationChanged, fills the screen and moves the player into the container;
     * leaving restores orientation, size and parent. Both then reapply system UI and notify
     * uiListener.
     */
    private void setFullscreen(boolean fullscreen) {
        Log.v(TAG, (fullscreen ? "enter" : "exit") + " fullscreen");
        String fullscreenState = fullscreen ? "fullScreenEnter" : "fullScreenExit";
        if (!fullscreenState.equals(lastFullscreenState)) {
            reportEvent(fullscreenState);
            lastFullscreenState = fullscreenState;

            if (fullscreenContainer == null) {
                createFullscreenContainer();
            }
            if (fullscreen) {
                if (!PlayerUtils.INSTANCE.isCalledFrom("onConfigurationChanged")) {
                    // An aspect ratio below 1 but not 0 asks for portrait: 0.5625 gives sensor
                    // portrait, while 1.78 or 0 gives sensor landscape.
                    if (localPlayer != null
                            && localPlayer.getPlayerOption() != null
                            && localPlayer.getPlayerOption().getAspectRatio() < 1
                            && localPlayer.getPlayerOption().getAspectRatio() != 0) {
                        // portrait video
                        requireActivity()
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        requireActivity()
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                videoFragment
                        .requireView()
                        .setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));
                // Set before the move so applySystemUiFlags and uiListener see the new state.
                isFullscreen = true;
                moveToFullscreenContainer();
            } else {
                requireActivity().setRequestedOrientation(savedOrientation);
                // The size follows the current orientation: landscape fills, portrait wraps,
                // anything else uses the saved params.
                if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    videoFragment
                            .requireView()
                            .setLayoutParams(
                                    new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT));
                } else if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    videoFragment
                            .requireView()
                            .setLayoutParams(
                                    new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    videoFragment.requireView().setLayoutParams(savedLayoutParams);
                }
                isFullscreen = false;
                restoreFromFullscreenContainer();
            }
            if (controlView != null) {
                controlView.setFitsSystemWindows(false);
                videoFragment.getView().setFitsSystemWindows(false);
            }
            applySystemUiFlags();

            if (uiListener != null) {
                // Called after layout and system UI have been updated.
                uiListener.onFullscreenAction(isFullscreen);
            }
        }
    }

    private void reportEvent(String eventName) {
        if (analyticsHandler != null) {
            analyticsHandler.addEvent(eventName, "");
        }
    }

    private boolean isTelevision() {
        UiModeManager uiModeManager =
                (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        // Checked on each call, so a change of UI mode is seen at once.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Needs fullscreenContainer to exist. It is first detached from any old parent, because a view
     * can have only one parent and adding it again would throw.
     */
    private void moveToFullscreenContainer() {
        ViewGroup c =
                ((ViewGroup) getActivity().findViewById(android.R.id.content)); // the main content
        if (fullscreenContainer.getParent() != null) {
            ((ViewGroup) fullscreenContainer.getParent()).removeView(fullscreenContainer);
        }
        c.addView(fullscreenContainer);
        // Clears what an earlier move left before adding the player container.
        fullscreenContainer.removeAllViews();
        // Move the player container from its parent into the fullscreen container
        parentContainerView.removeView(playerContainerView);
        fullscreenContainer.addView(playerContainerView);

        fullscreenContainer.setVisibility(View.VISIBLE);
    }

    private void restoreFromFullscreenContainer() {
        // Acts only when the player container is inside; the reference is read again from the
        // container, and the player goes back as the last child of its parent.
        if (fullscreenContainer.findViewById(ViewIds.playerContainer) != null) {
            playerContainerView = (RelativeLayout) fullscreenContainer.findViewById(ViewIds.playerContainer);
            fullscreenContainer.removeView(playerContainerView);
            parentContainerView.addView(playerContainerView);
            fullscreenContainer.setVisibility(View.GONE);
            ViewGroup c =
                    ((ViewGroup) requireActivity().findViewById(android.R.id.content)); // the main content
            c.removeView(fullscreenContainer);
        }
    }

    /**
     * Does nothing without an activity. Fullscreen hides bars with sticky immersive flags and
     * hides the action bar; otherwise the flags from onCreate return and the action bar is shown
     * only if it was showing then.
     */
    private void applySystemUiFlags() {
        if (getActivity() == null) return;
        if (isFullscreen) {
            requireActivity()
                    .getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // hide action bar, if any
            if (requireActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                ActionBar actionBar =
                        ((AppCompatActivity) requireActivity()).getSupportActionBar();
                Objects.requireNonNull(actionBar).hide();
            }
        } else {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(originalUiFlags);
            // restore actionbar only if it was shown
            if (requireActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null
                    && actionBarWasShowing) {
                ActionBar actionBar =
                        ((AppCompatActivity) requireActivity()).getSupportActionBar();
                Objects.requireNonNull(actionBar).show();
            }
        }
        if (controlView != null) {
            controlView.setFullscreenState(isFullscreen);
        }
    }

    private void onSystemUiVisibilityChanged(int visibility) {
        Log.v(TAG, "onSystemUiVisibilityChange");
        // A cleared fullscreen bit means the bars appeared, for example after a swipe in immersive
        // mode, so the controls are shown with them.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // system bars became visible
            Log.v(TAG, "system ui visible, making controls visible");
            showControlsOverlay(true);
        }
    }

    private void showSaveOfflineDialog(String otp, String playbackInfo, String customPlayerId) {
        // The dialog reports its result through downloadListener.
        TrackSelectorDialog downloadDialog =
                new TrackSelectorDialog(otp, playbackInfo, customPlayerId, downloadListener, null, null);
        downloadDialog.show(getChildFragmentManager(), TrackSelectorDialog.class.getName());
    }

    /**
     * startNow starts at once, otherwise the download is queued; argument and state errors are
     * logged and shown as a toast.
     */
    private void enqueueDownload(
            DownloadRequestBase downloadRequest, int[] selectedTrackIndices, boolean startNow) {
        TrackSelection trackSelection = new TrackSelection(downloadRequest, selectedTrackIndices);
        DownloadOptions downloadOptions =
                new DownloadOptions.OptionsBuilder(trackSelection).build();

        MediaDownloadManager downloadManager = MediaDownloadManager.getInstance(requireContext());
        try {
            if (startNow) {
                downloadManager.startDownload(downloadOptions);
            } else {
                downloadManager.queueDownload(downloadOptions);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String toastMsg = "enqueue failed: " + e.getMessage();
            Log.e(TAG, toastMsg);
            Toast.makeText(requireContext(), toastMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs two async lookups for the same media id: completed downloads decide first, then all
     * downloads, which acts only if the first lookup did not already mark the media saved.
     */
    private void checkOfflineStatus(VdoInitParams initParams) {
        if (getContext() == null) return;

        MediaDownloadManager downloadManager = MediaDownloadManager.getInstance(requireContext());
        String mediaId;
        try {
            // The id is decoded from the video id when present, else the referrer; a decode
            // failure stops the check.
            mediaId = (playbackInfo != null) ? Logger.decodeVideoId(playbackInfo) : initParams.referrer;
        } catch (UnsupportedEncodingException | IllegalArgumentException | JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            mediaId = null;
        }

        if (mediaId == null) {
            return;
        }
        MediaDownloadManager.SelectionBuilder qb = new MediaDownloadManager.SelectionBuilder();
        try {
            qb.setMediaIds(mediaId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        downloadManager.getCompletedDownloads(
                qb, (downloadList) -> updateOfflineState(initParams, downloadList));
        downloadManager.getAllDownloads(
                qb, (downloads) -> updateOfflineStateDeferred(initParams, downloads));
    }

    private void updateOfflineState(VdoInitParams initParams, List<DownloadStatus> downloads) {
        // A completed download, or missing video id or token, shows the saved look, which also
        // disables the button.
        if (!downloads.isEmpty() || initParams.videoId == null || initParams.token == null) {
            // completed or unknown, show saved offline button
            showSavedOfflineState();
        } else {
            // not offline, enable save offline
            showSaveOfflineButton();
        }
    }

    private void updateOfflineStateDeferred(VdoInitParams initParams, List<DownloadStatus> downloadList) {
        if (isSavedOffline) {
            // already okay
            return;
        }
        // Queued or running downloads count as saved here too.
        if (!downloadList.isEmpty() || initParams.videoId == null || initParams.token == null) {
            // already completed/in-progress/queued or unknown, show saved offline button
            showSavedOfflineState();
        } else {
            // not offline, enable save offline
            showSaveOfflineButton();
        }
    }

    private void showSaveOfflineButton() {
        // The flag is set before the view update so the control view gets the new value.
        isSavedOffline = false;
        ImageButton saveOfflineButton = controlView.findViewById(ViewIds.saveOfflineButton);
        saveOfflineButton.setImageResource(DrawableIds.saveOffline);
        saveOfflineButton.setOnClickListener(saveOfflineClickListener);
        controlView.setSavedOffline(isSavedOffline);
        controlView.setCastVisibility(true);
    }

    /**
     * Removes the click listener so a saved video cannot be requested again.
     */
    private void showSavedOfflineState() {
        isSavedOffline = true;
        ImageButton saveOfflineButton = controlView.findViewById(ViewIds.saveOfflineButton);
        saveOfflineButton.setImageResource(DrawableIds.savedOffline);
        saveOfflineButton.setOnClickListener(null);
        controlView.setSavedOffline(isSavedOffline);
        controlView.setCastVisibility(false);
    }

    private void handlePipModeChanged(PictureInPictureModeChangedInfo pipInfo) {
        // Runs beside onPictureInPictureModeChanged, so a mode change schedules two syncs.
        showControlsOverlay(pipInfo.isInPictureInPictureMode());
        controlView.setPictureInPictureMode(pipInfo.isInPictureInPictureMode());
        controlView.hideControls();
        scheduleFullscreenSync();
        if (pipInfo.isInPictureInPictureMode()) {
            // Entering picture-in-picture closes sheets and dialogs that would not fit the small
            // window.
            dismissOverlays();
        }
    }

    private void onTrackOptionsSelected(
            DownloadRequestBase downloadRequest, int[] selectedTrackIndices, boolean startNow) {
        Log.i(TAG, selectedTrackIndices.length + " options selected: " + Arrays.toString(selectedTrackIndices));
        enqueueDownload(downloadRequest, selectedTrackIndices, startNow);
    }

    private void onSaveOfflineClicked(View view) {
        showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
    }

    private void scheduleFullscreenSync() {
        // Posts on the calling thread's looper and runs after 200 ms.
        new Handler().postDelayed(
                () -> {
                    syncFullscreenState();
                },
                200L);
    }

    /**
     * Re-applies the fullscreen state after a picture in picture mode change.
     */
    private void syncFullscreenState() {
        // Landscape always shows the fullscreen control state; otherwise only a pending move from
        // picture-in-picture is settled, by isFullscreen.
        if (getActivity() == null) return;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // note: isFullscreen flag may not be set
            controlView.setFullscreenState(true);
        } else if (pendingFullscreen) {
            pendingFullscreen = false;
            if (isFullscreen) {
                controlView.setFullscreenState(true);
                moveToFullscreenContainer();
            } else {
                controlView.setFullscreenState(false);
                restoreFromFullscreenContainer();
            }
        }
    }

    void showControlsOverlay(boolean show) {
        Log.v(TAG, (show ? "show" : "hide") + " controls");
        if (show) {
            // Needs the control view, so it is only called while controls are shown.
            controlView.showControls();
        } else {
            controlView.hideControls();
        }
    }

    /**
     * Closes each sheet found by its class name tag, the caption search and any stored dialog.
     */
    private void dismissOverlays() {
        // dismiss dialogs if any
        Fragment optionsDialog = getChildFragmentManager().findFragmentByTag(PlayerOptionsSheet.class.getName());
        if (optionsDialog != null) {
            ((PlayerOptionsSheet) optionsDialog).dismiss();
        }
        Fragment offlineVideosDialog = getChildFragmentManager().findFragmentByTag(OfflineVideosSheet.class.getName());
        if (offlineVideosDialog != null) {
            ((OfflineVideosSheet) offlineVideosDialog).dismiss();
        }
        Fragment saveOfflineDialog = getChildFragmentManager().findFragmentByTag(TrackSelectorDialog.class.getName());
        if (saveOfflineDialog != null) {
            ((TrackSelectorDialog) saveOfflineDialog).dismiss();
        }
        if (controlView != null) {
            controlView.dismissSearchDialog();
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }


    // callback ui implementation for this player ui fragment
    public interface UiCallbacks {
    }

    /** callbacks supported by player ui fragment */
    public interface PlayerCallbacks {
    }

}
