/*
 * Stand-in for the Intercom Android SDK (not served): only the members its conversational home
 * screen calls, each drawing a plain, visible form of what it names. Not the real SDK.
 */
package io.intercom.android.sdk;

/** The Intercom resources the home screen uses; the stand-in's own live in the sdk package. */
public final class R {
    public static final class drawable {
        public static final int intercom_content_loading = sdk.R.drawable.intercom_content_loading;
    }

    public static final class string {
        public static final int intercom_start_a_conversation = sdk.R.string.intercom_start_a_conversation;
    }
}
