/*
 * Stand-in for the Google Cast SDK's ExpandedControllerActivity (play-services-cast-framework is
 * not served): an AppCompatActivity with a UIMediaController for the current cast session. Not
 * the real Cast framework.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

public class ExpandedControllerActivity extends AppCompatActivity {
    private UIMediaController uiMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set; the real activity shows its controls.
        uiMediaController = new UIMediaController(this);
    }

    @Override
    protected void onDestroy() {
        uiMediaController.dispose();
        super.onDestroy();
    }

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }
}
