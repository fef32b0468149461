package cc.chess.fics.data;

/**
 * Result codes as plain ints; any other int is not one of these outcomes.
 */
public class GameResult
{
  /** White Wins the game. */
  public final static int WHITE_WINS = 0;

  /** Black Wins the game. */
  public final static int BLACK_WINS = 1;

  /** Draw game. */
  public final static int DRAW = 2;
}
