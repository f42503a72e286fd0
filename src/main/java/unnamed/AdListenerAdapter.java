package unnamed;

/**
 * Stand-in for the ad service's load listener: empty bodies that callers extend. The stand-in ad
 * service never loads an ad, so nothing calls these here.
 */
public class AdListenerAdapter {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
