/*
 * Lists the commands the app can send to FICS: connecting through a FICSHandler, logging in as a
 * user or guest, moves, and game control such as draw, abort, resign and flag. It also covers
 * seeks and matches, observing games, and lookups of players, games, history, ratings and finger
 * data. Each method takes plain strings or nothing and returns nothing.
 */
package cc.chess.fics.communication;

import cc.chess.fics.handler.FICSHandler;

public interface FICSCommuntication
{
	/**
	 * Takes the FICSHandler that the connection is made with.
	 */
	void connectToFICS(FICSHandler handler);
	void setDefaults();
	void login(String user, String password);
	void loginAsGuest(String user);
	void tell(String name, String message);
	void sendAccept();
	void sendDecline();
	void getListOfAllUnregitredPlayers();
	void getListOfAllRegitredPlayers();
	void getListOfAllPlayers();
	void ficsMove(String move);
	/**
	 * The game ad number is passed as a string.
	 */
	void play(String gameAdNumber);
	void logOut();
	void observeGame(String name);
	void sendAbort();
	void sendDraw();
	void getListOfAllAvailablePlayers();
	void getListOfAllAvailableRegistredPlayers();
	void getListOfAllAvailableUnregitredPlayers();
	void unobserveGame();
	void sendResign();
	/**
	 * Takes the match command's arguments (player name, rated or unrated, time, increment and an
	 * optional colour), passed through as given.
	 */
	void sendMatch(String matchString);
	void sendSeek(String seekString);
	void abort();
	void unseek();
	void refresh();
	void listGames();
	void listAllGames();
	void sendUnseek();
	void sendWithdraw();
	void getHistory(String playerName);
	void getRatingHistoryData(String player, String ratingType);
	void getFingerData(String playerName);
	void sendRematch();
	void sendFlag();
	void getGame();
	/**
	 * Needs the old password as well as the new one.
	 */
	void changePassword(String oldPassword, String newPassword);
}
