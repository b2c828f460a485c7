package app.calvarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.ui.view.CalvaRixControlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.playback.VdoInitParams;
import dash.Logger;
import player.ui.TrackSelectorDialog;
import sdk.R;
import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;
import vdo.player.PlayerTest;

/** The player screen in an app's activity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    public static class Host extends AppCompatActivity {
        final PlayerTest.Events events = new PlayerTest.Events();
        final List<Boolean> fullscreen = new ArrayList<>();
        CalvaRixUIFragment screen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The container the fragment is added to. commitNow attaches the screen before
            // setUiListener runs.
            root.setId(1);
            setContentView(root);
            screen = new CalvaRixUIFragment();
            Bundle args = new Bundle();
            args.putBoolean("showControls", true);
            screen.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(1, screen).commitNow();
            // Records true on each fullscreen entry and false on each exit.
            screen.setUiListener(entered -> fullscreen.add(entered));
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // the screen's views exist once the activity has started
            screen.setPlayerListener(events);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Host> controller;
    /**
     * Kept so tearDown can destroy a service that a test started.
     */
    private ServiceController<VdoDownloadService> service;

    @Before
    public void setUp() throws Exception {
        SdkHost.start(context);
        SdkHost.online(context);
        Decoders.register();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Waits for the fragment to hand over its player in onPostCreate, then for the first progress
     * or an error. A caller must check which one happened.
     */
    private Host play(VdoInitParams params) throws InterruptedException {
        controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        Loopers.idleUntil(() -> host.events.player != null);
        host.events.player.load(params);
        Loopers.idleUntil(() -> host.events.seen.contains("progress") || host.events.error != null);
        return host;
    }

    private Host playLecture() throws Exception {
        return play(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("lecture-1")));
    }

    @Test
    public void theScreenComesUpWithItsControlsAndPlays() throws Exception {
        Host host = playLecture();
        // The first three events, in this order.
        assertEquals(List.of("loading", "loaded", "progress"), host.events.seen.subList(0, 3));
        CalvaRixControlView controls = host.findViewById(R.id.player_control_view);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The cast view stays hidden while no cast session exists.
        assertEquals(View.GONE, host.findViewById(R.id.cast_connect_view).getVisibility());
        controls.showControls();
        assertTrue(controls.isControlsVisible());
        // Clicking while playing pauses.
        host.findViewById(R.id.play_pause_button).performClick();
        assertFalse(host.events.player.getPlayWhenReady());
    }

    @Test
    public void fullscreenIsEnteredAndBackLeavesItFirst() throws Exception {
        Host host = playLecture();
        View player = host.findViewById(R.id.player_container);
        ViewGroup inline = host.findViewById(R.id.parent_container);
        host.screen.enterFullscreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.getRequestedOrientation());
        assertNotEquals(0, host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertFalse(host.getSupportActionBar().isShowing());
        assertNotEquals(inline, player.getParent());

        // The first back press only leaves fullscreen. It restores the orientation, the system UI
        // and the inline parent.
        host.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
        assertEquals(0, host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The action bar comes back asynchronously, so the test waits for it.
        Loopers.idleUntil(() -> host.getSupportActionBar().isShowing());
        assertEquals(inline, player.getParent());
        assertEquals(List.of(true, false), host.fullscreen);
        assertFalse(host.isFinishing());
        // out of fullscreen, back is the activity's again
        host.getOnBackPressedDispatcher().onBackPressed();
        // With fullscreen already left, back finishes the activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void pictureInPictureHidesTheControls() throws Exception {
        Host host = playLecture();
        CalvaRixControlView controls = host.findViewById(R.id.player_control_view);
        controls.showControls();
        host.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(controls.isControlsVisible());
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() throws Exception {
        Host host = playLecture();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(host.events.player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after a loss resumes playback.
        assertTrue(host.events.player.getPlayWhenReady());
        // what the user paused stays paused when the focus comes back
        host.findViewById(R.id.play_pause_button).performClick();
        Loopers.idleUntil(() -> !host.events.player.getPlayWhenReady());
        // Lets the main looper handle the pause before the focus changes arrive.
        shadowOf(Looper.getMainLooper()).idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A user's pause outlasts a transient loss followed by a gain.
        assertFalse(host.events.player.getPlayWhenReady());
    }

    @Test
    public void saveOfflinePicksTracksAndTheButtonShowsTheDownloadSaved() throws Exception {
        Host host = play(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId("course-1")));
        ImageButton save = host.findViewById(R.id.save_offline_button);
        // Waits for the save icon before clicking.
        Loopers.idleUntil(() -> shadowOf(save.getDrawable()).getCreatedFromResId() == R.drawable.save_offline);
        save.performClick();

        Loopers.idleUntil(() -> host.screen.getChildFragmentManager().findFragmentByTag(TrackSelectorDialog.class.getName()) != null);
        TrackSelectorDialog dialog = (TrackSelectorDialog) host.screen.getChildFragmentManager()
                .findFragmentByTag(TrackSelectorDialog.class.getName());
        // Three tracks are listed. The test checks the first and the third.
        Loopers.idleUntil(() -> dialog.getDialog() != null && tracks(dialog).getCount() == 3);
        tracks(dialog).setItemChecked(0, true);
        tracks(dialog).setItemChecked(2, true);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the system starts the download service with the SDK's intent
        service = SdkHost.deliverToDownloadService(null);
        // Once the download service has run, the icon shows the saved state and the click listener
        // is gone, so the video cannot be saved twice.
        Loopers.idleUntil(() -> shadowOf(save.getDrawable()).getCreatedFromResId() == R.drawable.saved_offline);
        assertFalse(save.hasOnClickListeners());
    }

    private static ListView tracks(TrackSelectorDialog dialog) {
        return find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first search that returns the first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCastSessionTakesTheVideoAtItsPositionAndGivesItBack() throws Exception {
        // the device has Play services
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With the Play services package installed, casting counts as available.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        Host host = playLecture();
        // the app goes to the background and comes back before the session starts
        controller.pause().stop().restart().start().resume();
        host.events.player.seekTo(10000);
        long position = host.events.player.getCurrentPosition();

        CastContext cast = CastContext.getSharedInstance(context);
        cast.getSessionManager().startSession(new Intent().putExtra(Intent.EXTRA_TITLE, "Living room"));
        RemoteMediaClient receiver = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        Loopers.idleUntil(() -> receiver.getMediaInfo() != null);
        assertEquals(standIn.baseUrl() + "/files/lecture/manifest.mpd", receiver.getMediaInfo().getContentId());
        // The receiver starts within 1000 ms of the local position.
        assertEquals(position, receiver.getApproximateStreamPosition(), 1000);
        // While casting, local playback is paused and the cast view replaces the controls.
        assertFalse(host.events.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, host.findViewById(R.id.cast_connect_view).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.player_control_view).getVisibility());

        // A seek made on the receiver is carried back to the local player when the session ends.
        receiver.seek(new com.google.android.gms.cast.MediaSeekOptions.Builder().setPosition(20000).build());
        cast.getSessionManager().endCurrentSession(true);
        Loopers.idleUntil(() -> host.events.player.getCurrentPosition() >= 20000);
        assertEquals(View.GONE, host.findViewById(R.id.cast_connect_view).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.player_control_view).getVisibility());
    }
}
