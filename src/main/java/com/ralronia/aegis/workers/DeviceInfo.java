/*
 * Static helpers that report build identity, ABIs, installer, debug and debuggable state, and
 * whether the device is a television or a mobile. String results pass through normalizeValue or
 * truncateValue, so null, empty or bad input comes back as a fixed placeholder and never as null.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

abstract class DeviceInfo {

    /**
     * These five fields are set once in the static block from Build, already normalized.
     */
    public static final String manufacturer;
    public static final String brand;
    public static final String model;
    public static final String device;
    public static final String product;

    /*
        Normalization
    */
    // default values for string attributes
    private static final String NULL_STR_VAL = "NULLSTR";
    private static final String EMPTY_STR_VAL = "EMPTYSTR";
    private static final String INVALID_INDEX_VAL = "INVALIDINDEX";
    private static final String DEVICE_TYPE_TV = "television";
    private static final String DEVICE_TYPE_MOBILE = "mobile";

    static {

        manufacturer = normalizeValue(Build.MANUFACTURER);
        brand = normalizeValue(Build.BRAND);
        model = normalizeValue(Build.MODEL);
        device = normalizeValue(Build.DEVICE);
        product = normalizeValue(Build.PRODUCT);
    }


    static String getDeviceType(Context ctx) {
        if (isTelevision(ctx)) {
            return DEVICE_TYPE_TV;
        }

        return DEVICE_TYPE_MOBILE;
    }


    // helper methods
    private static String normalizeValue(String value) {

        String finalValue;

        if(value == null)
            finalValue = NULL_STR_VAL;
        else if(value.isEmpty())
            finalValue = EMPTY_STR_VAL;
        else
            finalValue = value;

        return finalValue;
    }

    /**
     * Null becomes "NULLSTR" and a length of zero or less becomes "INVALIDINDEX". Otherwise the
     * value is cut to at most length characters, so a 25-character value with length 20 keeps its
     * first 20. An empty string stays empty here.
     */
    private static String truncateValue(String value, int length) {

        String finalValue;

        if(value == null)
            finalValue = NULL_STR_VAL;
        else if(length <= 0)
            finalValue = INVALID_INDEX_VAL;
        else
            finalValue = value.substring(0, Math.min(value.length(), length));

        return finalValue;
    }

    static String getSecondaryAbi() {

        String abi = null;

        try {
            // On a device that lists a single ABI, index 1 throws. The exception is caught, abi
            // stays null, and the result is "NULLSTR".
            abi = Build.SUPPORTED_ABIS[1];
        } catch (Exception e) {/*ignored*/}

        return truncateValue(abi, 20);
    }

    static String getInstallerPackage(Context context) {
        String installerPackage = null;

        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            installerPackage = packageManager.getInstallerPackageName(packageName);

        } catch (Exception e) {
            // A lookup failure gives "NA", while a null installer name gives "NULLSTR".
            return "NA";
        }

        return normalizeValue(installerPackage);
    }

    static boolean isDebugBuild(Context ctx) {

        if(ctx == null) {
            // assume debug
            return true;
        }

        boolean isDebug = true;
        try {
            String pkgName = ctx.getPackageName();

            // The app's BuildConfig.DEBUG is read by reflection. If the class or field cannot be
            // found or read, isDebug keeps its default of true.
            Class<?> BuildConfig = Class.forName(pkgName + ".BuildConfig");

            isDebug = BuildConfig.getField("DEBUG").getBoolean(null);

        } catch (Exception e) {
            // could not resolve build target, assuming debug target
        }

        return isDebug;
    }

    private static boolean isTelevision(Context ctx) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isSigned(Context mContext) {

        if(mContext == null) {
            return false;
        }

        // True when the manifest debuggable flag is clear. The signing certificate is never
        // checked.
        return !((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    static String getPrimaryAbi() {

        String abi = null;

        try {
            // Same handling as getSecondaryAbi, but for the first listed ABI.
            abi = Build.SUPPORTED_ABIS[0];
        } catch (Exception e) {/*ignored*/}

        return truncateValue(abi, 20);
    }
}
