/*
 * Stand-in for the device's Google Play services check (Robolectric's device has no Play
 * services): a device has them when the package com.google.android.gms is installed, which a
 * test does as the device's part. Registered for every Robolectric run by
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            // minApkVersion is ignored, unlike GoogleApiAvailability, which reports an outdated
            // version.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
