/*
 * Two kinds of media, audio and video, as plain enum constants.
 */
package app.media;

public enum MediaType {
    AUDIO,
    VIDEO
}
