/*
 * Maps short letter-named static fields onto view ids from the app's R.id table. The id group
 * covers playback widgets, dialog buttons, the media route list and the cast button types. The
 * view group covers icon, action, image, text and playback-control views. The fields are plain
 * non-final statics, so other code can reassign them.
 */
package cast.framework;

public abstract class ViewIds {
    public static int idA = R.id.app_video_currentTime;
    public static int idB = R.id.app_video_end_time;
    public static int idC = R.id.app_video_live_text;
    public static int idD = R.id.app_video_play_pause_toggle;
    public static int idE = R.id.app_video_seekbar;
    public static int idF = R.id.app_video_position;
    public static int idG = R.id.app_video_duration;
    public static int idH = R.id.app_video_duration_mini;
    /**
     * idI and idJ point at the cancel and apply ids, and idK points at the media route list.
     */
    public static int idI = R.id.cancel;
    public static int idJ = R.id.apply;
    public static int idK = R.id.media_route_list;
    /**
     * idL through idZ cover the cast button types from empty to live indicator. The letters do not
     * follow the type names, so code must pick the exact field.
     */
    public static int idL = R.id.cast_button_type_empty;
    public static int idM = R.id.cast_button_type_cast;
    public static int idN = R.id.cast_button_type_draw;
    public static int idO = R.id.cast_button_type_custom;
    public static int idP = R.id.cast_button_type_play_pause_toggle;
    public static int idQ = R.id.cast_button_type_skip_next;
    public static int idR = R.id.cast_button_type_skip_prev;
    public static int idS = R.id.cast_button_type_rewind_30_seconds;
    public static int idT = R.id.cast_button_type_rewind_10_seconds;
    public static int idU = R.id.cast_button_type_rewind_5_seconds;
    public static int idV = R.id.cast_button_type_forward_30_seconds;
    public static int idW = R.id.cast_button_type_forward_10_seconds;
    public static int idX = R.id.cast_button_type_forward_5_seconds;
    public static int idY = R.id.cast_button_type_mute_toggle;
    public static int idZ = R.id.cast_button_type_live_indicator;
    /**
     * These fields alias layout views rather than button types, and viewB and viewC are the two
     * action slots.
     */
    public static int viewA = R.id.cast_icon_view;
    public static int viewB = R.id.action0;
    public static int viewC = R.id.action1;
    public static int viewD = R.id.image;
    public static int viewE = R.id.icon_only;
    public static int viewF = R.id.title;
    public static int viewG = R.id.subtitle;
    public static int viewH = R.id.stream_image;
    public static int viewI = R.id.stream_image_progress_bar;
    public static int viewJ = R.id.live_indicator;
    /**
     * viewK and viewN pair the play/pause/stop control with its progress view, while viewO to
     * viewQ are the seek and skip controls.
     */
    public static int viewK = R.id.play_pause_stop;
    public static int viewL = R.id.text;
    public static int viewM = R.id.status;
    public static int viewN = R.id.play_pause_stop_progress;
    public static int viewO = R.id.forward_10_seconds;
    public static int viewP = R.id.rewind_10_seconds;
    public static int viewQ = R.id.skip_next;
}
