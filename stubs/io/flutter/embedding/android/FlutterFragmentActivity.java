/*
 * Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served): the host
 * activity, with the id of the container that holds Flutter's fragment. Not the real one.
 */
package io.flutter.embedding.android;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
    public static final int FRAGMENT_CONTAINER_ID = View.generateViewId();
}
