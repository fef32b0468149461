/*
 * Runs a text-based client session with the chess server over a plain socket and turns the
 * server's replies into numbered messages for an Android Handler. Each public call starts a
 * short-lived thread that writes one command, mostly through sendTaggedCommand. Server text comes
 * in through newCommandFromFICS, and handleCommand matches substrings in it, walks the static
 * state through the connect and login steps, and passes tagged replies to FICSResponseParser.
 * Calls must come in order: connectToFICS first, then login or loginAsGuest, because both refuse
 * to run until a "Welcome" reply has moved state to CONNECTED. The instance, handler and state are
 * static, so every caller of getInstance shares them.
 */
package cc.chess.fics.communication;

import android.os.Message;
import android.util.Log;

import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameEndedReason;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.GameResult;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.fics.handler.FICSHandler;
import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FICSCommunicationImpl implements FICSCommuntication
{
	/**
	 * Set by loginThread before the user name is sent, because sendPassword writes it once the
	 * server asks for it. Replaced by passwordToChangeTo after a confirmed password change.
	 */
	private String password = null;
	/**
	 * Held between changePasswordThread and the tagged PASSWORD_CHANGED reply, which reports it to
	 * the UI and adopts it as password.
	 */
	private String passwordToChangeTo = null;
	/**
	 * For a user login this is the name typed in; for a guest it is replaced by the name parsed
	 * from the server's prompt.
	 */
	private String username = null;
	/**
	 * Default host and port; connectToFICSThread lets the system properties fics.host and
	 * fics.port override them.
	 */
	private static final String hostname = "freechess.org";
	private static final int port = 5000;
	/**
	 * Values of the state field. The private ones track connect and login steps. The three public
	 * ones double as a tagged-reply code (PASSWORD_CHANGED) and as the states after a session
	 * starts.
	 */
	private static final int NOT_CONNECTED = -1;
	private static final int ATTEMPTING_CONENCT = 0;
	private static final int CONNECTED = 1;
	private static final int LOGGING_IN_AS_GUEST = 2;
	private static final int LOGGED_IN_AS_GUEST = 3;
	private static final int GETTING_LIST_OF_GAMES = 4;
	private static final int LOGGING_IN_AS_USER = 5;
	private static final int LOGGING_IN_AS_USER_VERIFYING_PASSWORD = 6;
	private static final int LOGGED_IN_AS_USER = 7;
	private static final int CHANGING_PASSWORD = 8;
	public static final int PASSWORD_CHANGED = 9;
	public static final int SESSION_STARTED_GUEST = 10;
	public static final int SESSION_STARTED_USER  = 11;
	
	/**
	 * Static, so it is shared by every instance and survives when getInstance builds a new one.
	 */
	private static int state = NOT_CONNECTED;

	
	/**
	 * Receives every UI message; getInstance swaps it when a different handler is passed.
	 */
	private static FICSHandler handler;
	private static FICSCommunicationImpl instance = null;
	private FICSWriter ficsWriter;
	private InputStream in;
	private FICSResponseParser ficsParser;

	
	//the handler will be used to send all data to be sent to the UI through
	public static synchronized FICSCommunicationImpl getInstance(FICSHandler newHandler)
	{
		if(instance == null || handler == null)
		{
			instance = new FICSCommunicationImpl();
			handler = newHandler;
		}
		else if(handler != newHandler)
			handler = newHandler;
		
		return instance;
	}
	
	/**
	 * The reader of the current connection; readerThreadStopped compares against it to ignore
	 * readers of earlier connections.
	 */
	private FICSReaderThread ficsReader;
	
	private FICSCommunicationImpl()
	{
		// The tag number prefixed to every tagged command; see sendTaggedCommand.
		currentCommandListEnd = 1;
		activeCommandList = new String[10];
		// A single parser is reused for every tagged reply.
		ficsParser = new FICSResponseParser();
	}

	/**
	 * Entry point for text read from the server; it logs the raw chunk and passes any non-null
	 * chunk to handleCommand.
	 */
	protected void newCommandFromFICS(String movesFromFICSInString)
	{
		Logger.log(this.getClass().getName(),	"handling message from FICS");
		Logger.log(getClass().getName(),	"START"+movesFromFICSInString+"END");
		
		if(movesFromFICSInString != null)
		{
			handleCommand(movesFromFICSInString);
		}
	}
	
	/**
	 * True once the server has answered with "block set."; logOutThread uses it to decide whether
	 * exit is sent as a tagged command, and clears it.
	 */
	private boolean blockset = false;
	
	/**
	 * Closes the writer on a separate thread, so the stopping reader does not perform the close
	 * itself; the writer is then nulled so logOutThread skips writing.
	 */
	public void readerThreadStopped()
	{
		if (Thread.currentThread() != ficsReader)
			return; // an earlier connection's reader: the writer now belongs to the new one
		new Thread(){
			public void run()
			{
				readerThreadStoppedThread();
			}
		}.start();
	}
	
	private void readerThreadStoppedThread()
	{
		if(ficsWriter != null)
			ficsWriter.close();
		ficsWriter = null;
	}
	
	/**
	 * Checks one server chunk. The first group of checks is independent, so a single chunk can
	 * raise several UI messages. An else-if chain then picks one of these: timeout, tagged reply,
	 * board update, game end, or a login step chosen by state. Login steps are therefore skipped
	 * for chunks that matched an earlier branch. The two checks at the end run after the chain, so
	 * a chunk that both confirms the password and starts the session is handled in one pass.
	 */
	private void handleCommand(String movesFromFICS)
	{
	
		String teller;
		String tellMessage;
		
		// Adjourn, takeback and pause requests are always declined automatically, without telling
		// the UI.
		if (movesFromFICS.contains("would like to adjourn the game")
		  		  	|| movesFromFICS.contains(" would like to take back ")
		  		  	|| movesFromFICS.contains(" requests to pause the game"))
		  	{
				sendDecline();
		  	}
		  	
		// Only reported while a password is being verified, so the same text seen later in a
		// session is ignored here.
		if (movesFromFICS.contains("is banned") && state == LOGGING_IN_AS_USER_VERIFYING_PASSWORD)
		{
			messageToUI(handler, FICSHandler.USER_BANNED);
		}
		/******************* Game bot *****************/
		if(movesFromFICS.contains("GameBot") && movesFromFICS.contains("There are no more games to show"))
		{
			messageToUI(handler, FICSHandler.NO_RATING_HISTORY_FOR_TYPE);
		}
		else if(movesFromFICS.contains("GameBot") && movesFromFICS.contains("History for"))
		{
			List<String> history = parseRatingHistory(movesFromFICS);
			messageToUI(handler, FICSHandler.RATING_HISTORY, history );
		}
		if((movesFromFICS.contains("132")) && movesFromFICS.contains("is not logged in"))
		{
			messageToUI(handler, FICSHandler.CHAT_USER_NOT_LOGGED_IN);
		}
		
		/**
		 * Check if this is a message from some human
		 */
		if(movesFromFICS.contains(" says: "))
		{
			handleSay(movesFromFICS);
		}
		/**
		 * Check if this is a tell
		 */
		if (movesFromFICS.contains(" tells you: ")
				&& !movesFromFICS.contains("ROBOadmin"))
		{
			// Removes a newline-and-backslash continuation so a wrapped tell reads as one line.
			// The teller is the last line before " tells you: ", cut at "(", and the message runs
			// to the next "\n\r". For example, "\n\rAlice(U) tells you: hi\n\r" gives teller
			// "Alice" and message "hi".
			String theMessageToParse =movesFromFICS.replace("\n\r\\   ", "");
			teller = StringUtils.substringBefore(StringUtils.substringAfter(StringUtils.substringBefore(theMessageToParse, " tells you: "), "\n\r").trim(),"(");
			tellMessage = StringUtils.substringBefore(
					StringUtils.substringAfter(theMessageToParse, " tells you: "),
					"\n\r").trim();
			messageToUI(handler,
					FICSHandler.CHAT_MESSAGE,
					new String[]
					{	teller, tellMessage});
		}
		if(movesFromFICS.contains(" withdraws the match offer"))
		{
			messageToUI(handler, FICSHandler.MATCH_OFFER_WITHDRAWN );
		}

		if (movesFromFICS.contains(" declines the match offer."))
		{
			messageToUI(handler,FICSHandler.MATCH_DECLINED);
		}

		if (movesFromFICS
				.contains("declines your match and offers a match with these parameters"))
		{
			// Lines end in "\n\r", so after splitting on "\n" each line starts with "\r";
			// substring(1) drops it. If several lines contain "Challenge:", the last one wins.
			String[] seekSplitted = movesFromFICS.split("\n");
			String seek = null;
			for (String seekThing : seekSplitted)
			{
				if (seekThing.contains("Challenge:"))
				{
					seek = seekThing.substring(1);
				}
			}
			// With no challenge line the counter-offer cannot be passed on, so it is reported as a
			// plain decline.
			if (seek == null)
			{
				messageToUI(handler,FICSHandler.MATCH_DECLINED );
			} else
			{
				messageToUI(handler,
						FICSHandler.MATCH_DECLINED_COUNTER_PROPOSAL, seek);
			}

		} else if (movesFromFICS.contains("Challenge: "))
		{
			String[] seekSplitted = movesFromFICS.split("\n");
			String seek = null;
			for (String seekThing : seekSplitted)
			{
				if (seekThing.contains("Challenge:"))
				{
					seek = seekThing.substring(1);
				}
			}
			if (seek != null)
			{
				messageToUI(handler,FICSHandler.CHALLENGE_RECEIVED, seek);
			}
		}

		if (movesFromFICS.contains("declines the draw request"))
		{
			// The remote player has declined your offer of a draw.
			messageToUI(handler,FICSHandler.DRAW_DECLINED);
		}

		if (movesFromFICS.contains("accepts the match offer"))
		{
			messageToUI(handler,FICSHandler.MATCH_ACCEPTED);
		}
		if (movesFromFICS.contains("this computer doesn't accept aborts")
				|| movesFromFICS.contains("declines the abort request"))
		{
			messageToUI(handler,FICSHandler.ABORT_DECLINED);
		}

		if (movesFromFICS.contains("type \"abort\" to accept"))
		{
			messageToUI(handler,FICSHandler.ABORT_REQUESTED);
		}

		if (movesFromFICS.contains("block set."))
		{
			blockset = true;
			messageToUI(handler,FICSHandler.BLOCK_SET);
		}
		if (movesFromFICS.contains("Creating:"))
		{
			// Passes the players and ratings text between "Creating:" and the "{Game" that follows
			// it.
			String playersAndRatings = StringUtils.substringBefore(
					StringUtils.substringAfter(movesFromFICS, "Creating:"),
					"{Game").trim();
			messageToUI(handler,FICSHandler.NEW_GAME_WITH_RANK, playersAndRatings);
		}

		if (movesFromFICS.contains("offers you a draw"))
		{
			// (DrawOffer) SomePlayer(0) offers you a draw.
			messageToUI(handler,FICSHandler.DRAW_REQUESTED);
		}
		if (movesFromFICS.contains("is already logged in ***"))
		{
			messageToUI(handler,FICSHandler.ALREADY_LOGGED_IN);
		}

		// Stays 0 for an empty chunk, so such text never takes the tagged branch below.
		byte firstByte =0;
		
		if(movesFromFICS != null && movesFromFICS.length() > 0)
			firstByte =  movesFromFICS.getBytes()[0];
		
		if (movesFromFICS.contains("LOGIN TIMEOUT"))
		{
			messageToUI(handler,FICSHandler.CONNECTION_TIMEOUT);
		} else if (firstByte == 21) //tagged command
		{
			// Board updates inside a tagged reply are handled like untagged ones below. Each
			// "<12>" line is parsed separately, and game type 2 goes to the observe screen while 1
			// goes to the player's own game; other types send nothing.
			if (movesFromFICS.contains("<12>"))
			{
				String[] splitString = movesFromFICS.split("\n");
				for (int i = 0; i < splitString.length; i++)
				{
					String line = splitString[i];
					if (line.contains("<12>"))
					{
						Style12Data data = new Style12Data();
						
						data.parseStyle12Line(StringUtils.substringAfter(
								line, "<12>"));
						if (data.getGameType() == 2)
						{
							messageToUI(handler,FICSHandler.NEW_OBSERVE_MOVE, data);
						} 
						else if (data.getGameType() == 1
								)
						{
							messageToUI(handler,FICSHandler.NEW_GAME_MOVE, data);
						}
					}
				}
			}
			
			if((movesFromFICS.contains("73")) && movesFromFICS.contains("is not logged in"))
			{
				messageToUI(handler,FICSHandler.USER_NOT_LOGGED_IN);
			}
			
			if(movesFromFICS.contains("That seek is not available"))
			{
				messageToUI(handler,FICSHandler.SEEK_NOT_AVAILABLE);
			}

			// Game endings inside a tagged reply; "Creating" is excluded because a new game's
			// announcement also carries "{Game ...}".
			if (movesFromFICS.contains("{Game ") && movesFromFICS.contains("}") && !movesFromFICS.contains("Creating"))
			{
				messageToUI(handler,
						FICSHandler.GAME_ENDED,getGameEnded(movesFromFICS));
			}

			// Whatever type the parser returns decides which UI message is sent; see
			// handleResponseForTaggedCommand.
			Object response = ficsParser
					.parseTaggedCommand(movesFromFICS);
			// an empty games list (code 43) is the watch list's, not an empty list of offers
			if (response instanceof List && ((List<?>) response).isEmpty() && movesFromFICS.contains("\u001643\u0016"))
				messageToUI(handler, FICSHandler.VIEWABLE_GAMES, response);
			else
				handleResponseForTaggedCommand(response);

		} else if (movesFromFICS.contains("<12>"))
		{
			
			String[] splitString = movesFromFICS.split("\n");
			for (int i = 0; i < splitString.length; i++)
			{
				String line = splitString[i];
				if (line.contains("<12>"))
				{
					Style12Data data = new Style12Data();
					
					data.parseStyle12Line(StringUtils.substringAfter(
							line, "<12>"));
					if (data.getGameType() == 2)
					{
						messageToUI(handler,FICSHandler.NEW_OBSERVE_MOVE, data);
					} 
					else if (data.getGameType() == 1
							)
					{
						messageToUI(handler,FICSHandler.NEW_GAME_MOVE, data);
					}
				}
			}
		}
		else if(movesFromFICS.contains("{Game ") && movesFromFICS.contains("}"))
		{
				messageToUI(handler,
						FICSHandler.GAME_ENDED,getGameEnded(movesFromFICS));
		} else if (state == ATTEMPTING_CONENCT)
		{
			// The server's greeting is the only thing that moves state to CONNECTED, which login
			// and loginAsGuest require.
			if (movesFromFICS.contains("Welcome"))
			{
				state = CONNECTED;
				messageToUI(handler,FICSHandler.CONNECTED);
			}

		}else if(state == LOGGING_IN_AS_USER)
		{
			// The registered-name prompt is answered with the stored password. A name the server
			// does not know, or one with characters it refuses, ends the attempt and resets state.
			if (movesFromFICS.contains("\" is a registered name."))
			{
				// The name "asd" is a registered name. If it is yours, type
				// the
				// password. If not, type return.
				// password: ***
				setState(LOGGING_IN_AS_USER_VERIFYING_PASSWORD);
				sendPassword();
			}else if (movesFromFICS.contains("\" is not a registered name."))
			{
				setState(NOT_CONNECTED);
				messageToUI(handler, FICSHandler.INCORRECT_PASSWORD);
			}else if(movesFromFICS.contains("Sorry, names can only consist of lower and upper case letters.  Try again"))
			{
				setState(NOT_CONNECTED);
				messageToUI(handler,FICSHandler.INCORRECT_USERNAME);
			}
		}
		else if(state == LOGGING_IN_AS_USER_VERIFYING_PASSWORD)
		{
			// Any chunk without "Invalid password" counts as a successful login; the session-start
			// check after the chain then sends LOGGED_IN_AS_USER.
			if(movesFromFICS.contains("Invalid password"))
			{
				setState(NOT_CONNECTED);
				messageToUI(handler, FICSHandler.INCORRECT_PASSWORD);
			}
			else
			{
				setState(LOGGED_IN_AS_USER);
			}
		}
		else if (state == LOGGING_IN_AS_GUEST)
		{
			if (movesFromFICS.contains("Press return to enter the server as "))
			{
				// ***** Starting FICS session as GuestXXXX *****
				
				username = parseGuestName(movesFromFICS);
				if (username != null)
				{
					if(!acceptGuestName())
					{
						connectionError();
						return;
					}
				
					state = LOGGED_IN_AS_GUEST;
				} else
				{
					connectionError();
					return;
				}

			}else if (movesFromFICS.contains("\" is a registered name."))
			{
				// The name "asd" is a registered name. If it is yours, type
				// the
				// password. If not, type return.
				// password: ***
				String alreadyRegisteredName = parseAlreadyRegisteredName(movesFromFICS);
				messageToUI(handler,FICSHandler.ALREADY_REGISTERED,alreadyRegisteredName);
			}
			else if(movesFromFICS.contains("Sorry, names can only consist of lower and upper case letters.  Try again"))
			{
				setState(NOT_CONNECTED);
				messageToUI(handler,FICSHandler.INCORRECT_USERNAME);
			}
		}

		// Moves to the session-started states once the server confirms, so these messages are sent
		// at most once per login.
		if (state == LOGGED_IN_AS_USER)
		{
			if (movesFromFICS.contains("Starting FICS session as "))
			{
				// ***** Starting FICS session as SomePlayer *****
				state = SESSION_STARTED_USER;
				messageToUI(handler, FICSHandler.LOGGED_IN_AS_USER,
						username+"?#%¤&#¤$"+password);

			}
		}
		if(state == LOGGED_IN_AS_GUEST)
		{
			if (movesFromFICS.contains("Starting FICS session as "))
			{
				state = SESSION_STARTED_GUEST;
				messageToUI(handler, FICSHandler.LOGGED_IN_AS_GUEST,
						username);

			}
		}
	}
	
	/**
	 * Uses only the first line containing " says: ". It drops the leading character, cuts the
	 * player name at "[" and then at "(", and keeps the text after " says: " as the message.
	 */
	private void handleSay(String movesFromFICS)
	{
		String[] parts = movesFromFICS.split("\n");
		String message = null, player = null;
		for(String line : parts)
		{
			if(line.contains(" says: "))
			{
				message = line.substring(1);
				player = StringUtils.substringBefore(message, "[");
				if(player != null)
				{
					player = StringUtils.substringBefore(player, "(");
					message = StringUtils.substringAfter(message, " says: ");
				}
				break;
			}
		}
		
		if(message != null && player != null)
			messageToUI(handler, FICSHandler.OPPONENT_SAYS,
					new String[]{player, message});
	}

	/**
	 * Collects one entry per qualifying history line (a line with brackets and a +, - or = sign).
	 * Splitting on single spaces leaves empty tokens, so a counter skips those. After the first
	 * token containing ":", a token with a sign marks the next non-empty token as the one to take.
	 * That token is kept only if the number between the first two colons of the line is below 12.
	 * Each kept token is inserted at the front, so the result is in reverse line order.
	 */
	private List<String> parseRatingHistory(String movesFromFICS)
	{
		List<String> retValue = new ArrayList<String>();
		String[] indiviudalGameResults = movesFromFICS.split("\n");
		for(String singleGame : indiviudalGameResults)
		{
			if(singleGame.contains("[") && singleGame.contains("]") && (singleGame.contains("+") || singleGame.contains("-") || singleGame.contains("=")))
			{
				int indexToAdd = -1;
				boolean foundTime = false;
				String size = null;
				
				String[] thisRow = singleGame.split(" ");
				for(int i = 0; i < thisRow.length; i++){
					String token = thisRow[i];
					
					if(size == null)
					{
						if(i == indexToAdd  && token.equals(""))
						{
							indexToAdd++;
						}
						else if(i == indexToAdd)
						{
							String sizeWithCruft = 
								StringUtils.substringBefore(StringUtils.substringAfter(singleGame, ":"), ":");
							
							if(sizeWithCruft != null)
							{
								size = sizeWithCruft.trim();
								// Throws NumberFormatException if the text between the colons is
								// not a whole number; nothing here catches it.
								int iSize = Integer.parseInt(size);
								if(iSize < 12)
								{
									retValue.add(0, token.trim());
									break;
								}
							}
						}
					}
					if(thisRow[i].contains(":"))
						foundTime = true;
					else if(foundTime && (token.contains("+") || token.contains("-") || token.contains("=")))
					{
						indexToAdd = i+1;
					}
				}
			}
		}
		
		return retValue;
	}

	private GameEnded getGameEnded(String movesFromFICS) {

		GameEnded dataOfEndedGame = new GameEnded();

	{
			// Checks "1-0" first, then "0-1", then "1/2", and stores -1 when none appears.
			dataOfEndedGame.setResult(movesFromFICS.contains("1-0") ? GameResult.WHITE_WINS
					: (movesFromFICS.contains("0-1") ? GameResult.BLACK_WINS : (movesFromFICS
							.contains("1/2") ? GameResult.DRAW : -1)));
			// Keeps the text after "rating adjustment:" up to the end of that line.
			if (movesFromFICS.contains("rating adjustment:"))
			{
				dataOfEndedGame
						.setRankingAdjustment(StringUtils.substringBefore(
								StringUtils.substringAfter(movesFromFICS,
										"rating adjustment:"), "\n"));
			}
		}
		GameEndedReason reason = getGameEndedReason(movesFromFICS);
		dataOfEndedGame.setReason(reason);
		

		return dataOfEndedGame;
	}

	/**
	 * The first phrase that matches wins, so order matters. For example, "drawn by repetition}
	 * 1/2-1/2" gives REPETITION, because that check comes before the plain "1/2" fallback.
	 * "disconnection will be" is excluded from the disconnect case. Text with none of the phrases
	 * gives UNKNOWN.
	 */
	private GameEndedReason getGameEndedReason(String gameResponse)
	{
		return gameResponse.contains("checkmated") ? GameEndedReason.CHECKMATED
				: (gameResponse.contains("resigns") ? GameEndedReason.RESIGNS
						: (gameResponse.contains("forfeits on time") ? GameEndedReason.TIME_FORFEITS
								: (gameResponse.contains("stalemate") ? GameEndedReason.STALEMATE
										: gameResponse.contains("disconnection") 
										&& !gameResponse.contains("disconnection will be") ? GameEndedReason.DISCONNECTED
												: (gameResponse
														.contains("drawn by mutual agreement") ? GameEndedReason.DRAW_AGREEMENT
														: (gameResponse
																.contains("drawn by repetition") ? GameEndedReason.REPETITION
																: (gameResponse
																		.contains("drawn by the 50 move rule") ? GameEndedReason.FIFTY_MOVE_RULE
																		: (gameResponse
																				.contains("adjourned") ? GameEndedReason.ADJOURNED
																				: (gameResponse
																						.contains("aborted") ? GameEndedReason.ABORTED
																						: (gameResponse
																								.contains("Neither player has mating material") ? GameEndedReason.INSUFFICIENT_MATERIAL_TO_MATE
																								: (gameResponse
																										.contains("both players ran out of time") ? GameEndedReason.BOTH_PLAYERS_OUT_OF_TIME
																										: (gameResponse
																												.contains("1/2") ? GameEndedReason.DRAW_WITH_UNKNOWN_REASON
																													: GameEndedReason.UNKNOWN)))))))))));
	}

	
	@SuppressWarnings("unchecked")
	private void handleResponseForTaggedCommand(Object response) {
		if (response instanceof List)
		{
			List<Object> responseAsList = (List<Object>) response;
			if (responseAsList.size() == 0)
			{
				messageToUI(handler,
						FICSHandler.GAME_OFFERS, null);
			} else if (responseAsList != null && responseAsList.get(0) != null
					&& responseAsList.get(0) instanceof GameOffer)
			{
				if (response != null)
				{
					messageToUI(handler,
							FICSHandler.GAME_OFFERS,
							responseAsList);
				}

			} else if (responseAsList != null && responseAsList.get(0) != null
					&& responseAsList.get(0) instanceof ViewableGame)
			{
				if (response != null)
				{
					messageToUI(handler,
							FICSHandler.VIEWABLE_GAMES,
							responseAsList);
				}
			} else if (responseAsList != null
					&& responseAsList.get(0) instanceof HistoryItem)
			{
				messageToUI(handler,
						FICSHandler.HISTORY_FOR_USER, responseAsList);
			}else if (responseAsList != null
					&& responseAsList.get(0) instanceof FICSPlayer)
			{
				Logger.log("notifying UI about players");
				messageToUI(handler,
						FICSHandler.PLAYER_LIST, responseAsList);
			}
		} else if (response instanceof Integer)
		{
			// Only after the server confirms is the pending password reported and made current, so
			// a failed change keeps the old one.
			if ((Integer) response == FICSCommunicationImpl.PASSWORD_CHANGED)
			{
				messageToUI(handler,
						FICSHandler.PASSWORD_CHANGED, passwordToChangeTo);
				password = passwordToChangeTo;
			} 
		}
		else if (response instanceof FingerData)
		{
			messageToUI(handler,
					FICSHandler.FINGER_DATA, response);
		}

	}
	
	/**
	 * Sends the session settings one line at a time. "set style 12" is what makes board updates
	 * arrive as the "<12>" lines that handleCommand parses. The first failed write stops the rest
	 * and reports a connection error.
	 */
	private boolean setUpDefaults()
	{
		try
		{
			ficsWriter.write("set pin off\n");
			ficsWriter.write("set gin off\n");
			ficsWriter.write("set seek 0\n");
			ficsWriter.write("set shout 0\n");
			ficsWriter.write("set cshout 0\n");
			ficsWriter.write("set notakeback 1\n");
			ficsWriter.write("set formula blitz or standard or lightning\n");
			ficsWriter.write("set ctell 0\n");
			ficsWriter.write("set style 12\n");
			ficsWriter.write("set noescape 1\n");
			ficsWriter.write("iset block 1\n");
		} catch (Exception e)
		{

			connectionError();
			return false;
		}
		return true;
	}
	
	/**
	 * A bare newline answers the guest prompt; on failure it only logs, and the caller reports the
	 * error.
	 */
	private boolean acceptGuestName()
	{
		try
		{
			ficsWriter.write("\n");
		} catch (IOException e)
		{
			Log.e(getClass().getName(), e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Reports a connection error itself on failure; its result is not checked at the call site in
	 * handleCommand.
	 */
	private boolean sendPassword()
	{
		try
		{
			ficsWriter.write(password+"\n");
		} catch (Exception e)
		{
			Log.e(getClass().getName(), e.getMessage());
			connectionError();
			return false;
		}
		return true;
	}

	/**
	 * Takes the text after the prompt, minus the chunk's last character, and keeps what lies
	 * between its first and last double quote. For example, 'Press return to enter the server as
	 * "GuestABCD":' gives GuestABCD. A prompt at index 0 is not parsed and yields null.
	 */
	private String parseGuestName(String response)
	{
		String retValue = null;
		int indexOfGuestName = response
				.indexOf("Press return to enter the server as ");

		if (indexOfGuestName > 0)
		{
			String name = response.substring(
					"Press return to enter the server as ".length()
							+ indexOfGuestName, response.length() - 1);

			name = name.substring(name.indexOf("\"") + 1, name
					.lastIndexOf("\""));

			retValue = name;
		}
		return retValue;
	}

	/**
	 * Returns the text from the first double quote up to " is a registered name.", so the quotes
	 * are kept. For example, 'The name "asd" is a registered name.' gives '"asd"'. It returns null
	 * when the phrase is missing.
	 */
	private String parseAlreadyRegisteredName(String movesFromFICS)
	{
		String retValue = null;
		int indexOfEndOfString = movesFromFICS
				.indexOf(" is a registered name.");
		if (indexOfEndOfString > 0)
		{
			String tmpValue = movesFromFICS.substring(0, indexOfEndOfString);
			retValue = tmpValue.substring(movesFromFICS.indexOf("\""),
					tmpValue.length());

			return retValue;
		}

		return retValue;
	}

	/**
	 * Opening a socket is network I/O, so it runs on its own thread; this pattern is repeated by
	 * every public command below.
	 */
	@Override
	public void connectToFICS(final FICSHandler handler)
	{
		new Thread(){
		public void run()
		{
			connectToFICSThread(handler);
		}}.start();
	}
	
	private void connectToFICSThread(FICSHandler handler)
	{
		// Set before connecting, so the server's "Welcome" is recognised by handleCommand.
		setState( ATTEMPTING_CONENCT);
		OutputStream outputStream;
		try
		{
			Socket telnet = new Socket(System.getProperty("fics.host", hostname), Integer.getInteger("fics.port", port));
			in = telnet.getInputStream();
			outputStream = telnet.getOutputStream();
		} catch (Exception e)
		{
			e.printStackTrace();
			connectionError();
			return;
		}
		// The writer is created before the reader starts, so replies that trigger an immediate
		// write (such as an automatic decline) find it in place.
		ficsReader = new FICSReaderThread(in, System.out, this);
		ficsWriter = new FICSWriter(outputStream);
		ficsReader.start();
	}

	@Override
	public void loginAsGuest(final String username)
	{
		new Thread(){
			public void run()
			{
				loginAsGuestThread(username);
			}
		}.start();
	}
	
	/**
	 * Refuses unless the greeting has arrived. The name sent here only starts the exchange; the
	 * guest name comes from the server's prompt.
	 */
	private void loginAsGuestThread(String guestName)
	{
		if (state != CONNECTED)
		{
			messageToUI(handler, FICSHandler.COMMUNICATION_ERROR);
			return;
		}
		setState( LOGGING_IN_AS_GUEST);
		try
		{
			ficsWriter.write(guestName+"\n");
		} catch (Exception e)
		{
			e.printStackTrace();
			connectionError();
			return;
		}
	}

	@Override
	public void listGames()
	{
		new Thread(){
			public void run()
			{
				listGamesThread();
			}
		}.start();
	}
	
	/**
	 * "sought" asks for open seeks; a reply list of GameOffer items becomes GAME_OFFERS.
	 */
	private void listGamesThread()
	{
		if(!sendTaggedCommand("sought\n"))
			connectionError();
	}

	@Override
	public void listAllGames()
	{
		new Thread(){
			public void run()
			{
				listAllGamesThread();
			}
		}.start();
	}
	
	private void listAllGamesThread()
	{
		// The games list reply becomes VIEWABLE_GAMES; an empty one is routed by the code 43 check
		// in handleCommand.
		if(!sendTaggedCommand("games /bsl\n"))
			connectionError();
	}

	/**
	 * obtainMessage takes a Message from the Android pool. arg1 carries the FICSHandler message
	 * id, obj the payload, and sendMessage queues it on the handler's thread.
	 */
	private void messageToUI(FICSHandler handler, int message_id, Object message)
	{
		final Message msg = handler.obtainMessage();
	    msg.arg1 = message_id;
	    msg.obj = message;
		handler.sendMessage(msg);
	}
	
	private void messageToUI(FICSHandler handler, int message_id, int message_id2, Object message)
	{
		final Message msg = handler.obtainMessage();
	    msg.arg1 = message_id;
	    msg.arg2 = message_id2;
	    msg.obj = message;
		handler.sendMessage(msg);
	}
	private void messageToUI(FICSHandler handler, int message_id)
	{
		final Message msg = handler.obtainMessage();
	    msg.arg1 = message_id;
		handler.sendMessage(msg);
	}
	
	/**
	 * Throws and catches an exception only to print the current stack trace. It then resets state
	 * to NOT_CONNECTED and tells the UI, so every later login attempt must reconnect first.
	 */
	private void connectionError()
	{
		try
		{
			throw new Exception();
		} catch (Exception e)
		{
			e.printStackTrace();
			setState( NOT_CONNECTED);
			messageToUI(handler, FICSHandler.COMMUNICATION_ERROR);
		}

	}

	private void setState(int newState)
	{
		state = newState;
	}
	
	/**
	 * Tag number and the commands recorded under it. The array is also the lock that keeps writes
	 * from the many worker threads from interleaving.
	 */
	private int currentCommandListEnd; 
	private String[] activeCommandList;
	
	/**
	 * Returns true if it was sent, false if not
	 * @param command requires a linebreak at the end
	 * @return if it was sent or not
	 */
	private boolean sendTaggedCommandNoError(String command)
	{
		synchronized (activeCommandList)
		{
			activeCommandList[currentCommandListEnd] = command;
			try
			{
				ficsWriter.write(currentCommandListEnd+" "+command);
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true if it was sent, false if not
	 * @param command requires a linebreak at the end
	 * @return if it was sent or not
	 */
	private boolean sendTaggedCommand(String command)
	{
		synchronized (activeCommandList)
		{
			activeCommandList[currentCommandListEnd] = command;
			try
			{
				ficsWriter.write(currentCommandListEnd+" "+command);
			} catch (Exception e)
			{
				// the caller reports the connection error
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void setDefaults()
	{
		new Thread(){
			public void run()
			{
				setDefaultsThread();
			}
		}.start();
	}
	private void setDefaultsThread()
	{
		setUpDefaults();
	}

	@Override
	public void logOut()
	{
		new Thread(){
			public void run()
			{
				logOutThread();
			}
		}.start();
		
	}
	/**
	 * Sends exit as a tagged command when block mode was confirmed, and as a plain line otherwise,
	 * skipping it when the writer has been closed. Either way blockset is cleared for the next
	 * session.
	 */
	private void logOutThread()
	{
		if(blockset)
		{
			sendTaggedCommandNoError("exit\n");
			blockset = false;
		}
		else 
		{
			try
			{
				if(ficsWriter != null)
					ficsWriter.write("exit\n");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			blockset = false;
				
		}
	}

	@Override
	public void abort()
	{
		new Thread(){
		public void run()
		{
			logOut();
			state = NOT_CONNECTED;
		}}.start();
	}

	@Override
	public void login(final String username, final String password)
	{
		new Thread(){
			public void run()
			{
				loginThread(username, password);
			}
		}.start();
	}
	
	/**
	 * Credentials are stored before the name is sent, because the reply that asks for the password
	 * is handled on the reader thread.
	 */
	private void loginThread(String username, String password)
	{
		if (state != CONNECTED)
		{
			messageToUI(handler, FICSHandler.COMMUNICATION_ERROR);
			return;
		}
		this.password = password;
		this.username = username;
		
		setState( LOGGING_IN_AS_USER);
		
		try
		{
			ficsWriter.write(username+"\n");
		} catch (Exception e)
		{
			e.printStackTrace();
			connectionError();
			return;
		}
	}

	@Override
	public void changePassword(final String oldPass, final String newPass)
	{
		new Thread(){
			public void run()
			{
				changePasswordThread(oldPass, newPass);
			}
		}.start();
	}

	
	private void changePasswordThread(String oldPassword, String newPassword)
	{
		// Recorded before sending, so the PASSWORD_CHANGED reply can report and adopt it.
		passwordToChangeTo = newPassword;
		if (!sendTaggedCommand("password " + oldPassword + " " + newPassword
				+ "\n"))
		{
			connectionError();
		}

	}

	@Override
	public void observeGame(final String gameNumber)
	{
		new Thread(){
			public void run()
			{
				observeGameThread(gameNumber);
			}
		}.start();
	}

	private void observeGameThread(String gameNumber)
	{
		if (!sendTaggedCommand("observe " + gameNumber + "\n"))
		{
			connectionError();
		}
	}
	
	
	@Override
	public void unobserveGame()
	{
		new Thread(){
			public void run()
			{
				unobserveGameThread();
			}
		}.start();
	}
	
	private void unobserveGameThread()
	{
		if (!sendTaggedCommand("unobserve\n"))
		{
			connectionError();
		}
	}
	
	@Override
	public void refresh()
	{
		new Thread(){
			public void run()
			{
				refreshThread();
			}
		}.start();
	}

	private void refreshThread()
	{
		if (!sendTaggedCommand("refresh\n"))
		{
			connectionError();
		}
	}
	
	@Override
	public void play(final String gameNumber)
	{
		new Thread(){
			public void run()
			{
				playThread(gameNumber);
			}
		}.start();
	}
	
	/**
	 * Sends "play" with the caller's id; a failed write becomes a connection error, as in every
	 * worker below.
	 */
	private void playThread(String gameID)
	{
		if(!sendTaggedCommand("play "+gameID+"\n"))
			connectionError();
	}

	@Override
	public void sendAbort()
	{
		new Thread(){
			public void run()
			{
				sendAbortThread();
			}
		}.start();
		
	}
	@Override
	public void sendResign() {
		new Thread(){
			public void run()
			{
				sendResignThread();
			}
		}.start();
		
	}

	@Override
	public void ficsMove(final String move) {
		new Thread(){
			public void run()
			{
				ficsMoveThread(move);
			}
		}.start();
		
	}

	@Override
	public void sendFlag() {
		new Thread(){
			public void run()
			{
				sendFlagThread();
			}
		}.start();
		
	}

	@Override
	public void sendDraw() {
		new Thread(){
			public void run()
			{
				sendDrawThread();
			}
		}.start();
		
	}

	@Override
	public void getGame() {
		new Thread(){
			public void run()
			{
				getGameThread();
			}
		}.start();
		
	}

	@Override
	public void unseek() {
		new Thread(){
			public void run()
			{
				unseekThread();
			}
		}.start();
		
	}

	@Override
	public void sendMatch(final String matchString) {
		new Thread(){
			public void run()
			{
				sendMatchThread(matchString);
			}
		}.start();
		
	}

	@Override
	public void sendDecline() {
		new Thread(){
			public void run()
			{
				sendDeclineThread();
			}
		}.start();
		
	}

	@Override
	public void getHistory(final String username) {

		new Thread()
		{
			public void run()
			{
				getHistoryThread(username);
			}

		}.start();
	}
	
	@Override
	public void getFingerData(final String userName) {

		new Thread()
		{
			public void run()
			{
				getFingerDataThread(userName);
			}

		}.start();
	}
	
	@Override
	public void getRatingHistoryData(final String user, final String type)
	{
		new Thread()
		{
			public void run()
			{
				getRatingHistoryDataThread(user, type);
			}

		}.start();
	}

	@Override
	public void sendAccept() {
		new Thread()
		{
			public void run()
			{
				sendAcceptThread();
			}

		}.start();
	}

	@Override
	public void sendWithdraw() {
		new Thread()
		{
			public void run()
			{
				sendWithdrawThread();
			}

		}.start();
	}
	
	@Override
	public void sendSeek(String seekString) {
		new Thread()
		{
			public void run()
			{
				sendSeekThread(seekString);
			}

		}.start();
	}
	

	@Override
	public void sendUnseek() {
		new Thread()
		{
			public void run()
			{
				sendUnseekThread();
			}

		}.start();
	}

	@Override
	public void getListOfAllAvailablePlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllAvailablePlayersThread();
			}
		}.start();
	}
	
	private void getListOfAllAvailablePlayersThread()
	{
		boolean success = sendTaggedCommand("who a\n");
		if(!success)
			connectionError();
	}

	@Override
	public void getListOfAllAvailableUnregitredPlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllAvailableUnregitredPlayersThread();
			}
		}.start();
	}
	
	private void getListOfAllAvailableUnregitredPlayersThread()
	{
		boolean success = sendTaggedCommand("who aU\n");
		if(!success)
			connectionError();
	}
	@Override
	public void getListOfAllPlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllPlayersThread();
			}
		}.start();
	}
	
	private void getListOfAllPlayersThread()
	{
		boolean success = sendTaggedCommand("who\n");
		if(!success)
			connectionError();
	}
	@Override
	public void getListOfAllRegitredPlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllRegitredPlayersThread();
			}
		}.start();
	}
	private void getListOfAllRegitredPlayersThread()
	{
		boolean success = sendTaggedCommand("who R\n");
		if(!success)
			connectionError();
	}
	@Override
	public void getListOfAllUnregitredPlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllUnregitredPlayersThread();
			}
		}.start();
	}
	
	private void getListOfAllUnregitredPlayersThread()
	{
		boolean success = sendTaggedCommand("who U\n");
		if(!success)
			connectionError();
	}
	@Override
	public void getListOfAllAvailableRegistredPlayers()
	{
		new Thread(){
			public void run()
			{
				getListOfAllAvailableRegistredPlayersThread();
			}
		}.start();
	}
	private void getListOfAllAvailableRegistredPlayersThread()
	{
		boolean success = sendTaggedCommand("who aR\n");
		if(!success)
			connectionError();
	}

	@Override
	public void tell(final String who, final String message) {
		new Thread(){
			public void run()
			{
				tellThread(who, message);
			}
		}.start();
		
	}

	/**
	 * The message is sent as given after the recipient's name; nothing here checks its length or
	 * content.
	 */
	private void tellThread(String who, String message)
	{
		boolean success = sendTaggedCommand("tell " + who + " " + message
				+ "\n");
		if (!success)
			connectionError();
		
	}

	@Override
	public void sendRematch() {
		new Thread(){
			public void run()
			{
				sendRematchThread();
			}
		}.start();
	}
	
	//Threads
	private void sendAbortThread()
	{
		boolean success = sendTaggedCommand("abort\n");
		if(!success)
			connectionError();
	}
	private void sendResignThread()
	{
		boolean success = sendTaggedCommand("resign\n");
		if(!success)
			connectionError();
		
	}

	/**
	 * The move text is sent as it is, tagged like any other command.
	 */
	private void ficsMoveThread(String move)
	{
		boolean success = sendTaggedCommand(move+"\n");
		if(!success)
			connectionError();
	}

	private void sendFlagThread()
	{
		boolean success = sendTaggedCommand("flag\n");
		if(!success)
			connectionError();
	}

	private void sendDrawThread()
	{
		boolean success = sendTaggedCommand("draw\n");
		if(!success)
			connectionError();
	}

	private void getGameThread()
	{
		// Sends the getgame command with the f option.
		boolean success = sendTaggedCommand("getgame f\n");
		if(!success)
			connectionError();
	}

	private void unseekThread()
	{
		boolean success = sendTaggedCommand("unseek\n");
		if(!success)
			connectionError();
		
	}
	private void sendMatchThread(String matchString)
	{
		Logger.log("sending: match "+matchString+"\n");
		
		boolean success = sendTaggedCommand("match "+matchString+"\n");
		if(!success)
			connectionError();
	}
	private void sendDeclineThread()
	{
		boolean success = sendTaggedCommand("decline\n");
		if(!success)
			connectionError();
		
	}
	private void getHistoryThread(String playerName)
	{
		boolean success = sendTaggedCommand("history "+playerName+"\n");
		Logger.log("Sending history command for "+playerName);
		if(!success)
		{
			Logger.log("Error sending history command");
			connectionError();
		}
	}
	
	private void getFingerDataThread(String playerName)
	{
		boolean success = sendTaggedCommand("finger "+playerName+"\n");
		Logger.log("Sending finger command");
		if(!success)
		{
			Logger.log("Error sending finger command");
			connectionError();
		}
	}
	
	private void getRatingHistoryDataThread(String username, String game_type)
	{
		// The reply comes back as text containing "GameBot", which handleCommand turns into
		// RATING_HISTORY or NO_RATING_HISTORY_FOR_TYPE.
		boolean success = sendTaggedCommand("tell gamebot history "+username+" -v "+game_type+"\n");
		Logger.log("Sending tell gamebot history command");
		if(!success)
		{
			Logger.log("Error sending gamebot history command");
			connectionError();
		}
	}
	
	private void sendAcceptThread()
	{
		boolean success = sendTaggedCommand("accept\n");
		if(!success)
			connectionError();
	}
	
	private void sendWithdrawThread()
	{
		boolean success = sendTaggedCommand("withdraw\n");
		if(!success)
			connectionError();
	}
	
	private void sendSeekThread(String seekString)
	{
		Logger.log("sending: seek "+seekString+"\n");
		
		// Appends the formula keyword after the caller's parameters; for example "5 0" goes out as
		// "1 seek 5 0 formula\n".
		boolean success = sendTaggedCommand("seek "+seekString+" formula\n");
		if(!success)
			connectionError();
	}
	
	private void sendUnseekThread()
	{
		boolean success = sendTaggedCommand("unseek\n");
		if(!success)
			connectionError();
	}

	private void sendRematchThread()
	{
		Logger.log("sending: rematch\n");
		
		// Sends "rematch" as a tagged command and reports a connection error if the write fails.
		boolean success = sendTaggedCommand("rematch\n");
		if(!success)
			connectionError();
	}

}
