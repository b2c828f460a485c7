/*
 * Maps small negative codes to codes between 1301 and 1320, and holds a fixed array of six other
 * codes.
 */
package app.model;

public abstract class ErrorCodes {

    public static final Integer[] errorCodes = {
            5151,
            5133,
            6130,
            6177,
            6120,
            6122
    };

    /**
     * Looks c up in a fixed table, so -17 gives 1312 and -12 gives 1313. The mapping is not a
     * constant offset, and 1305, 1311 and 1314 are never returned.
     */
    public static int mapErrorCode(int c) {

        switch (c) {
            case -3: return 1304;
            case -2: return 1303;
            case -1: return 1302;
            case -5: return 1306;
            case -6: return 1307;
            case -7: return 1308;
            case -8: return 1309;
            case -9: return 1310;
            case -12: return 1313;
            case -17: return 1312;
            case -18: return 1318;
            case -19: return 1320;
            case -15: return 1316;
            case -16: return 1319;
            case -14: return 1315;
            case -100: return 1317;
            // Any other input returns 1301, including 0, any positive value, and -4, -10, -11 and
            // -13.
            default: return 1301;
        }
    }
}
