package cc.chess.fics.communication;

import cc.chess.fics.handler.FICSHandler;

/**
 * Outgoing FICS commands. connectToFICS must come first, since every other call writes to the
 * connection it opens.
 */
public interface FICSCommuntication
{
	void connectToFICS(FICSHandler handler);
	void setDefaults();
	void login(String user, String password);
	void loginAsGuest(String user);
	void tell(String name, String command);
	void sendAccept();
	void sendDecline();
	void getListOfAllUnregitredPlayers();
	void getListOfAllRegitredPlayers();
	void getListOfAllPlayers();
	void ficsMove(String move);
	void play(String playerName);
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
	 * Accepts either a player name or a list index, passed through as typed.
	 */
	void sendMatch(String playerNameOrIndex);
	void sendSeek(String seekString);
	void abort();
	void unseek();
	void refresh();
	void listGames();
	void listAllGames();
	void sendUnseek();
	void sendWithdraw();
	void getHistory(String playerName);
	/**
	 * Both arguments are forwarded as given; the second selects the rating type.
	 */
	void getRatingHistoryData(String player, String string);
	void getFingerData(String playerName);
	void sendRematch();
	void sendFlag();
	void getGame();
	void changePassword(String oldPassword, String newPassword);
}
