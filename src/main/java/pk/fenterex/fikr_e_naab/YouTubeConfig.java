package pk.fenterex.fikr_e_naab;

/**
 * The YouTube player's settings.
 */
public class YouTubeConfig {
    // The app's YouTube Data API key goes here (see README.md); none is known.
    private static final String API_KEY = "";

    /**
     * This is a compile-time constant, so changing the key needs a rebuild.
     */
    public static String getApiKey() {
        return API_KEY;
    }
}
