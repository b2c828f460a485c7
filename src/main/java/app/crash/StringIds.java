/*
 * Supplies int ids as reassignable public static fields: some are fixed literals and some are
 * copies of sdk.R.string read when the class initializes. The fields are not final, so they are
 * not constant expressions and cannot be switch case labels. No literal value repeats. In value
 * order the groups run stringA to stringZ, then stringUpperA to stringUpperZ, then stringA0 to
 * stringD0.
 */
package app.crash;

import sdk.R;

public abstract class StringIds {

    /**
     * Ascends from 2131886135 to 2131887023, and the largest step is between stringF at 2131886262
     * and stringG at 2131887001.
     */
    public static int stringA = 2131886135;
    public static int stringB = 2131886254;
    public static int stringC = 2131886256;
    public static int stringD = 2131886257;
    public static int stringE = 2131886258;
    public static int stringF = 2131886262;
    public static int stringG = 2131887001;
    public static int stringH = 2131887003;
    public static int stringI = 2131887005;
    public static int stringJ = 2131887006;
    public static int stringK = 2131887007;
    public static int stringL = 2131887008;
    public static int stringM = 2131887010;
    public static int stringN = 2131887011;
    public static int stringO = 2131887012;
    public static int stringP = 2131887013;
    public static int stringQ = 2131887014;
    public static int stringR = 2131887015;
    public static int stringS = 2131887016;
    public static int stringT = 2131887017;
    public static int stringU = 2131887018;
    public static int stringV = 2131887019;
    public static int stringW = 2131887020;
    public static int stringX = 2131887021;
    public static int stringY = 2131887022;
    public static int stringZ = 2131887023;

    /**
     * By value these four sit just above stringUpperZ at 2131887051, although they are declared
     * before the stringUpper group. A new literal therefore has to be checked against both
     * neighbouring groups for clashes.
     */
    public static int stringA0 = 2131887052;
    public static int stringB0 = 2131887053;
    public static int stringC0 = 2131887054;
    public static int stringD0 = 2131887055;

    /**
     * Runs from 2131887024, one above stringZ, to 2131887051, and leaves out 2131887031 and
     * 2131887044.
     */
    public static int stringUpperA = 2131887024;
    public static int stringUpperB = 2131887025;
    public static int stringUpperC = 2131887026;
    public static int stringUpperD = 2131887027;
    public static int stringUpperE = 2131887028;
    public static int stringUpperF = 2131887029;
    public static int stringUpperG = 2131887030;
    public static int stringUpperH = 2131887032;
    public static int stringUpperI = 2131887033;
    public static int stringUpperJ = 2131887034;
    public static int stringUpperK = 2131887035;
    public static int stringUpperL = 2131887036;
    public static int stringUpperM = 2131887037;
    public static int stringUpperN = 2131887038;
    public static int stringUpperO = 2131887039;
    public static int stringUpperP = 2131887040;
    public static int stringUpperQ = 2131887041;
    public static int stringUpperR = 2131887042;
    public static int stringUpperS = 2131887043;
    public static int stringUpperT = 2131887045;
    public static int stringUpperU = 2131887046;
    public static int stringUpperV = 2131887047;
    public static int stringUpperW = 2131887048;
    public static int stringUpperX = 2131887049;
    public static int stringUpperY = 2131887050;
    public static int stringUpperZ = 2131887051;

    /**
     * Each copy is an int read once when StringIds initializes, and assigning here does not change
     * sdk.R. saveOffline also exists in DrawableIds, where it holds an sdk.R.drawable value, so
     * callers should name the class with it.
     */
    public static int captions = R.string.captions;
    public static int aboutPlayer = R.string.about_player;
    public static int speed = R.string.speed;
    public static int videoQuality = R.string.video_quality;
    public static int chapters = R.string.chapters;
    public static int clearOfflineVideos = R.string.clear_offline_videos;
    public static int feedback = R.string.feedback;
    public static int captionSearch = R.string.caption_search;
    public static int saveOffline = R.string.save_offline;
    public static int nothing = R.string.nothing;
    public static int enterYourFeedback = R.string.enter_your_feedback;
    public static int submit = R.string.submit;
    public static int discard = R.string.discard;
    public static int feedbackAboutPlayer = R.string.feedback_about_player;
    public static int secureVideoStreaming = R.string.secure_video_streaming;
    public static int downloadChannelName = R.string.download_channel_name;
    /**
     * Callers reach this field by this exact snake-case name, so renaming it changes every
     * reference to StringIds.vdo_download_permission_required.
     */
    public static int vdo_download_permission_required = R.string.vdo_download_permission_required;
    public static int waitingForVideo = R.string.waiting_for_video;
    public static int captionInvalidFileUrl = R.string.caption_invalid_file_url;
    public static int captionNetworkError = R.string.caption_network_error;
    public static int captionNotSelected = R.string.caption_not_selected;
    public static int captionParseError = R.string.caption_parse_error;
    public static int captionSearchDialogTitle = R.string.caption_search_dialog_title;
    public static int primaryColorMessageLong = R.string.primary_color_message_long;
    public static int primaryColorMessageShort = R.string.primary_color_message_short;
    public static int replay = R.string.replay;
    public static int typeHere = R.string.type_here;
    public static int disconnect = R.string.disconnect;
    public static int connectWith = R.string.connect_with;
}
