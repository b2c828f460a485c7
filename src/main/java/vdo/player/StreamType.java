/*
 * Names the stream types, each paired with the lowercase key that getValue returns.
 */
package vdo.player;

enum StreamType {
    DASH("dash"),
    HLSE("hlse"),
    H6("h6"),
    LIVE01("live-01"),
    OPEN_URL("url");

    private final String value;

    StreamType(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
