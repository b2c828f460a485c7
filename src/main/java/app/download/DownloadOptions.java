/*
 * Holds immutable download settings that are built through the nested builder: a track selection,
 * a title, a secure flag and two URLs. The builder's constructors fix the selection and the title,
 * and the title defaults to an empty string.
 */
package app.download;

public final class DownloadOptions {

    public final boolean secure;
    public final String licenseUrl;
    public final String certificateUrl;
    public final TrackSelection selection;
    public final String title;

    private DownloadOptions(TrackSelection selection,
                            String title,
                            boolean secure,
                            String licenseUrl,
                            String certificateUrl) {

        this.selection = selection;
        this.title = title;
        this.secure = secure;
        this.licenseUrl = licenseUrl;
        this.certificateUrl = certificateUrl;
    }

    /**
     * Only selection and title come in through the constructors. licenseUrl, certificateUrl and
     * secure have no setter here, so build passes null, null and false for them.
     */
    public static class OptionsBuilder {

        private final TrackSelection selection;
        private final String title;
        private String licenseUrl;
        private String certificateUrl;
        private boolean secure = false;

        public OptionsBuilder(TrackSelection selection) {
            this(selection, "");
        }

        public OptionsBuilder(TrackSelection selection, String title) {
            this.selection = selection;
            this.title = title;
        }

        public DownloadOptions build() {
            return new DownloadOptions(selection, title, secure, licenseUrl, certificateUrl);
        }
    }
}
