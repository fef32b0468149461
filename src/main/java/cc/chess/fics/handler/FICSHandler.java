/*
 * Turns messages posted to an Android Handler into calls on one FICSCommunicationCallback, so the
 * callback runs on the thread of the Looper this handler is bound to, whatever thread posted the
 * message. A sender puts one of the integer codes below in the message's arg1 and, for kinds that
 * carry data, the payload in obj. handleMessage picks the callback method by that code and casts
 * obj to the type that method takes. The callback is set once at construction and is the only
 * state the handler keeps.
 */
package cc.chess.fics.handler;

import android.os.Handler;
import android.os.Message;

import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
import cc.chess.fics.data.FingerData;
import cc.chess.util.StringUtils;

import java.util.List;

/**
 * Dispatches incoming messages (selected by arg1) to the matching method of the
 * {@link FICSCommunicationCallback}.
 *
 */
public class FICSHandler extends Handler {

    /**
     * Message kinds are read from arg1, not from what. Each value is distinct, from 0 to 36, so
     * one chain of comparisons can tell them apart. The sender and this dispatch must agree on
     * which payload type goes with each code.
     */
    public static final int CONNECTED = 0;
    public static final int LOGGED_IN_AS_GUEST = 1;
    public static final int GAME_OFFERS = 2;
    public static final int COMMUNICATION_ERROR = 3;
    public static final int CONNECTION_TIMEOUT = 4;
    public static final int ALREADY_REGISTERED = 5;
    public static final int INCORRECT_PASSWORD = 6;
    public static final int LOGGED_IN_AS_USER = 7;
    public static final int PASSWORD_CHANGED = 8;
    public static final int INCORRECT_USERNAME = 9;
    public static final int VIEWABLE_GAMES = 10;
    public static final int NEW_OBSERVE_MOVE = 11;
    public static final int GAME_ENDED = 12;
    public static final int SEEK_NOT_AVAILABLE = 13;
    public static final int NEW_GAME_MOVE = 14;
    public static final int NEW_GAME_WITH_RANK = 15;
    public static final int DRAW_DECLINED = 16;
    public static final int ABORT_DECLINED = 17;
    public static final int ABORT_REQUESTED = 18;
    public static final int DRAW_REQUESTED = 19;
    public static final int BLOCK_SET = 20;
    public static final int ALREADY_LOGGED_IN = 21;
    public static final int HISTORY_FOR_USER = 22;
    public static final int FINGER_DATA = 23;
    public static final int NO_RATING_HISTORY_FOR_TYPE = 24;
    public static final int RATING_HISTORY = 25;
    public static final int USER_NOT_LOGGED_IN = 26;
    public static final int MATCH_DECLINED = 27;
    public static final int MATCH_DECLINED_COUNTER_PROPOSAL = 28;
    public static final int CHALLENGE_RECEIVED = 29;
    public static final int MATCH_OFFER_WITHDRAWN = 30;
    public static final int PLAYER_LIST = 31;
    public static final int CHAT_MESSAGE = 32;
    public static final int CHAT_USER_NOT_LOGGED_IN = 33;
    public static final int OPPONENT_SAYS = 34;
    public static final int USER_BANNED = 35;
    public static final int MATCH_ACCEPTED = 36;
    
    /**
     * Receiver of every dispatched call. When it is null, handleMessage drops each message without
     * looking at its payload.
     */
    private FICSCommunicationCallback chessOnlineUI;

    /**
     * The callback is not checked here. A null value is accepted and leaves the handler silent.
     */
    public FICSHandler(FICSCommunicationCallback ui) {
        this.chessOnlineUI = ui;
    }

