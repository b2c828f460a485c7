/*
 * Supplies int ids as public static fields: some are fixed literals and some are copied from
 * sdk.R.drawable when the class initializes. No field is final, so none is a constant expression.
 * Callers read them at run time, cannot use them as switch case labels, and see any reassignment
 * made elsewhere in the process. The class is abstract and has no instance members, so it only
 * holds these statics.
 */
package app.crash;

import sdk.R;

public abstract class DrawableIds {

    /**
     * The 25 literals, drawableA to drawableY, strictly ascend from 2131231577 to 2131231624 with
     * gaps, so no two repeat, and they stay fixed whatever sdk.R holds.
     */
    public static int drawableA = 2131231577;

    public static int drawableB = 2131231578;

    public static int drawableC = 2131231581;

    public static int drawableD = 2131231582;

    public static int drawableE = 2131231583;

    public static int drawableF = 2131231587;

    public static int drawableG = 2131231588;

    public static int drawableH = 2131231590;

    public static int drawableI = 2131231591;

    public static int drawableJ = 2131231593;

    public static int drawableK = 2131231600;

    public static int drawableL = 2131231601;

    public static int drawableM = 2131231602;

    public static int drawableN = 2131231603;

    public static int drawableO = 2131231604;

    public static int drawableP = 2131231606;

    public static int drawableQ = 2131231607;

    public static int drawableR = 2131231608;

    public static int drawableS = 2131231611;

    public static int drawableT = 2131231613;

    public static int drawableU = 2131231615;

    public static int drawableV = 2131231619;

    public static int drawableW = 2131231620;

    public static int drawableX = 2131231622;

    public static int drawableY = 2131231624;

    /**
     * Each copy is an int read once when the class initializes, and assigning a new value here
     * leaves sdk.R unchanged. saveOffline is named here and also in StringIds, where it holds an
     * sdk.R.string value, so callers should name the class with it.
     */
    public static int icCaptions = R.drawable.ic_captions;
    public static int icAboutPlayer = R.drawable.ic_about_player;
    public static int icSpeed = R.drawable.ic_speed;
    public static int icQuality = R.drawable.ic_quality;
    public static int icChapters = R.drawable.ic_chapters;
    public static int icClearOfflineVideos = R.drawable.ic_clear_offline_videos;
    public static int icFeedback = R.drawable.ic_feedback;
    public static int icCaptionSearch = R.drawable.ic_caption_search;
    public static int icSaveOffline = R.drawable.ic_save_offline;
    public static int feedbackDialogIcon = R.drawable.feedback_dialog_icon;
    public static int feedbackInputBackground = R.drawable.feedback_input_background;
    public static int chapterIcon = R.drawable.chapter_icon;
    public static int chapterMarker = R.drawable.chapter_marker;
    public static int locked = R.drawable.locked;
    public static int pause = R.drawable.pause;
    public static int play = R.drawable.play;
    public static int rangeHighlight = R.drawable.range_highlight;
    public static int replayAtEdge = R.drawable.replay_at_edge;
    public static int replayBehind = R.drawable.replay_behind;
    public static int sheetBackground = R.drawable.sheet_background;
    public static int unlocked = R.drawable.unlocked;
    public static int saveOffline = R.drawable.save_offline;
    public static int savedOffline = R.drawable.saved_offline;
    public static int posterPlaceholder = R.drawable.poster_placeholder;
}
