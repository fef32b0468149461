/*
 * Holds one past game from a user's point of view: the opponent, the user's result and colour as
 * text, and the game's Date. It is a mutable bean whose setters store values unchecked.
 */
package cc.chess.fics.data;

import java.util.Date;

public class HistoryItem
{
  private String opponentName;
  private String userResult;
  private Date date;
  private String userColor;
  
  public String getOpponentName() {
    return opponentName;
  }

  public void setOpponentName(String opponentName) {
    this.opponentName = opponentName;
  }

  public String getUserResult() {
    return userResult;
  }

  public void setUserResult(String userResult) {
    this.userResult = userResult;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getUserColor() {
    return userColor;
  }

  public void setUserColor(String userColor) {
    this.userColor = userColor;
  }

}
