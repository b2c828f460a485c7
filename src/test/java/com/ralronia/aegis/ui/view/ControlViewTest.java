package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.player.VdoTexturePlayerView;
import com.ralronia.aegis.player.CalvaRixPlayer;
import com.ralronia.aegis.player.CalvaRixPlayerView;
import com.ralronia.aegis.ui.view.internal.BaseCalvaRixControlView;
import com.ralronia.aegis.ui.view.internal.PlayerOptionsSheet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.crash.ViewIds;
import app.model.MediaTrack2;
import app.playback.VdoInitParams;
import dash.Logger;
import player.ui.SelectorCallback;
import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;
import vdo.player.PlayerTest;

/** The control view over a player: controls, menus and their sheet, caption search, scrubbing preview. */
@RunWith(RobolectricTestRunner.class)
public class ControlViewTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The app's screen: the player view with the control view over it; menus are recorded and shown. */
    public static class Host extends AppCompatActivity implements SelectorCallback {
        /**
         * The player shows up here once initialize has made one; load waits for it.
         */
        final PlayerTest.Events events = new PlayerTest.Events();
        /**
         * Each entry is {optionType, index, options}. The options are copied so later changes to
         * the caller's list don't alter the record.
         */
        final List<Object[]> menus = new ArrayList<>();
        CalvaRixControlView controls;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat views need an AppCompat theme, and it must be set before super.onCreate
            // inflates anything.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            CalvaRixPlayerView playerView = new CalvaRixPlayerView(this);
            controls = new CalvaRixControlView(this);
            // Menus come to this host instead of being shown, so tests read them and pick() shows
            // the sheet itself.
            controls.menuListener = this;
            root.addView(playerView);
            // Added after the player view, so the controls sit on top of it.
            root.addView(controls);
            setContentView(root);
            playerView.initialize(events);
        }

        public void onSelected(int optionType, String index, List options) {
            menus.add(new Object[]{optionType, index, new ArrayList<>(options)});
        }

        public void onDismiss() {
            // A marker entry only. lastMenu() after a dismiss returns this one-element array.
            menus.add(new Object[]{"offline videos"});
        }
    }

    private Host host;
    private CalvaRixPlayer player;

    @Before
    public void setUp() throws Exception {
        SdkHost.start(RuntimeEnvironment.getApplication());
        Decoders.register();
    }

    private void load(String videoId) throws Exception {
        // Each load builds a new host, so course-1 gets a fresh activity and player.
        host = Robolectric.buildActivity(Host.class).setup().get();
        Loopers.idleUntil(() -> host.events.player != null);
        player = host.events.player;
        // Attached before load, so the control view sees the load happen.
        host.controls.setPlayer(player);
        player.load(VdoInitParams.ofToken("otp-1", Logger.encodeVideoId(videoId)).toBuilder().setShowControls(false).build());
        Loopers.idleUntil(() -> host.events.seen.contains("loaded") || host.events.error != null);
    }

    private Object[] lastMenu() {
        // Throws if no menu has been recorded yet.
        return host.menus.get(host.menus.size() - 1);
    }

    /** Shows the options sheet for a menu as the app does and taps one row; the pick goes to the player. */
    private void pick(Object[] menu, int row) throws Exception {
        // The entries are cast back to the types onSelected stored: Integer, String and ArrayList.
        PlayerOptionsSheet sheet = PlayerOptionsSheet.Companion.newInstance((int) menu[0], (String) menu[1], (ArrayList<?>) menu[2]);
        sheet.setCallback((item, index, type) -> {
            // Type 1 is the speed menu, as the assert below shows. Other types carry TrackOption
            // rows.
            if (type == 1) {
                player.setPlaybackSpeed((Float) item);
            } else {
                player.selectTracks(new MediaTrack2[]{((BaseCalvaRixControlView.TrackOption) item).getTrack()});
            }
        });
        sheet.show(host.getSupportFragmentManager(), "options");
        Loopers.idleUntil(() -> sheet.getView() != null);
        RecyclerView list = sheet.getView().findViewById(ViewIds.optionsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Loopers.idleUntil(() -> !sheet.isAdded());
    }

    @Test
    public void controlsShowAndHideAndTheirButtonsActOnThePlayer() throws Exception {
        load("lecture-1");
        assertTrue(host.controls.isControlsVisible());
        host.controls.hideControls();
        assertFalse(host.controls.isControlsVisible());
        host.controls.showControls();
        assertTrue(host.controls.isControlsVisible());

        host.findViewById(ViewIds.playPauseButton).performClick();
        // The first tap plays and the second pauses, so the load leaves playWhenReady false.
        assertTrue(player.getPlayWhenReady());
        host.findViewById(ViewIds.playPauseButton).performClick();
        assertFalse(player.getPlayWhenReady());
        long position = player.getCurrentPosition();
        // the catalog's skipDuration is 5 s
        host.findViewById(ViewIds.seekForwardButton).performClick();
        // Seeks land asynchronously, so the test polls. An exact position is expected because
        // playback is paused.
        Loopers.idleUntil(() -> player.getCurrentPosition() == position + 5000);
        host.findViewById(ViewIds.seekBackwardButton).performClick();
        Loopers.idleUntil(() -> player.getCurrentPosition() == position);
    }

    @Test
    public void menusListSpeedsCaptionsQualitiesAndSettingsAndAPickChangesThePlayer() throws Exception {
        load("lecture-1");
        host.controls.showSpeedMenu();
        // The index "1" is the current speed as text. Row 2 of the list is 1.5.
        assertEquals(Arrays.asList(1, "1", Arrays.asList(0.5f, 1.0f, 1.5f, 2.0f)), Arrays.asList(lastMenu()));
        pick(lastMenu(), 2);
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);

        host.controls.showCaptionsMenu();
        // Row 1 is Hindi, whose track name is "hi". The last row turns captions off.
        assertEquals("[English, Hindi, Turn off Captions]", lastMenu()[2].toString());
        pick(lastMenu(), 1);
        Loopers.idleUntil(() -> Arrays.stream(player.getSelectedTracks()).anyMatch(track -> "hi".equals(track.name)));

        host.findViewById(ViewIds.settingsButton).performClick();
        // Settings is type 4 and has no current index, so it is empty.
        assertEquals(Arrays.asList(4, "", Arrays.asList("captionSearch", "feedback", "aboutPlayer")), Arrays.asList(lastMenu()));

        load("course-1");
        host.controls.showQualityMenu();
        // two sizes, and Auto
        assertEquals(3, ((List<?>) lastMenu()[2]).size());
        // Type 3 is the quality menu.
        assertEquals(3, lastMenu()[0]);
    }

    @Test
    public void captionSearchShowsMatchingCuesAndATapSeeks() throws Exception {
        load("lecture-1");
        host.controls.showSearchDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(ViewIds.captionSearchView)).setQuery("waves", false);
        RecyclerView results = dialog.findViewById(ViewIds.captionSearchResults);
        // The search fills its results asynchronously. "waves" matches two cues.
        Loopers.idleUntil(() -> results.getAdapter().getItemCount() == 2);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // "Today we talk about waves" starts at 4 s
        assertEquals(4000, player.getCurrentPosition());
        // Picking a result also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theScrubbingPreviewSeeksItsOwnPlayerWhileDragging() throws Exception {
        load("lecture-1");
        SeekBar seekbar = host.findViewById(ViewIds.seekbar);
        VdoTexturePlayerView preview = host.findViewById(ViewIds.previewVideoView);
        ((SeekBar.OnSeekBarChangeListener) seekbar).onStartTrackingTouch(seekbar);
        ((SeekBar.OnSeekBarChangeListener) seekbar).onProgressChanged(seekbar, 1500, true);
        // The preview player is only checked once it exists, so the wait covers both its creation
        // and its seek.
        Loopers.idleUntil(() -> preview.player != null && preview.player.getCurrentPosition() == 1500);
        // While dragging, only the preview moves and the main player stays put.
        assertEquals(0, player.getCurrentPosition());

        // the next video's preview player takes the place of the first, which is released
        Player first = preview.player;
        player.load(VdoInitParams.ofToken("otp-2", Logger.encodeVideoId("lecture-1")).toBuilder().setShowControls(false).build());
        Loopers.idleUntil(() -> preview.player != first);
        // A released player reports STATE_IDLE.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
    }
}
