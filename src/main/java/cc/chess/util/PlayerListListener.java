/*
 * Callback that receives the name of the player whose list row was tapped.
 */
package cc.chess.util;

public interface PlayerListListener {
    void playerPressed(String name);
}
