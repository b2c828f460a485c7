package player.ui;

import java.util.List;

/** Shows what the control view's menus offer. */
public interface SelectorCallback {
    /** A menu of {@code optionType} with its options, {@code index} marking the current one. */
    void onSelected(int optionType, String index, List options);

    /** The settings entry for the videos saved offline. */
    void onDismiss();
}
