/*
 * Supplies int ids as reassignable public static fields: 118 fixed literals in five lettered
 * groups, plus values copied from sdk.R.id when the class initializes. No field is final, so none
 * is a constant expression. Callers cannot use them in switch case labels and must compare at run
 * time, and a reassignment made anywhere is seen by every reader. Sorted by value, the literal
 * groups run viewLower A–Z, view A–Z, viewLower A0–Z0, view A0–Z0, then viewLower A1–N1. Each
 * group ascends and none overlaps another, so no literal repeats.
 */
package app.crash;

import sdk.R;

public abstract class ViewIds {

    /**
     * Ascends from 2131361940 to 2131362266, the lowest literals in the class. The gaps between
     * neighbours vary, for example from 2131361944 at viewLowerE to 2131361958 at viewLowerF.
     */
    public static int viewLowerA = 2131361940;
    public static int viewLowerB = 2131361941;
    public static int viewLowerC = 2131361942;
    public static int viewLowerD = 2131361943;
    public static int viewLowerE = 2131361944;
    public static int viewLowerF = 2131361958;
    public static int viewLowerG = 2131361982;
    public static int viewLowerH = 2131361995;
    public static int viewLowerI = 2131361996;
    public static int viewLowerJ = 2131362013;
    public static int viewLowerK = 2131362046;
    public static int viewLowerL = 2131362088;
    public static int viewLowerM = 2131362189;
    public static int viewLowerN = 2131362190;
    public static int viewLowerO = 2131362191;
    public static int viewLowerP = 2131362192;
    public static int viewLowerQ = 2131362193;
    public static int viewLowerR = 2131362257;
    public static int viewLowerS = 2131362258;
    public static int viewLowerT = 2131362259;
    public static int viewLowerU = 2131362260;
    public static int viewLowerV = 2131362261;
    public static int viewLowerW = 2131362262;
    public static int viewLowerX = 2131362263;
    public static int viewLowerY = 2131362265;
    public static int viewLowerZ = 2131362266;

    /**
     * Starts at 2131362551, above viewZ at 2131362545, so by value this group follows the viewA to
     * viewZ group declared below it. From viewLowerL0 to viewLowerZ0 the values run consecutively,
     * 2131362710 to 2131362724.
     */
    public static int viewLowerA0 = 2131362551;
    public static int viewLowerB0 = 2131362559;
    public static int viewLowerC0 = 2131362561;
    public static int viewLowerD0 = 2131362562;
    public static int viewLowerE0 = 2131362563;
    public static int viewLowerF0 = 2131362579;
    public static int viewLowerG0 = 2131362581;
    public static int viewLowerH0 = 2131362587;
    public static int viewLowerI0 = 2131362599;
    public static int viewLowerJ0 = 2131362663;
    public static int viewLowerK0 = 2131362679;
    public static int viewLowerL0 = 2131362710;
    public static int viewLowerM0 = 2131362711;
    public static int viewLowerN0 = 2131362712;
    public static int viewLowerO0 = 2131362713;
    public static int viewLowerP0 = 2131362714;
    public static int viewLowerQ0 = 2131362715;
    public static int viewLowerR0 = 2131362716;
    public static int viewLowerS0 = 2131362717;
    public static int viewLowerT0 = 2131362718;
    public static int viewLowerU0 = 2131362719;
    public static int viewLowerV0 = 2131362720;
    public static int viewLowerW0 = 2131362721;
    public static int viewLowerX0 = 2131362722;
    public static int viewLowerY0 = 2131362723;
    public static int viewLowerZ0 = 2131362724;

    /**
     * Holds the highest literals, 2131362760 to 2131362776, just above viewZ0 at 2131362759.
     * viewLowerF1 and viewLowerH1 each come after a gap, of three and two.
     */
    public static int viewLowerA1 = 2131362760;
    public static int viewLowerB1 = 2131362761;
    public static int viewLowerC1 = 2131362762;
    public static int viewLowerD1 = 2131362763;
    public static int viewLowerE1 = 2131362764;
    public static int viewLowerF1 = 2131362767;
    public static int viewLowerG1 = 2131362768;
    public static int viewLowerH1 = 2131362770;
    public static int viewLowerI1 = 2131362771;
    public static int viewLowerJ1 = 2131362772;
    public static int viewLowerK1 = 2131362773;
    public static int viewLowerL1 = 2131362774;
    public static int viewLowerM1 = 2131362775;
    public static int viewLowerN1 = 2131362776;

    /**
     * By value this group lies between viewLowerZ at 2131362266 and viewLowerA0 at 2131362551,
     * running from 2131362285 to 2131362545. viewE to viewM form the consecutive run 2131362295 to
     * 2131362303.
     */
    public static int viewA = 2131362285;
    public static int viewB = 2131362291;
    public static int viewC = 2131362292;
    public static int viewD = 2131362293;
    public static int viewE = 2131362295;
    public static int viewF = 2131362296;
    public static int viewG = 2131362297;
    public static int viewH = 2131362298;
    public static int viewI = 2131362299;
    public static int viewJ = 2131362300;
    public static int viewK = 2131362301;
    public static int viewL = 2131362302;
    public static int viewM = 2131362303;
    public static int viewN = 2131362336;
    public static int viewO = 2131362468;
    public static int viewP = 2131362498;
    public static int viewQ = 2131362499;
    public static int viewR = 2131362527;
    public static int viewS = 2131362528;
    public static int viewT = 2131362534;
    public static int viewU = 2131362535;
    public static int viewV = 2131362536;
    public static int viewW = 2131362537;
    public static int viewX = 2131362538;
    public static int viewY = 2131362539;
    public static int viewZ = 2131362545;

