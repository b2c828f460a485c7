/*
 * Supplies int ids as reassignable public static fields: fourteen fixed literals and ten values
 * copied from sdk.R.layout when the class initializes.
 */
package app.crash;

import sdk.R;

public abstract class LayoutIds {

    /**
     * layoutA to layoutN strictly ascend from 2131558630 to 2131558647 and skip some values, so no
     * two repeat.
     */
    public static int layoutA = 2131558630;

    public static int layoutB = 2131558631;

    public static int layoutC = 2131558632;

    public static int layoutD = 2131558633;

    public static int layoutE = 2131558634;

    public static int layoutF = 2131558636;

    public static int layoutG = 2131558638;

    public static int layoutH = 2131558639;

    public static int layoutI = 2131558640;

    public static int layoutJ = 2131558641;

    public static int layoutK = 2131558642;

    public static int layoutL = 2131558645;

    public static int layoutM = 2131558646;

    public static int layoutN = 2131558647;

    /**
     * mediaRouteButton and castConnectView also exist in ViewIds, where they hold sdk.R.id values,
     * so the class a caller names decides which id it gets.
     */
    public static int aboutPlayerSheet = R.layout.about_player_sheet;
    public static int captionSearchDialog = R.layout.caption_search_dialog;
    public static int controlView = R.layout.control_view;
    public static int mediaRouteButton = R.layout.media_route_button;
    public static int texturePlayerView = R.layout.texture_player_view;
    public static int timestampItem = R.layout.timestamp_item;
    public static int playerUiFragment = R.layout.player_ui_fragment;
    public static int castConnectView = R.layout.cast_connect_view;
    public static int expandedControls = R.layout.expanded_controls;
    public static int seekDialog = R.layout.seek_dialog;
}
