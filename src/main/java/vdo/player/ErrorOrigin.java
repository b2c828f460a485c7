/*
 * Enumerates where an error came from; getValue returns each constant's own upper-case name.
 */
package vdo.player;

enum ErrorOrigin {
    SDK("SDK"),
    SERVER("SERVER"),
    CLIENT("CLIENT"),
    NONE("NONE");

    private final String value;

    ErrorOrigin(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