    @Override
    public void handleMessage(Message msg) {
        // A Message's arg1 defaults to 0, so a message sent without setting it is handled as
        // CONNECTED.
        int kind = msg.arg1;
        // obj is only cast inside the matching branch. A payload of the wrong type throws
        // ClassCastException on the handler's thread when that branch runs.
        Object obj = msg.obj;

        // A code that matches no branch below ends here with no call and no error, as does every
        // code when the callback is null.
        if (chessOnlineUI != null) {
            if (kind == CONNECTED) {
                chessOnlineUI.connectedToFICS();
            } else if (kind == COMMUNICATION_ERROR) {
                chessOnlineUI.communicationError();
            } else if (kind == LOGGED_IN_AS_GUEST) {
                // A guest has no password, so an empty string is passed in place of one.
                chessOnlineUI.loggedIn((String) obj, "");
            } else if (kind == CHAT_MESSAGE) {
                // Chat lines arrive as a String array whose layout is decided by the sender and is
                // not checked here.
                chessOnlineUI.chatMessage((String[]) obj);
            } else if (kind == ALREADY_REGISTERED) {
                chessOnlineUI.alreadyRegistered((String) obj);
            } else if (kind == GAME_OFFERS) {
                // The list branches pass a raw List on unchanged. Its element types are whatever
                // the sender put in and are not verified here.
                chessOnlineUI.gameOffers((List) obj);
            } else if (kind == VIEWABLE_GAMES) {
                chessOnlineUI.viewableGames((List) obj);
            } else if (kind == HISTORY_FOR_USER) {
                chessOnlineUI.historyForUser((List) obj);
            } else if (kind == RATING_HISTORY) {
                chessOnlineUI.ratingHistory((List) obj);
            } else if (kind == PLAYER_LIST) {
                chessOnlineUI.playerList((List) obj);
            } else if (kind == FINGER_DATA) {
                // The FingerData object is handed to the callback as it is, with no copy made.
                chessOnlineUI.fingerData((FingerData) obj);
            } else if (kind == LOGGED_IN_AS_USER) {
                // One string carries both credentials. The username is the text before the
                // separator and the password the text after it.
                String usernameAndPassword = (String) obj;
                // The sender packs username and password into one string joined by this separator;
                // both sides must use the same literal or the name and password will not split.
                final String username = StringUtils.substringBefore(usernameAndPassword, "?#%\u00a4&#\u00a4$");
                final String password = StringUtils.substringAfter(usernameAndPassword, "?#%\u00a4&#\u00a4$");
                chessOnlineUI.loggedIn(username, password);
            } else if (kind == INCORRECT_PASSWORD) {
                chessOnlineUI.invalidPassword();
            } else if (kind == PASSWORD_CHANGED) {
                chessOnlineUI.passwordChanged();
            } else if (kind == INCORRECT_USERNAME) {
                chessOnlineUI.incorrectUserName();
            } else if (kind == NEW_OBSERVE_MOVE) {
                chessOnlineUI.newObserveMove((Style12Data) obj);
            } else if (kind == GAME_ENDED) {
                chessOnlineUI.gameEnded((GameEnded) obj);
            } else if (kind == SEEK_NOT_AVAILABLE) {
                chessOnlineUI.seekNotAvailable();
            } else if (kind == NEW_GAME_MOVE) {
                chessOnlineUI.newGameMove((Style12Data) obj);
            } else if (kind == NEW_GAME_WITH_RANK) {
                // The rank arrives as an unparsed string, and any interpretation of it is left to
                // the callback.
                chessOnlineUI.newGameWithUserRank((String) obj);
            } else if (kind == DRAW_DECLINED) {
                chessOnlineUI.drawDeclined();
            } else if (kind == ABORT_DECLINED) {
                chessOnlineUI.abortDeclined();
            } else if (kind == ABORT_REQUESTED) {
                chessOnlineUI.abortRequested();
            } else if (kind == DRAW_REQUESTED) {
                chessOnlineUI.drawRequested();
            } else if (kind == BLOCK_SET) {
                chessOnlineUI.blockSet();
            } else if (kind == ALREADY_LOGGED_IN) {
                chessOnlineUI.userAlreadyLoggedIn();
            } else if (kind == NO_RATING_HISTORY_FOR_TYPE) {
                chessOnlineUI.noRatingHistoryForType();
            } else if (kind == USER_NOT_LOGGED_IN) {
                chessOnlineUI.userNotLoggedIn();
            } else if (kind == MATCH_DECLINED) {
                chessOnlineUI.matchOfferDeclined();
            } else if (kind == MATCH_DECLINED_COUNTER_PROPOSAL) {
                // The counter proposal is forwarded as raw text for the callback to display or
                // parse.
                chessOnlineUI.matchOfferDeclinedWithCounterProposal((String) obj);
            } else if (kind == OPPONENT_SAYS) {
                chessOnlineUI.opponantSays((String[]) obj);
            } else if (kind == CHALLENGE_RECEIVED) {
                chessOnlineUI.matchOffer((String) obj);
            } else if (kind == MATCH_OFFER_WITHDRAWN) {
                // Withdrawal carries no payload, so obj is ignored here.
                chessOnlineUI.matchOfferWithdrawn(); 
            } else if (kind == CHAT_USER_NOT_LOGGED_IN) {
                chessOnlineUI.chatUserNotLoggedIn();
            } else if (kind == USER_BANNED) {
                chessOnlineUI.userBanned();
            } else if (kind == MATCH_ACCEPTED) {
                chessOnlineUI.matchOfferAccepted();
            }
        }
    }

}
