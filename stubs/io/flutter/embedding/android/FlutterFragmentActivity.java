/*
 * Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served): the host
 * activity. Not the real one.
 */
package io.flutter.embedding.android;

import androidx.fragment.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
}
