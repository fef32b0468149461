/*
 * Represents one game offer as ten text fields fixed at construction; the class has no setters, so
 * an instance cannot change afterwards. equals and hashCode both cover every field and treat null
 * as an ordinary value. Two offers are therefore equal only when all ten fields match, which lets
 * instances act reliably as set members or map keys. The class is Serializable with a fixed
 * version id.
 */
package cc.chess.fics.data;

import java.io.Serializable;

public class GameOffer implements Serializable{

  /**
   * A fixed id keeps serialized offers readable across builds, as long as the fields stay
   * compatible.
   */
  private static final long serialVersionUID = -8527392258066511512L;

  private String gameAdNumber;
  private String playerRating;
  private String playerName;
  private String gameType;
  private String timeAtStart;
  private String incrementPerMove;
  private String rated;
  private String color;
  private String ratingRange;
  private String startMode;
  
  /**
   * Parameter order differs from field order: gameType comes after rated and just before color.
   * Positional callers must follow this signature, not the field list, or values land in the wrong
   * fields without any error.
   */
  public GameOffer(String gameAdNumber, String playerRating, String playerName,
      String timeAtStart, String incrementPerMove, String rated, String gameType, String color,
      String ratingRange, String startMode) {
    this.gameAdNumber = gameAdNumber;
    this.playerRating = playerRating;
    this.playerName = playerName;
    this.gameType = gameType;
    this.timeAtStart = timeAtStart;
    this.incrementPerMove = incrementPerMove;
    this.rated = rated;
    this.color = color;
    this.ratingRange = ratingRange;
    this.startMode = startMode;
  }

  @Override
  public int hashCode() {
    // Folds all ten fields with the 31 multiplier, starting from 1. A null field adds 0, which
    // keeps the hash consistent with equals treating two nulls as a match. With every field null,
    // the result is 31 to the tenth power, silently wrapped to int range.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((color == null) ? 0 : color.hashCode());
    result = prime * result + ((gameAdNumber == null) ? 0 : gameAdNumber.hashCode());
    result = prime * result + ((gameType == null) ? 0 : gameType.hashCode());
    result = prime * result + ((incrementPerMove == null) ? 0 : incrementPerMove.hashCode());
    result = prime * result + ((playerName == null) ? 0 : playerName.hashCode());
    result = prime * result + ((playerRating == null) ? 0 : playerRating.hashCode());
    result = prime * result + ((rated == null) ? 0 : rated.hashCode());
    result = prime * result + ((ratingRange == null) ? 0 : ratingRange.hashCode());
    result = prime * result + ((startMode == null) ? 0 : startMode.hashCode());
    result = prime * result + ((timeAtStart == null) ? 0 : timeAtStart.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Using getClass rather than instanceof means an instance of a subclass never equals a plain
    // GameOffer. This keeps equals symmetric.
    if (getClass() != obj.getClass()) return false;
    GameOffer other = (GameOffer) obj;
    // Each field check follows the same pattern. Two nulls match and a single null is a mismatch;
    // otherwise String.equals decides. The first field that differs returns false immediately.
    if (color == null) {
      if (other.color != null) return false;
    } else if (!color.equals(other.color)) return false;
    if (gameAdNumber == null) {
      if (other.gameAdNumber != null) return false;
    } else if (!gameAdNumber.equals(other.gameAdNumber)) return false;
    if (gameType == null) {
      if (other.gameType != null) return false;
    } else if (!gameType.equals(other.gameType)) return false;
    if (incrementPerMove == null) {
      if (other.incrementPerMove != null) return false;
    } else if (!incrementPerMove.equals(other.incrementPerMove)) return false;
    if (playerName == null) {
      if (other.playerName != null) return false;
    } else if (!playerName.equals(other.playerName)) return false;
    if (playerRating == null) {
      if (other.playerRating != null) return false;
    } else if (!playerRating.equals(other.playerRating)) return false;
    if (rated == null) {
      if (other.rated != null) return false;
    } else if (!rated.equals(other.rated)) return false;
    if (ratingRange == null) {
      if (other.ratingRange != null) return false;
    } else if (!ratingRange.equals(other.ratingRange)) return false;
    if (startMode == null) {
      if (other.startMode != null) return false;
    } else if (!startMode.equals(other.startMode)) return false;
    if (timeAtStart == null) {
      if (other.timeAtStart != null) return false;
    } else if (!timeAtStart.equals(other.timeAtStart)) return false;
    return true;
  }

  public String getGameAdNumber() {
    return gameAdNumber;
  }
  
  public String getPlayerRating() {
    return playerRating;
  }

  public String getPlayerName() {
    return playerName;
  }
  
  public String getGameType() {
    return gameType;
  }

  public String getTimeAtStart() {
    return timeAtStart;
  }

  public String getIncrementPerMove() {
    return incrementPerMove;
  }

  /**
   * Returned as raw text; this class does not interpret the rated value.
   */
  public String getRated() {
    return rated;
  }

  public String getColor() {
    return color;
  }

  public String getRatingRange() {
    return ratingRange;
  }

  public String getStartMode() {
    return startMode;
  }
  
}
