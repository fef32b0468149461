/*
 * Callback that AdMobFullScreenAdHelper invokes once an interstitial ad is closed.
 */
package cc.chess.util;

public interface AdEventListener {
    public void onClose();
}
