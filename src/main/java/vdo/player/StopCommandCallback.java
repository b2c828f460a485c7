/*
 * Adds a "Stop" custom command to a media library session. The constructor builds the command and
 * two buttons that share it, one enabled and one disabled. onConnect adds the command to each
 * controller's allowed commands, onPostConnect shows the enabled button unless the player is idle,
 * and onCustomCommand tells the listener and then stops the player. A stop sent while the player
 * is idle is refused.
 */
package vdo.player;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sdk.R;

public class StopCommandCallback implements MediaLibraryService.MediaLibrarySession.Callback {
    SessionCommand stopCommand;
    CommandButton enabledStopButton;
    CommandButton disabledStopButton;
    private final List stopButtons;
    private final StopCommandListener listener;

    public StopCommandCallback(StopCommandListener listener) {
        // Index 0 holds the enabled button and index 1 the disabled one; both callbacks below rely
        // on this order.
        CommandButton[] buttons = new CommandButton[2];
        stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());
        enabledStopButton = new CommandButton.Builder().setDisplayName("Stop").setEnabled(true)
                .setSessionCommand(stopCommand).setIconResId(R.drawable.ic_stop).build();
        CommandButton disabledButton = disabledStopButton = new CommandButton.Builder().setDisplayName("Stop")
                .setEnabled(false).setSessionCommand(stopCommand).setIconResId(R.drawable.ic_stop).build();
        buttons[0] = enabledStopButton;
        buttons[1] = disabledButton;
        // The fixed-size list stays in the same order as the array.
        stopButtons = Arrays.asList(buttons);
        this.listener = listener;
    }

    @Override
    public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller,
            SessionCommand customCommand, Bundle args) {
        SessionResult result;
        // state 1 is idle: there is nothing to stop
        if ("VDO_COMMAND_STOP".equals(customCommand.customAction) && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
            StopCommandListener listener = this.listener;
            if (listener != null) {
                // The listener runs before the player is stopped, so it still sees the player in
                // its previous state.
                listener.onStopCommand();
            }
            session.getPlayer().stop();
            // Result 0 is returned for a handled stop; any other action, or a stop while idle,
            // gets -6.
            result = new SessionResult(0);
        } else {
            result = new SessionResult(-6);
        }
        return Futures.immediateFuture(result);
    }

    @Override
    public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        // the stop button is disabled while the player is idle
        int index = session.getPlayer().getPlaybackState() != Player.STATE_IDLE ? 0 : 1;
        CommandButton button = (CommandButton) stopButtons.get(index);
        // The layout is set only for controllers whose version is not 0.
        if (controller.getControllerVersion() != 0) {
            session.setCustomLayout(controller, Collections.singletonList(button));
        }
    }

    @Override
    public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        // The default connection result is kept, and the stop command is added on top of its
        // allowed commands.
        MediaSession.ConnectionResult result = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
        SessionCommands.Builder builder = result.availableSessionCommands.buildUpon();
        int index = session.getPlayer().getPlaybackState() != Player.STATE_IDLE ? 0 : 1;
        // Both buttons carry the same command, so the state check picks a button but the added
        // command is the same either way.
        SessionCommand command = ((CommandButton) stopButtons.get(index)).sessionCommand;
        if (command != null) {
            builder.add(command);
        }
        return MediaSession.ConnectionResult.accept(builder.build(), result.availablePlayerCommands);
    }
}
