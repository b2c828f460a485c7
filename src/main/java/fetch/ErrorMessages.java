/*
 * Maps numeric error codes to short readable messages. A static SparseArray built once at class
 * load holds the built-in text. getErrorMessage checks a fixed range rule first, then the catalog
 * held by ErrorMessageCatalog, then this table. The class is abstract and has only static members,
 * so callers use it without an instance.
 */
package fetch;

import android.util.SparseArray;

import java.util.Map;

import vdo.player.util.ErrorMessageCatalog;

public abstract class ErrorMessages {
    /**
     * Raw SparseArray keyed by error code; getErrorMessage casts each value to String, so every
     * value put here must be a String.
     */
    private static final SparseArray messages;

    static {
        // Filled once at class initialization; codes are grouped by thousands, and several codes
        // share the same text, so the text alone does not identify a code.
        messages = new SparseArray();
        // Code 0 stands for success rather than an error.
        messages.put(0, "success");
        // The 12xx codes describe device and SDK setup problems found before playback.
        messages.put(1201, "internal system error");
        messages.put(1202, "adb debugging enabled");
        messages.put(1203, "media3 not found or version mismatch");
        messages.put(1220, "no supported media delivery format available");
        messages.put(1221, "sdk version incompatible, upgrade required");
        messages.put(1222, "no supported media delivery format available");
        // 1250 to 1271 cover secure playback support, device provisioning and integrity-check
        // failures during setup.
        messages.put(1250, "unknown drm error");
        messages.put(1251, "secure playback not supported");
        messages.put(1252, "security level insufficient");
        messages.put(1253, "device not provisioned");
        messages.put(1260, "provision request denied");
        messages.put(1265, "error generating key request, device not provisioned");
        messages.put(1270, "play integrity verification failed");
        messages.put(1271, "play integrity verification failed, play services not available");
        // Each 13xx code carries one integrity-check result; 1305, 1311 and 1314 have no built-in
        // entry and fall through to the default.
        messages.put(1301, "play integrity no error");
        messages.put(1302, "play integrity api not available");
        messages.put(1303, "play integrity play store not found");
        messages.put(1304, "play integrity network error");
        messages.put(1306, "play integrity app not installed");
        messages.put(1307, "play integrity play services not found");
        messages.put(1308, "play integrity app uid mismatch");
        messages.put(1309, "play integrity too many requests");
        messages.put(1310, "play integrity cannot bind to service");
        messages.put(1312, "play integrity request hash too long");
        messages.put(1313, "play integrity google server unavailable");
        messages.put(1315, "play integrity play store version outdated");
        messages.put(1316, "play integrity play services version outdated");
        messages.put(1317, "play integrity internal error");
        messages.put(1318, "play integrity client transient error");
        messages.put(1319, "play integrity cloud project number is invalid");
        messages.put(2005, "key request failed, illegal request");
        // 3100 to 3108 all map to the same metadata-format text.
        messages.put(3100, "meta data in bad format");
        messages.put(3101, "meta data in bad format");
        messages.put(3102, "meta data in bad format");
        messages.put(3103, "meta data in bad format");
        messages.put(3104, "meta data in bad format");
        messages.put(3105, "meta data in bad format");
        messages.put(3106, "meta data in bad format");
        messages.put(3107, "meta data in bad format");
        messages.put(3108, "meta data in bad format");
        // The 40xx and 41xx codes cover missing or malformed inputs: token or otp, playback info
        // and init parameters.
        messages.put(4010, "token or otp null");
        messages.put(4011, "invalid  token or otp");
        messages.put(4015, "playback info null");
        messages.put(4016, "playback info in bad format");
        messages.put(4017, "playback info invalid");
        messages.put(4100, "init params null");
        messages.put(4101, "init params invalid");
        messages.put(4102, "offline media not found");
        // The 51xx codes are network failures, split by request: 511x general, 512x metadata, 513x
        // manifest, 515x key and license requests, and 516x offline or media sources.
        messages.put(5110, "network error");
        messages.put(5111, "network unreachable");
        messages.put(5112, "network error, invalid request");
        messages.put(5113, "network error, server error");
        messages.put(5114, "http datasource network error");
        messages.put(5120, "error getting meta data");
        messages.put(5121, "error getting meta, network unreachable");
        messages.put(5122, "error getting meta, invalid request");
        messages.put(5123, "error getting meta, server error");
        messages.put(5124, "error getting meta, network io error");
        messages.put(5125, "error getting meta data");
        messages.put(5126, "error getting meta data");
        messages.put(5127, "error getting meta, invalid request");
        messages.put(5128, "error getting meta, server error");
        messages.put(5129, "error getting meta, network io error");
        messages.put(5130, "error getting manifest");
        messages.put(5131, "error getting manifest, network unreachable");
        messages.put(5132, "error getting manifest, invalid request");
        messages.put(5133, "error getting manifest, server error");
        messages.put(5134, "error getting manifest, network io error");
        messages.put(5150, "key request failed");
        messages.put(5151, "key request failed, network io error");
        messages.put(5152, "key request failed, server error");
        messages.put(5153, "key request failed");
        messages.put(5154, "key request failed, unable to establish a secure connection.");
        messages.put(5155, "License url failure.");
        messages.put(5160, "offline source error");
        messages.put(5161, "offline source error, file not found");
        messages.put(5162, "Media source error, file not found");
        // The 61xx codes are player and secure-playback runtime errors: 6101 to 6130 for the
        // player, renderer and parser, 6151 to 6187 and 6197 to 6198 for secure sessions, keys and
        // provisioning, and 6190 to 6196 for media crypto.
        messages.put(6101, "internal error");
        messages.put(6110, "player host not ready");
        messages.put(6120, "renderer error");
        messages.put(6121, "error setting output surface");
        messages.put(6122, "decoder initialization failed");
        messages.put(6130, "parser error");
        messages.put(6151, "error initiating secure playback");
        messages.put(6152, "error initiating secure playback, illegal state error");
        messages.put(6155, "illegal drm state");
        messages.put(6156, "illegal media drm state");
        messages.put(6157, "drm state reset error");
        messages.put(6160, "error opening secure playback session");
        messages.put(6161, "error opening secure playback session, resource busy");
        messages.put(6162, "error opening secure playback session, illegal state");
        messages.put(6163, "media decryption error");
        messages.put(6164, "secure playback denied by server");
        messages.put(6165, "error creating key request for secure playback");
        messages.put(6166, "error creating key request for secure playback, illegal state");
        messages.put(6170, "key response rejected for secure playback");
        messages.put(6171, "key response rejected for secure playback, denied by server");
        messages.put(6172, "key response rejected for secure playback, illegal state");
        messages.put(6175, "error creating provision request");
        messages.put(6176, "error creating provision request, illegal state");
        messages.put(6177, "provision request failed");
        messages.put(6178, "provision request failed, invalid request");
        messages.put(6179, "provision request failed, server error");
        messages.put(6180, "provision response rejected");
        messages.put(6181, "provision response rejected, illegal state error");
        messages.put(6185, "error restoring keys");
        messages.put(6186, "error restoring keys, illegal state");
        messages.put(6187, "keys expired");
        messages.put(6190, "media crypto error, no key found");
        messages.put(6191, "media crypto error, key expired");
        messages.put(6192, "media crypto error, resource busy");
        messages.put(6193, "media crypto error, insufficient protection");
        messages.put(6194, "media crypto error, session not opened");
        messages.put(6195, "media crypto error, unsupported operation");
        messages.put(6196, "media crypto error, reason unknown");
        messages.put(6197, "provision request failed");
        messages.put(6198, "provision request failed, network error");
    }


    /**
     * Returns a message for any int; a code matched nowhere yields the word error.
     */
    public static String getErrorMessage(int errorCode) {
        // Every code from 2000 to 2999 returns the same text before the catalog or the table is
        // looked at.
        if(errorCode >= 2000 && errorCode < 3000) return "permission denied";

        // messages from the downloaded catalog take precedence over the built-in ones
        ErrorMessageCatalog catalog = ErrorMessageCatalog.getInstance();
        if(catalog != null) {
            Map<Integer, ErrorDetail> errorDetailMap = catalog.getMessages();
            // The code is boxed to an Integer key; only an exact key match overrides, and that
            // entry's message is returned as is.
            if(errorDetailMap.containsKey(errorCode)) {
                ErrorDetail errorDetail = errorDetailMap.get(errorCode);
                return errorDetail.getMessage();
            }
        }

        // The two-argument get returns the default when the code has no entry, so 1305 gives error
        // unless the catalog holds it.
        return (String) messages.get(errorCode, "error");
    }
}
