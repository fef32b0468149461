/*
 * Describes one game in progress as fifteen text fields fixed by the constructor, plus helpers
 * that turn the short codes into display text. getGameTypeReadable maps one-letter type codes to
 * names, and isRated reads the rated flag. The two Pretty methods format times as minutes and
 * seconds. toString lists every raw field, and the plain getters return the text exactly as it was
 * passed.
 */
package cc.chess.fics.data;

import java.io.Serializable;

public class ViewableGame implements Serializable {

  private static final long serialVersionUID = -7510717451121001515L;
  private String gameAdNumber;
  private String whiteRating;
  private String whitePlayerName;
  private String blackRating;
  private String blackPlayerName;
  private String gameType;
  private String rated;
  private String timeAtStart;
  private String incrementPerMove;
  private String timeLeftWhite;
  private String timeLeftBlack;
  private String materialStrengthWhite;
  private String materialStrengthBlack;
  private String whosTurn;
  private String moveNumber;

  public ViewableGame(String gameAdNumber, String whiteRating,
      String whitePlayerName, String blackRating, String blackPlayerName,
      String gameType, String rated, String timeAtStart,
      String incrementPerMove, String timeLeftWhite, String timeLeftBlack,
      String materialStrengthWhite, String materialStrengthBlack,
      String whosTurn, String moveNumber) {
    this.gameAdNumber = gameAdNumber;
    this.whiteRating = whiteRating;
    this.whitePlayerName = whitePlayerName;
    this.blackRating = blackRating;
    this.blackPlayerName = blackPlayerName;
    this.gameType = gameType;
    this.rated = rated;
    this.timeAtStart = timeAtStart;
    this.incrementPerMove = incrementPerMove;
    this.timeLeftWhite = timeLeftWhite;
    this.timeLeftBlack = timeLeftBlack;
    this.materialStrengthWhite = materialStrengthWhite;
    this.materialStrengthBlack = materialStrengthBlack;
    this.whosTurn = whosTurn;
    this.moveNumber = moveNumber;
  }

  public String getGameAdNumber() {
    return gameAdNumber;
  }

  public String getWhiteRating() {
    return whiteRating;
  }

  public String getWhitePlayerName() {
    return whitePlayerName;
  }

  public String getBlackRating() {
    return blackRating;
  }

  public String getBlackPlayerName() {
    return blackPlayerName;
  }

  public String getGameType() {
    return gameType;
  }

  /**
   * Only the exact lower-case codes b, l and s are recognised; any other code yields an empty
   * string. A null gameType throws NullPointerException, because equals is called on it.
   */
  public String getGameTypeReadable() {
    if (gameType.equals("b")) return "Blitz";
    if (gameType.equals("l")) return "Lightning";
    if (gameType.equals("s")) return "Standard";
    return "";
  }

  public String getRated() {
    return rated;
  }

  /**
   * Any value other than exactly "u" counts as rated, including an empty string. A null rated
   * field throws NullPointerException.
   */
  public boolean isRated() {
    return rated.equals("u") ? false : true;
  }

  public String getTimeAtStart() {
    return timeAtStart;
  }
  
  /**
   * Appends a zero-seconds suffix without parsing, so a timeAtStart of "5" becomes "5:00". The
   * text is treated as whole minutes.
   */
  public String getTimeAtStartPretty() {
    return timeAtStart + ":00";
  }

  public String getIncrementPerMove() {
    return incrementPerMove;
  }

  public String getIncrementPerMovePretty() {
    // The value is read as seconds. Text that cannot be parsed, including null, leaves number at 0
    // and so produces "0:00".
    int number = 0;
    try {
      number = Integer.parseInt(incrementPerMove);
    } catch (NumberFormatException e) {
      //ignore
    }
    if (number == 0) return "0:00";
    // Below one minute, the original text is reused and padded to two digits: "5" gives "0:05" and
    // "12" gives "0:12".
    if (number < 60) {
      return "0:" + (number > 9 ? incrementPerMove : ("0" + incrementPerMove));
    }
    // From 60 upward, the value is split into minutes and the remaining seconds. For example, 75
    // gives 1 and 15, shown as "1:15", and 125 gives "2:05".
    int minutes = (number / 60);
    int seconds = number % 60;
    return "" + minutes + ":" + (seconds > 9 ? "" + seconds : ("0" + seconds));
  }

  public String getTimeLeftWhite() {
    return timeLeftWhite;
  }

  public String getTimeLeftBlack() {
    return timeLeftBlack;
  }

  public String getMaterialStrengthWhite() {
    return materialStrengthWhite;
  }

  public String getMaterialStrengthBlack() {
    return materialStrengthBlack;
  }

  public String getWhosTurn() {
    return whosTurn;
  }

  public String getMoveNumber() {
    return moveNumber;
  }

  @Override
  public String toString() {
    return "ViewableGame [blackPlayerName=" + blackPlayerName
        + ", blackRating=" + blackRating + ", gameAdNumber=" + gameAdNumber
        + ", gameType=" + gameType + ", incrementPerMove=" + incrementPerMove
        + ", materialStrengthBlack=" + materialStrengthBlack
        + ", materialStrengthWhite=" + materialStrengthWhite + ", moveNumber="
        + moveNumber + ", rated=" + rated + ", timeAtStart=" + timeAtStart
        + ", timeLeftBlack=" + timeLeftBlack + ", timeLeftWhite="
        + timeLeftWhite + ", whitePlayerName=" + whitePlayerName
        + ", whiteRating=" + whiteRating + ", whosTurn=" + whosTurn + "]";
  }
}
