package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.ui.view.internal.PlayerOptionsSheet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.calvarix.ui.CalvaRixUIFragment;
import app.playback.VdoInitParams;
import cast.player.CastCalvaRix;
import dash.Logger;
import sdk.R;
import testing.Loopers;
import testing.StandInRule;
import vdo.player.PlayerTest;

/** The cast screens: the options the manifest's provider gives, the mini bar and the expanded controls. */
@RunWith(RobolectricTestRunner.class)
public class CastScreensTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private CastContext cast;
    private CastCalvaRix player;
    private String playbackInfo;

    @Before
    public void castTheLecture() throws Exception {
        // The shared instance takes its options from the provider the manifest names, which the
        // first test checks.
        cast = CastContext.getSharedInstance(context);
        // The title given here is the device name the later assertions expect in "Casting to
        // Living room".
        cast.getSessionManager().startSession(new Intent().putExtra(Intent.EXTRA_TITLE, "Living room"));
        player = new CastCalvaRix(cast);
        PlayerTest.Events events = new PlayerTest.Events();
        player.addPlaybackEventListener(events);
        // Kept so the mini bar can be told the receiver plays this same video. A different id, as
        // with course-1 below, makes the bar offer playback_info.
        playbackInfo = Logger.encodeVideoId("lecture-1");
        player.load(VdoInitParams.ofToken("otp-1", playbackInfo));
        // The wait also ends on an error, so a failed load stops the wait and the test fails on
        // its own assertions.
        Loopers.idleUntil(() -> events.seen.contains("loaded") || events.error != null);
    }

    @Test
    public void theManifestsOptionsProviderConfiguresTheReceiverNotificationAndArtwork() {
        CastOptions options = cast.getCastOptions();
        assertEquals("4B8C0357", options.getReceiverApplicationId());
        assertTrue(options.getLaunchOptions().getRelaunchIfRunning());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(CustomExpandedControlsActivity.class.getName(), media.getExpandedControllerActivityClassName());
        assertEquals(CustomExpandedControlsActivity.class.getName(), media.getNotificationOptions().getTargetActivityClassName());
        // The first compact action is index 1 of the notification's action list, and it must be
        // the play/pause toggle.
        assertEquals("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                media.getNotificationOptions().getActions().get(media.getNotificationOptions().getCompatActionIndices()[0]));
        assertArrayEquals(new int[]{1, 2}, media.getNotificationOptions().getCompatActionIndices());

        MediaMetadata metadata = new MediaMetadata(1);
        // With no images at all, the picker gives null rather than failing.
        assertNull(media.getImagePicker().onPickImage(metadata, new ImageHints(0, 10, 10)));
        WebImage poster = new WebImage(Uri.parse("http://posters.example/1.png"));
        WebImage background = new WebImage(Uri.parse("http://posters.example/2.png"));
        metadata.addImage(poster);
        // With one image, hint type 4 still falls back to that image.
        assertEquals(poster, media.getImagePicker().onPickImage(metadata, new ImageHints(4, 10, 10)));
        metadata.addImage(background);
        // With two images, hint type 0 takes the first and type 4 takes the second.
        assertEquals(poster, media.getImagePicker().onPickImage(metadata, new ImageHints(0, 10, 10)));
        assertEquals(background, media.getImagePicker().onPickImage(metadata, new ImageHints(4, 10, 10)));
    }

    @Test
    public void theMiniBarShowsTheDeviceAndTitleOpensTheControlsAndDisconnects() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CastConnectView bar = new CastConnectView(host, null);
        bar.setCastContext(cast);
        // The same video id as the receiver's, so the bar shows the title and keeps playback_info
        // gone.
        bar.updateState(true, playbackInfo, player.getMetaData());
        TextView status = bar.findViewById(R.id.status_text);
        assertEquals("Lecture 1", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.playback_info).getVisibility());
        assertEquals("Casting to Living room", ((TextView) bar.findViewById(R.id.device_info_text)).getText().toString());

        // another video on the receiver: the bar offers to play this one there
        bar.updateState(true, Logger.encodeVideoId("course-1"), player.getMetaData());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.playback_info).getVisibility());
        // A one-element array, because the lambda may only capture an effectively final local.
        boolean[] opened = new boolean[1];
        bar.setCastVideoPlayerListener(() -> opened[0] = true);
        bar.findViewById(R.id.playback_info).performClick();
        assertTrue(opened[0]);

        // Robolectric records the started activity instead of launching it, so the intent's
        // component is read back here.
        bar.findViewById(R.id.device_info_text).performClick();
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        bar.findViewById(R.id.disconnect_button).performClick();
        // Disconnecting ends the session, so no current session remains.
        assertNull(cast.getSessionManager().getCurrentCastSession());
    }

    @Test
    public void theExpandedControlsBindTheReceiverItemAndItsSheetsActThere() throws Exception {
        // Read from the session the activity binds to, so the asserts below see what its buttons
        // sent.
        RemoteMediaClient receiver = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        ActivityController<CustomExpandedControlsActivity> controller =
                Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup();
        CustomExpandedControlsActivity activity = controller.get();
        assertEquals("Lecture 1", activity.binding.titleText.getText().toString());
        assertEquals("Casting to Living room", activity.binding.deviceNameText.getText().toString());
        // lecture-1 runs 30 s, shown as mm:ss.
        assertEquals("00:30", activity.binding.durationText.getText().toString());

        activity.binding.playPauseButton.performClick();
        assertTrue(receiver.isPaused());
        activity.binding.forwardButton.performClick();
        // The approximate position is estimated from the last status, so 200 ms of slack is
        // allowed.
        assertEquals(5000, receiver.getApproximateStreamPosition(), 200);

        // the chapter sheet seeks to the chapter picked, the speed sheet sets the rate picked
        activity.binding.chaptersButton.performClick();
        pick(activity, 1);
        // Chapter row 1 starts at 1000 ms. This reading is exact, unlike the one after the forward
        // tap.
        assertEquals(1000, receiver.getApproximateStreamPosition());
        activity.binding.speedButton.performClick();
        pick(activity, 2);
        // Speed row 2 is 1.5, and the button label follows the rate the receiver reports.
        assertEquals(1.5, receiver.getMediaStatus().getPlaybackRate(), 0);
        assertEquals("1.5x", activity.binding.speedButton.getText().toString());
        controller.pause().stop().destroy();
    }

    /** Taps a row of the sheet the activity shows. */
    private static void pick(CustomExpandedControlsActivity activity, int row) throws InterruptedException {
        // The sheet is added under CalvaRixUIFragment's class name as its tag, not its own, and
        // the show is posted, so the test waits for it.
        Loopers.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(CalvaRixUIFragment.class.getName()) != null);
        PlayerOptionsSheet sheet = (PlayerOptionsSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(CalvaRixUIFragment.class.getName());
        Loopers.idleUntil(() -> sheet.getView() != null);
        RecyclerView list = sheet.getView().findViewById(R.id.options_list);
        // A RecyclerView binds no view holders until it is measured and laid out, and no layout
        // pass runs here on its own. 1000 x 1000 leaves room for the rows picked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waiting for dismissal makes sure the next pick finds a new sheet under the same tag.
        Loopers.idleUntil(() -> !sheet.isAdded());
    }
}
