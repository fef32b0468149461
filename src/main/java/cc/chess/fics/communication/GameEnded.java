package cc.chess.fics.communication;

import cc.chess.fics.data.GameEndedReason;

/**
 * Holds how a game ended: a result code, a reason, and the rating change as text.
 */
public class GameEnded {
	
	private int result;
	private GameEndedReason reason;
	private String rankingAdjustment;
	
	/**
	 * Lists all three fields for logging. A field that has not been set prints as null, or 0 for
	 * the result.
	 */
	@Override
	public String toString() {
		return "GameEnded [rankingAdjustment=" + rankingAdjustment + ", reason=" + reason + ", result=" + result + "]";
	}
	/**
	 * @return the result
	 */
	public int getResult() {
		return result;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}
	/**
	 * @return the reason
	 */
	public GameEndedReason getReason() {
		return reason;
	}
	/**
	 * @param reason the reason to set
	 */
	public void setReason(GameEndedReason reason) {
		this.reason = reason;
	}
	/**
	 * @return the rankingAdjustment
	 */
	public String getRankingAdjustment() {
		return rankingAdjustment;
	}
	/**
	 * @param rankingAdjustment the rankingAdjustment to set
	 */
	public void setRankingAdjustment(String rankingAdjustment) {
		this.rankingAdjustment = rankingAdjustment;
	}
		
 
}
