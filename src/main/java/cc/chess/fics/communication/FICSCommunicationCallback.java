/*
 * Declares one method for each notification the FICS connection code can send to the app. The
 * events cover connection and login results, moves from played and observed games, player, game,
 * offer and history lists, offers and their replies, chat, finger data and account changes. Most
 * payloads come as typed data objects, lists or split message parts.
 */
package cc.chess.fics.communication;

import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;

import java.util.List;

public interface FICSCommunicationCallback
{
	void communicationError();
	void connectedToFICS();
	void incorrectUserName();
	void userBanned();
	void invalidPassword();
	/**
	 * Passes back the password along with the user name that logged in.
	 */
	void loggedIn(String user, String password);
	void alreadyRegistered(String user);
	void userAlreadyLoggedIn();
	/**
	 * Moves come as Style12Data, both for the game being played and, through newObserveMove, for
	 * an observed game.
	 */
	void newGameMove(Style12Data moveData);
	void newObserveMove(Style12Data moveData);
	void playerList(List<FICSPlayer> list);
	void userNotLoggedIn();
	void abortRequested();
	void drawRequested();
	void matchOffer(String challenge);
	void matchOfferAccepted();
	void matchOfferDeclined();
	/**
	 * Unlike matchOfferDeclined, this also hands over the counter proposal as text.
	 */
	void matchOfferDeclinedWithCounterProposal(String proposal);
	void matchOfferWithdrawn();
	void seekNotAvailable();
	void gameEnded(GameEnded gameEnded);
	void abortDeclined();
	void drawDeclined();
	void viewableGames(List<ViewableGame> games);
	void newGameWithUserRank(String playersAndRatings);
	void historyForUser(List<HistoryItem> history);
	void ratingHistory(List<String> history);
	/**
	 * Messages come split into parts as a String array, as they do for chatMessage.
	 */
	void opponantSays(String[] messageParts);
	void chatUserNotLoggedIn();
	void chatMessage(String[] messageParts);
	void fingerData(FingerData fingerData);
	void noRatingHistoryForType();
	void blockSet();
	void gameOffers(List<GameOffer> games);
	void passwordChanged();
}
