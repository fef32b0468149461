// Small replacement for the org.petero.droidfish library's Position, written for this app; the
// position lives in cc.chess.core, so none is passed (callbacks get null).
package org.petero.droidfish.gamelogic;

public class Position {
}
