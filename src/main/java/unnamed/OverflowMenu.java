package unnamed;

/**
 * Stand-in for the ad service's interstitial ad. No ad service runs here and nothing creates one:
 * it is never open and never ready.
 */
public class OverflowMenu {

    public boolean isOpen() {
        return false;
    }

    public void close() {
    }

    public boolean isReady() {
        return false;
    }

    public void open() {
    }
}
