package ads;

/** Listener for ads around the video; the player shows none yet, so it has no events. */
public interface AdListener {
}
