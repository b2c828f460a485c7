package player.ui;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives up the audio focus for playback, reporting changes to the listener. */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Whether the focus was granted. */
    public boolean requestFocus() {
        // Asks for lasting focus (GAIN), not transient focus; the listener hears later losses and
        // gains.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        // Must pass the same listener used in requestFocus, or the focus is not released.
        audioManager.abandonAudioFocus(listener);
    }
}
