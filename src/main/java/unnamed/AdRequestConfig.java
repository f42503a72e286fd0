package unnamed;

/**
 * Stand-in for the ad service's request: no ad service runs here, so it carries nothing.
 */
public class AdRequestConfig {

    public static class Builder {
        public AdRequestConfig build() {
            return new AdRequestConfig();
        }
    }
}
