package device;

/** The analytics session that a licence request names, sent as its "meta". */
public class DeviceInfo {
    private final String meta;

    /**
     * Stored as given; a null or empty meta is not rejected.
     */
    public DeviceInfo(String meta) {
        this.meta = meta;
    }

    public String getMeta() {
        return meta;
    }
}