    /**
     * Continues directly after viewLowerZ0: viewA0 is 2131362725, one above it. viewA0 to viewT0
     * run consecutively to 2131362744, then viewU0 jumps to 2131362753.
     */
    public static int viewA0 = 2131362725;
    public static int viewB0 = 2131362726;
    public static int viewC0 = 2131362727;
    public static int viewD0 = 2131362728;
    public static int viewE0 = 2131362729;
    public static int viewF0 = 2131362730;
    public static int viewG0 = 2131362731;
    public static int viewH0 = 2131362732;
    public static int viewI0 = 2131362733;
    public static int viewJ0 = 2131362734;
    public static int viewK0 = 2131362735;
    public static int viewL0 = 2131362736;
    public static int viewM0 = 2131362737;
    public static int viewN0 = 2131362738;
    public static int viewO0 = 2131362739;
    public static int viewP0 = 2131362740;
    public static int viewQ0 = 2131362741;
    public static int viewR0 = 2131362742;
    public static int viewS0 = 2131362743;
    public static int viewT0 = 2131362744;
    public static int viewU0 = 2131362753;
    public static int viewV0 = 2131362754;
    public static int viewW0 = 2131362755;
    public static int viewX0 = 2131362756;
    public static int viewY0 = 2131362758;
    public static int viewZ0 = 2131362759;

    /**
     * Each field from here on copies an sdk.R.id value once, when ViewIds initializes, and
     * assigning a new value here leaves sdk.R untouched.
     */
    public static int closeButton = R.id.close_button;
    public static int playerVersionText = R.id.player_version_text;
    public static int secureStreamingText = R.id.secure_streaming_text;
    public static int bottomBar = R.id.bottom_bar;
    public static int captionSearchButton = R.id.caption_search_button;
    public static int captionSearchEmptyText = R.id.caption_search_empty_text;
    public static int captionSearchResults = R.id.caption_search_results;
    public static int captionSearchTitle = R.id.caption_search_title;
    public static int captionSearchView = R.id.caption_search_view;
    public static int captionsButton = R.id.captions_button;
    public static int castContainer = R.id.cast_container;
    public static int centerControls = R.id.center_controls;
    public static int chapterPanel = R.id.chapter_panel;
    public static int chapterTitleText = R.id.chapter_title_text;
    public static int chaptersButton = R.id.chapters_button;
    public static int controlPanel = R.id.control_panel;
    public static int controlPanelParent = R.id.control_panel_parent;
    public static int controlRow = R.id.control_row;
    public static int controlsContainer = R.id.controls_container;
    public static int durationText = R.id.duration_text;
    public static int endScreen = R.id.end_screen;
    public static int enterFullscreenButton = R.id.enter_fullscreen_button;
    public static int errorPanel = R.id.error_panel;
    public static int errorText = R.id.error_text;
    public static int exitFullscreenButton = R.id.exit_fullscreen_button;
    public static int loadingIndicator = R.id.loading_indicator;
    public static int lockButton = R.id.lock_button;
    /**
     * LayoutIds also has a mediaRouteButton, holding an sdk.R.layout value, so the class prefix is
     * what tells the two apart.
     */
    public static int mediaRouteButton = R.id.media_route_button;
    public static int optionsList = R.id.options_list;
    public static int overlayText = R.id.overlay_text;
    public static int playPauseButton = R.id.play_pause_button;
    public static int positionText = R.id.position_text;
    public static int previewFrame = R.id.preview_frame;
    public static int previewOverlay = R.id.preview_overlay;
    public static int previewVideoView = R.id.preview_video_view;
    public static int qualityButton = R.id.quality_button;
    public static int replayButton = R.id.replay_button;
    public static int replayText = R.id.replay_text;
    public static int restartButton = R.id.restart_button;
    public static int retryButton = R.id.retry_button;
    public static int saveOfflineButton = R.id.save_offline_button;
    public static int seekBackwardButton = R.id.seek_backward_button;
    public static int seekChapterText = R.id.seek_chapter_text;
    public static int seekForwardButton = R.id.seek_forward_button;
    public static int seekTimeText = R.id.seek_time_text;
    public static int seekbar = R.id.seekbar;
    public static int settingsButton = R.id.settings_button;
    public static int sideBar = R.id.side_bar;
    public static int speedText = R.id.speed_text;
    public static int statusPanel = R.id.status_panel;
    public static int textureView = R.id.texture_view;
    public static int timeSeparator = R.id.time_separator;
    public static int timestampContainer = R.id.timestamp_container;
    public static int timestampTime = R.id.timestamp_time;
    public static int timestampTitle = R.id.timestamp_title;
    public static int topBar = R.id.top_bar;
    public static int parentContainer = R.id.parent_container;
    public static int playerContainer = R.id.player_container;
    public static int playerFragment = R.id.player_fragment;
    public static int playerControlView = R.id.player_control_view;
    /**
     * Shares its name with LayoutIds.castConnectView, which holds an sdk.R.layout value rather
     * than this sdk.R.id value.
     */
    public static int castConnectView = R.id.cast_connect_view;
    public static int seekOverlay = R.id.seek_overlay;
    public static int seekPrimaryText = R.id.seek_primary_text;
    public static int seekSecondaryText = R.id.seek_secondary_text;
    public static int expandedContainer = R.id.expanded_container;
    public static int playbackInfo = R.id.playback_info;
    public static int disconnectButton = R.id.disconnect_button;
    public static int statusText = R.id.status_text;
    public static int deviceInfoText = R.id.device_info_text;
    public static int seekDialogBar = R.id.seek_dialog_bar;
    public static int mediaRouteMenuItem = R.id.media_route_menu_item;
}
