package unnamed;

/**
 * Ad switches. The app carries ads; the remove-ads purchase is never made here, since no billing
 * service runs: adsRemoved stays false unless a test sets it itself.
 */
public class AdsConfig {
    public static boolean adsEnabled = true;
    public static boolean adsRemoved = false;
}
