/*
 * Runs one online game against a remote opponent: the user's taps become moves on a local Game,
 * each is sent as from-to text through the server connection, and the opponent's moves arrive as
 * Style12Data callbacks and are replayed on the same Game. Two Runnables posted on one Handler
 * drive the timing: mUpdateTimeTask redraws the clocks every 100 ms from the last server times,
 * and mRefreshTask asks the server for an update every few seconds and flags an opponent whose
 * clock reads 0:00. Game-end, draw, abort and match-offer callbacks open numbered dialogs whose
 * text is read from fields that must be set before showDialog is called. onResume attaches the
 * callback handler and starts both loops, onPause stops them, and a rematch resets the screen
 * through newGameWithUserRank and restart.
 */
package cc.chess.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNUtils;
import cc.chess.core.Piece;
import cc.chess.core.Square;
import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.FICSCommunicationImpl;
import cc.chess.fics.communication.FICSCommuntication;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.GameResult;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.fics.handler.FICSHandler;
import cc.chess.manager.ChatManager;
import cc.chess.opening.OpeningHandler;
import cc.chess.util.AdMobFullScreenAdHelper;
import cc.chess.util.ApplicationManager;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.MovesAdapter2;
import cc.chess.util.StringUtils;
import cc.chess.util.ToastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

/**
 * Acts as the view-click listener for the chat and actions buttons and for every board square. It
 * also receives the server callbacks; most of those callbacks have empty bodies here.
 */
public class OnlineGameActivity extends ChessGameActivity implements View.OnClickListener, FICSCommunicationCallback, DialogInterface.OnCancelListener{
	
	/**
	 * Wall-clock moment of the last server time update. updateTime subtracts it from the current
	 * time to get the running player's elapsed time, and setTime resets it on every update.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * When false, gameEnded still records the result but does not open the GAME_ENDED dialog.
	 */
	private boolean showDialogs = true;

	private static final int SEND_PGN = 34892;
	private FICSCommuntication ficsCommunication;
	private FICSHandler handler;
	private TextView blackTimeView;
	private TextView whiteTimeView;
	/**
	 * Last server clock values split into seconds (0 to 59) and whole minutes; setTime fills them
	 * and updateTime reads them.
	 */
	private int blackS;
	private int blackM;
	private int whiteS;
	private int whiteM;
	/**
	 * Local turn flag, toggled after each applied move. It selects which clock runs and is
	 * separate from the board's own isWhiteActive.
	 */
	private boolean isWhitesTurn;
	private boolean gameEnded = false;
	/**
	 * Latest Style12Data for this game. It starts as the intent extra and is replaced by each
	 * newGameMove; player names for chat, PGN and result text come from it.
	 */
	private Style12Data gameData;
	/**
	 * Seconds added per move. It is shown as "+increment" by animateExtraTime, and a value of zero
	 * or less shows nothing.
	 */
	private int increment;
	/**
	 * Starting clock in seconds. setStartTimes shows it as whole minutes, and mRefreshTask uses it
	 * to choose the polling rate.
	 */
	private int timeAtStart;
	private boolean userIsWhite;
	private Vibrator vibrator;
	private boolean vibrateWhenDone = false;
	private String opponentRating;
	private String username;
	private String userRank;
	private String gameEndedReason;
	private String opponentName;
	/**
	 * True when the user plays black. In that case white's name sits in the black_player_name
	 * view, and animateExtraTime uses this flag to pick which "+increment" label to animate.
	 */
	private boolean whiteIsUp = false;
	private ProgressDialog rematchProgress;
	/**
	 * Raw counter-proposal text saved by matchOfferDeclinedWithCounterProposal, to be parsed when
	 * the counter-proposal dialog is built or prepared.
	 */
	private String newProposal = null;
	/**
	 * Raw match offer text saved by matchOffer. While it is null, DIALOG_MATCH_OFFER is neither
	 * built nor updated.
	 */
	private String gameOfferParameters;
	/**
	 * Last opponent update that was accepted. A later update with the same next-move number is
	 * ignored as a duplicate, and accepting a new match sets this to null so that the first move
	 * of the new game is not matched against it.
	 */
	private Style12Data lastMove;

	private String gameEndedResult;
	private String gameEndedRankingAdjustment;
	/**
	 * Result code of the finished game. GAME_ENDED offers a rematch only for codes 0, 1 and 2.
	 */
	private int gameResult;
	private Style12Data timedataToSetForPlayer;
	/**
	 * Set when the user accepts a new match from the offer dialog. While it is set, gameEnded
	 * callbacks are dropped; newGameMove clears it once the new game reports next move number 2.
	 */
	private boolean startingNewGame = false;
	/**
	 * Read from the "confirm_every_move" preference in onResume. When set, movePiece holds a legal
	 * non-promotion move in the confirm fields until DIALOG_CONFIRM_MOVE is answered.
	 */
	private boolean confirmEveryMove = false;
	private static final int GAME_ENDED = 345;
	private static final int DIALOG_MATCH_OFFER = 484584;
	private static final int DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL = 4550;
	private static final int GAME_ACTION = 31203945;
	private static final int DIALOG_REALLY_EXIT_GAME = 2938513;
	private static final int DIALOG_REALLY_RESIGN = 439;
	private static final int DIALOG_CONNECTION_LOST = 621423;
	private static final int DIALOG_ABORT_REQUEST = 12934;
	private static final int DIALOG_DRAW_REQUEST = 93842;
	private static final int DIALOG_MATCH_OFFER_DECLINED = 1110;
	private static final int DIALOG_MATCH_OFFER_WITHDRAWN = 78785;
	private static final int DIALOG_CONFIRM_MOVE = 658513;
	/**
	 * The four confirm fields hold the doAfterMove arguments while DIALOG_CONFIRM_MOVE is open.
	 * The Yes button passes them on unchanged, and onPrepareDialog reads confirmMove for the text.
	 */
	private Piece confirmPieceOnTarget;
	private boolean confirmCheckImpossibilityToMate;
	private Move confirmMove;
	private int confirmOtherPersonsColor;
	/**
	 * Set after the user's first legal move. The exit dialog then resigns rather than aborts, and
	 * sendAbort shows its toast only when this is set.
	 */
	private boolean firstMoveMade = false;
	/**
	 * Marks an abort the user sent, so abortDeclined shows its toast only as a reply to the user's
	 * own request, and only once.
	 */
	private boolean abortPending = false;
	/**
	 * Set by the Ignore buttons of the abort and draw request dialogs; once set, later requests of
	 * that kind open no dialog.
	 */
	private boolean ignoreAborts = false;
	private boolean ignoreDraws = false;
	/**
	 * Becomes true when the first move of a game is applied. Until then the clocks stay at their
	 * start values, because neither setTime nor onResume posts mUpdateTimeTask.
	 */
	private boolean startCounting = false;
	private boolean autoflag = false;
	private boolean chatEnabled = false;
	/**
	 * Time of the user's last sent move. Within NOT_YOUR_TURN_TIME ms of it, tapping during the
	 * opponent's turn shows no "not your turn" message.
	 */
	private long lastHumanMove;

	private Button actions;

	private static final long NOT_YOUR_TURN_TIME = 1000;
	


	/**
	 * Created on the main thread with the activity, so both Runnables below run on the UI thread
	 * and may touch views directly.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Polling loop that repeats until the game ends. It asks the server to flag an opponent whose
	 * displayed clock has reached "0:00", then requests a refresh and schedules itself again.
	 */
	private Runnable mRefreshTask = new Runnable() {
		public void run() {
			if (!gameEnded) {
				TextView timetoCheck;
				if (userIsWhite) {
					timetoCheck = blackTimeView;
				} else {
					timetoCheck = whiteTimeView;
				}
				// The opponent's clock is read back from the screen text that updateTime writes,
				// so a flag goes out only once that text shows exactly "0:00".
				String opponent = timetoCheck.getText().toString();

				if (opponent.equals("0:00")) {
					ficsCommunication.sendFlag();
				}

				// Refresh every 3 seconds, or every 10 seconds for games of 5 minutes or less
				int refreshRate = 3000; 
				if (timeAtStart <= 300) {
					refreshRate = 10000;
				}
				Logger.log("refreshRate: " + refreshRate);

				ficsCommunication.refresh();

				// Removing any pending copy before posting again keeps a single polling chain,
				// even when onResume or restart has also posted this task.
				mHandler.removeCallbacks(mRefreshTask);
				mHandler.postAtTime(mRefreshTask, SystemClock.uptimeMillis() + refreshRate);
			}
		}
	};
	

	/**
	 * Clock redraw step; updateTime reposts it every 100 ms while the game runs.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			updateTime();
		}
	};


	/**
	 * Redraws both clocks. The side to move shows its stored time minus the time elapsed since the
	 * last server update, and the other side shows its stored time unchanged. For example, with
	 * white to move at 2:30 stored and 7 s elapsed, white shows 2:23 and black keeps its stored
	 * value.
	 */
	private void updateTime() {
		// Elapsed whole seconds since setTime, split into minutes and seconds before subtracting.
		// For example, 75 s becomes 1 minute and 15 seconds.
		int s = (int) ((System.currentTimeMillis() - startTime) / 1000);
		int m = s / 60;
		s = s % 60;
		setTimeForPlayer(s, m, isWhitesTurn ? whiteS : blackS, isWhitesTurn
				? whiteM : blackM,
				isWhitesTurn ? whiteTimeView : blackTimeView);
		
		
		// The side not to move has no running clock, so its stored server value is shown as it is,
		// padded to two second digits, and a negative value shows as "0:00".
		int secondsToShow = isWhitesTurn ? blackS : whiteS;
		int minutesToShow = isWhitesTurn ? blackM : whiteM;
		TextView timeToShow = isWhitesTurn ? blackTimeView : whiteTimeView;
		if (minutesToShow < 0 || secondsToShow < 0) {
			timeToShow.setText("0:00");
		}
		else if (secondsToShow < 10) {
			timeToShow.setText(minutesToShow + ":0" + secondsToShow);
		} else {
			timeToShow.setText(minutesToShow + ":" + secondsToShow);
		}

		// The loop continues only while the game runs and the clock has started. Stopping happens
		// when gameEnded is set or when the pending post is removed.
		if (!gameEnded) {
			if (startCounting) {
				mHandler.postAtTime(mUpdateTimeTask, SystemClock.uptimeMillis() + 100);
			}
		}
	}

	/**
	 * Formats the remaining time from the stored minutes and seconds minus the elapsed minutes and
	 * seconds. Anything below zero is shown as "0:00".
	 */
	private void setTimeForPlayer(int secondsElapsed, int minutesElapsed,
			int secondsLeft, int minutesLeft, TextView toView) {

		// Example: with 10 s left in the current minute and 15 s elapsed, newS is -5, so one
		// minute is borrowed and newS becomes 55, with one extra minute taken off m.
		int newS = secondsLeft - secondsElapsed;
		int minutesAdjust = 0;
		if (newS < 0) {
			// Borrow whole minutes until the seconds are non-negative.
			minutesAdjust = (Math.abs(newS) + 60) / 60;
			newS = newS + minutesAdjust * 60;
		}
		// If borrowing drives the minutes below zero, the time has run out and the view shows
		// "0:00" rather than a negative value.
		int m = minutesLeft - minutesElapsed - minutesAdjust;

		if (m < 0 || newS < 0) {
			toView.setText("0:00");
		} else if (newS < 10) {
			toView.setText(m + ":0" + newS);
		} else {
			toView.setText(m + ":" + newS);
		}
		

	}

	/**
	 * Builds the game screen from intent extras. The extras gameData, increment and timeAtStart
	 * must be present, because their values are parsed without a fallback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game);

		// Runs before any view or game setup below.
		initApplication();
		
		movesAdapter = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));
		showPossibleMoves = getDefaultSharedPrefs().getBoolean("show_possible_moves", true);
		// Set up initial time for each player.
		gameData = (Style12Data) getIntent().getSerializableExtra("gameData");
		// Loads the starting clocks from the initial Style12Data. startCounting is still false
		// here, so no clock updates are posted yet.
		setTime(gameData);

		gameTimeStart = System.currentTimeMillis();
		isWhitesTurn = true;
		userIsWhite = getIntent().getBooleanExtra("userIsWhite", true);
		// Integer.parseInt throws NumberFormatException when the "increment" or "timeAtStart"
		// extra is missing or not numeric, which stops onCreate.
		increment = Integer.parseInt(getIntent().getStringExtra("increment"));

		timeAtStart = Integer.parseInt(getIntent().getStringExtra("timeAtStart"));

		opponentRating = getIntent().getStringExtra("opponentRating");
		username = getIntent().getStringExtra("username");
		userRank = getIntent().getStringExtra("userRank");
		autoflag = getIntent().getBooleanExtra("autoflag", false);
		chatEnabled = getIntent().getBooleanExtra("chatEnabled", false);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The wake lock is only created here. onResume and restart acquire it, and onPause and
		// gameEnded release it.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cc.chess:DoNotDimScreen");

		// Uses userRank and opponentRating, so those extras must be read before this call; it also
		// sets opponentName and whiteIsUp.
		setPlayerNames(gameData.getWhiteName(), gameData.getBlackName());

		// Set any black or white labels or colors.

		if (userIsWhite) {
			// When the user plays black, the two clock views are swapped. The user's own clock
			// therefore always appears in the white_player_time view and the opponent's in the
			// black_player_time view; gameEnded repeats this mapping for time forfeits.
			blackTimeView = (TextView) findViewById(R.id.black_player_time);
			whiteTimeView = (TextView) findViewById(R.id.white_player_time);
		} else {
			whiteTimeView = (TextView) findViewById(R.id.black_player_time);
			blackTimeView = (TextView) findViewById(R.id.white_player_time);
		}

		setStartTimes();

		LinearLayout dataPanelContainer1 = (LinearLayout) findViewById(R.id.black_player_container);
		LinearLayout dataPanelContainer2 = (LinearLayout) findViewById(R.id.white_player_container);
		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.online_game_buttons_container);
		View commonPlayButtons = (View) findViewById(R.id.common_buttons_container);
		dataPanelContainer1.setVisibility(View.VISIBLE);
		dataPanelContainer2.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
		commonPlayButtons.setVisibility(View.GONE);

		Button b = (Button) findViewById(R.id.button_chat);
		b.setOnClickListener(this);

		actions = (Button) findViewById(R.id.button_actions);
		actions.setOnClickListener(this);
		
		if (chatEnabled) {
			b.setVisibility(View.VISIBLE);
			SharedPreferences prefs = getDefaultSharedPrefs();
			prefs.edit().putBoolean("enable_chat_online_play", true).commit();
		}
		
		// The Game must exist before setUpViews, which draws pieces from game.getBoard().
		game = new Game();
		setUpViews(-1, -1, -1, -1);

		// The first refresh is delayed 5 s. onResume also posts this task, but its removeCallbacks
		// step keeps a single chain running.
		mHandler.postAtTime(mRefreshTask, SystemClock.uptimeMillis() + 5000);

		// The full-screen ad is loaded only on a fresh start, not when the activity is recreated
		// from saved state.
		if (savedInstanceState == null) {
			loadAdMobAd();
		}
		adjustLayoutSizes();
		if (showAds) {
			AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}


	/**
	 * Handles the chat and actions buttons, the undo button, and every board square tap. For
	 * squares it runs a select, reselect, deselect or move decision based on pieceSelected and the
	 * piece on the tapped square.
	 */
	public void onClick(View v) {

		Logger.log("onClick(" + v + ")");

		// Any toast still showing from an earlier tap is cancelled, so that messages do not stack
		// up.
		ToastManager.getInstance().cancelPreviousToast();
		
		// The chat partner is the player whose name differs from the user's (case-insensitive),
		// taken from the latest gameData.
		if (v.getId() == R.id.button_chat) {
			Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
			if (gameData.getWhiteName().equalsIgnoreCase(username)) {
				chatIntent.putExtra("createOrShow", gameData.getBlackName());
			} else {
				chatIntent.putExtra("createOrShow", gameData.getWhiteName());
			}
			chatIntent.putExtra("username", username);
			startActivity(chatIntent);
			return;
		}

		if (v.getId() == R.id.button_actions) {
			if (!isFinishing()) {
				showDialog(GAME_ACTION);
			}
			return;
		}
		
		
		// Local undo: it steps the Game back, clears the opening match, redraws the board, and
		// re-highlights the move that is now current.
		if (v.getId() == R.id.button_undo) {
			
			game.goPrevious();
			if (openingHandler != null) {
				openingHandler.reset();
			}
			setUpPiecesOnBoard();
			movesAdapter.removeLatestMove();

			setCorrectBackground(lastView);

			removeFromTakenPiecesForUndoLatest();

			updateTakenPiecesInUI(this);

			// Undo reopens the board for taps, even after the game has ended.
			gameEnded = false;
			if (lastMoveFrom != null)
				setCorrectBackground(lastMoveFrom);
			if (lastMoveTo != null)
				setCorrectBackground(lastMoveTo);
			lastMoveTo = null;
			lastMoveFrom = null;
			Move move = game.getCurrentMove();
			deselectPossibleMoves();

			// Maps board coordinates to the row-major list index of imageViews. Seen from white,
			// e4 (file 4, rank 3) is (7-3)*8+4 = 36; seen from black it is 3*8+(7-4) = 27.
			if (move != null) {
				ImageView to, from;
				if (viewFromWhite) {
					to = imageViews.get(((7 - move.getTo().getRank()) * 8)
							+ move.getTo().getFile());
					from = imageViews.get(((7 - move.getFrom().getRank()) * 8)
							+ move.getFrom().getFile());
				} else {
					to = imageViews.get((move.getTo().getRank() * 8)
							+ (7 - move.getTo().getFile()));
					from = imageViews
							.get((move.getFrom().getRank() * 8)
									+ (7 - move.getFrom().getFile()));
				}

				setLastMoveBackground(to);
				setLastMoveBackground(from);
				lastMoveTo = to;
				lastMoveFrom = from;
			}

		} else if (v instanceof ImageView) {
			// After the game ends, square taps only show the end reason, at most once per
			// MESSAGE_TIME.
			if (gameEnded) {
				if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
					showShortMessage(getString(R.string.game_ended) + " - " + gameEndedReason);
				}

				return;
			}
			// Each square view carries its board coordinates in a SquareView tag, set by
			// setUpViews.
			SquareView sv = (SquareView) v.getTag();
			Logger.log("x=" + sv.x);
			Logger.log("y=" + sv.y);

			// No piece is selected and the tapped square holds a piece, so the tap can select a
			// piece or explain why it cannot.
			if (!pieceSelected
					&& game.getBoard().getPieceAt(sv.x, sv.y) != null) {
				// A piece can be selected only if it belongs to the user and the board shows the
				// user's colour to move.
				if ((game.getBoard().getPieceAt(sv.x, sv.y).isWhite()
						&& game.getBoard().isWhiteActive() && userIsWhite) 
						|| (!game.getBoard().getPieceAt(sv.x, sv.y).isWhite()
						&& !game
						.getBoard().isWhiteActive() && !userIsWhite)) {
					v.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics, getApplicationContext()));
					this.pieceSelectedX = sv.x;
					this.pieceSelectedY = sv.y;
					pieceSelected = true;

					lastView = (ImageView) v;
					showPossibleMoves();
				} else if ((game.getBoard().isWhiteActive() && userIsWhite)
						|| (!game.getBoard().isWhiteActive() && !userIsWhite)) {
					// User's turn, but an opponent's piece was tapped.
					if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
						if (userIsWhite) {
							showShortMessage(getString(R.string.play_with_white_pieces));
						} else {
							showShortMessage(getString(R.string.play_with_black_pieces));
						}
					}
				} else if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME && (System.currentTimeMillis() - lastHumanMove > NOT_YOUR_TURN_TIME)) {
					// Shown only after both the general message pause and NOT_YOUR_TURN_TIME since
					// the user's last move have passed, so a quick tap right after moving stays
					// silent.
					showShortMessage(getString(R.string.not_your_turn));
				}
			} else if (pieceSelected && sv.x == pieceSelectedX
					&& sv.y == pieceSelectedY
					&& game.getBoard().getPieceAt(sv.x, sv.y) != null) {
				// Tapping the selected square again clears the selection and its highlighted
				// targets.
				ImageView im = (ImageView) v;
				setCorrectBackground(im);
				pieceSelected = false;
				pieceSelectedX = -1;
				pieceSelectedY = -1;
				lastView = im;
				deselectPossibleMoves();
				setLastMove(false);
			} else if (pieceSelected
					&& game.getBoard().getPieceAt(sv.x, sv.y) != null
					&& ((game.getBoard().getPieceAt(sv.x, sv.y).isWhite()
							&& game.getBoard().isWhiteActive() || (!game
							.getBoard().getPieceAt(sv.x, sv.y).isWhite() && !game
							.getBoard().isWhiteActive())))) {
				// Tapping another piece of the side to move moves the selection to it and
				// recomputes the highlighted targets.
				v.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics, getApplicationContext()));
				setCorrectBackground(lastView);

				this.pieceSelectedX = sv.x;
				this.pieceSelectedY = sv.y;
				lastView = (ImageView) v;
				deselectPossibleMoves();
				setLastMove(false);
				showPossibleMoves();

			} else if (pieceSelected) {
				// Any other tap while a piece is selected is a move attempt from the selected
				// square to the tapped one.
				int fromX = pieceSelectedX;
				int fromY = pieceSelectedY;
				int toX = sv.x;
				int toY = sv.y;
				ImageView targetView = (ImageView) v;
				// movePiece returns whether the move is legal. For promotions and confirmed moves
				// the move itself is applied later from a dialog, but the highlights are updated
				// here already.
				boolean valid = movePiece(fromX, fromY, toX, toY, targetView);
				if (valid) {
					firstMoveMade = true;
					
					deselectPossibleMoves();
					if (lastMoveFrom != null)
						setCorrectBackground(lastMoveFrom);
					if (lastMoveTo != null)
						setCorrectBackground(lastMoveTo);

					// The previous highlight pair is kept, so the No button of the confirm dialog
					// can restore it.
					lastMoveFromPrevious = lastMoveFrom;
					lastMoveToPrevious = lastMoveTo;
					lastMoveFrom = lastView;
					lastMoveTo = targetView;

					setLastMoveBackground(lastView);
					setLastMoveBackground(targetView);
				} else {
					deselectPossibleMoves();
					setLastMove(false);
					// The target flashes the illegal-move colour, and ShowIllegalMoveTask resets
					// it later. If the executor rejects the task, the colour is only logged and
					// not reset.
					targetView.setBackgroundColor(GameUtil.illegalMove);
					try {
						new ShowIllegalMoveTask().execute(targetView);
					} catch (RejectedExecutionException e) {
						Logger.log("Could not color illegal move.");
					}

					setCorrectBackground(lastView);
				}
				pieceSelected = false;
			}
		}

	}

	/**
	 * True when the local turn flag says the user's colour is to move.
	 */
	private boolean isPlayersTurn() {
		return (userIsWhite && isWhitesTurn) || (!userIsWhite && !isWhitesTurn);
	}

	/**
	 * Checks a move from the selected square and then sends it, opens the promotion dialog, or
	 * opens the confirm dialog. Returns whether the move is legal; an illegal move only shows a
	 * throttled message.
	 */
	private boolean movePiece(int fromX, int fromY, int toX, int toY,
			ImageView targetView) {

		Piece pieceOnTarget = game.getBoard().getPieceAt(toX, toY);
		Boolean checkImpossibilityToMate = true;
		// availableTargets is filled here because checkIfMoveValid reads it.
		availableTargets = game.getBoard().getValidTargets(
				Square.valueOf(fromX, fromY));
		boolean valid = checkIfMoveValid(toX, toY);
		Move move = null;
		Square from = Square.valueOf(fromX, fromY);
		Square to = Square.valueOf(toX, toY);
		// Colour code of the side not moving, 0 when white moves and 1 when black moves. The same
		// code is passed on to the move follow-up task.
		int otherPersonsColor = game.getBoard().isWhiteActive() ? 0 : 1;

		if (valid) {

			Piece movingPiece = game.getBoard().getPieceAt(from);

			move = new Move(game.getBoard().getPieceAt(from), from, to, game
					.getBoard().getPieceAt(to));

			boolean promotion = false;

			// Ranks are 0-based, so a white pawn leaving rank index 6 (the seventh rank) or a
			// black pawn leaving rank index 1 always promotes.
			if ((movingPiece == Piece.WHITE_PAWN && move.getFrom().getRank() == 6)
					|| (movingPiece == Piece.BLACK_PAWN && move.getFrom()
							.getRank() == 1)) {
				promotion = true;
			}
			
			if (promotion) {

				// Have user choose promotion.
				secondLastView = this.lastView;
				// The from and to views and the move are saved in the promotion fields, because
				// the dialog's item handler completes the move later through doAfterMove.
				this.lastView = targetView;
				promotionParamCheckImpossibilityToMate = false;
				promotionParamPieceOnTarget = pieceOnTarget;
				promotionParamMove = move;
				promotionParamOtherPersonsColor = otherPersonsColor;
				if (!isFinishing()) {
					// Promotion dialog
					showDialog(DIALOG_PROMOTION_PIECE_ID);
				}

			} else {
				// Without confirmation the move is applied at once. With confirmation it waits in
				// the confirm fields for DIALOG_CONFIRM_MOVE.
				if (!confirmEveryMove) {
					doAfterMove(pieceOnTarget, checkImpossibilityToMate,
							move, otherPersonsColor);
				} else {
					confirmPieceOnTarget = pieceOnTarget;
					confirmCheckImpossibilityToMate = checkImpossibilityToMate;
					confirmMove = move;
					confirmOtherPersonsColor = otherPersonsColor;
					if (!isFinishing()) {
						showDialog(DIALOG_CONFIRM_MOVE);
					}
				}
			}
		} else {
			if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME) {
				showShortMessage(getString(R.string.invalid_move));
			}
		}
		return valid;
	}

	/**
	 * Applies the user's legal move locally, sends it to the server, plays feedback, and starts
	 * DoAfterMoveTask for the opening message and the captured-piece list. It is called from
	 * movePiece, the confirm dialog and the promotion dialog.
	 */
	private void doAfterMove(Piece pieceOnTarget,
			Boolean checkImpossibilityToMate, Move move, int otherPersonsColor) {
		// The running clock is stopped first; the next server update calls setTime to restart it
		// with fresh times.
		mHandler.removeCallbacks(mUpdateTimeTask);
		game.moveFromCurrent(move);
		
		// Move index 1 means this is the game's first half-move, so the clock loop starts here.
		// Later moves rely on setTime.
		if (game.getCurrentMoveIndex() == 1) {
			startCounting = true;
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}

		if (vibrateWhenDone) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}
		
		if (soundEnabled) {
			GameUtil.playMoveSound(getApplicationContext());
		}

		// The turn flag is toggled before animateExtraTime, which uses it to pick the player who
		// just moved.
		isWhitesTurn = !isWhitesTurn;
		
		updateLatestMoveSANNotation();

		// For an en passant capture, the captured pawn is not on the target square, so the piece
		// to record is replaced here before it goes to the task.
		pieceOnTarget = checkForEnPassant(pieceOnTarget);

		// The server text is from-to in FEN square names with an optional uppercase promotion, for
		// example "e2-e4" or "e7-e8=Q".
		String promotion = "";
		if (move.getPromotion() != null) {
			promotion = "=" + move.getPromotion().getFENLetter();
			promotion = promotion.toUpperCase();
		}
		ficsCommunication.ficsMove(move.getFrom().getFENString() + "-"
				+ move.getTo().getFENString() + promotion);
		
		// Time stamp for the not-your-turn throttle in onClick.
		lastHumanMove = System.currentTimeMillis();
		
		setUpPiecesOnBoard();
		
		animateExtraTime();

		// If the executor rejects the task, the opening toast and the taken-piece update are
		// skipped for this move and only logged.
		try {
			new DoAfterMoveTask().execute(Integer.valueOf(otherPersonsColor), getApplicationContext(), 
					pieceOnTarget, checkImpossibilityToMate);
		} catch (RejectedExecutionException e) {
			Logger.log("Could not show message.");
		}
	}

	/**
	 * Shows the start time as whole minutes in both clocks. For example, 180 s gives "3:00";
	 * leftover seconds are dropped, so 90 s gives "1:00".
	 */
	private void setStartTimes() {
		String time = (timeAtStart / 60) + ":00";
		blackTimeView.setText(time);
		whiteTimeView.setText(time);
	}

	/**
	 * The user's name and rating always go into the white_player_name view and the opponent's into
	 * the black_player_name view. It also records opponentName and whiteIsUp for later use.
	 */
	private void setPlayerNames(String whiteName, String blackName) {
		TextView blackTextView = (TextView) findViewById(R.id.black_player_name);
		TextView whiteTextView = (TextView) findViewById(R.id.white_player_name);
		// Ratings given as "++++" or "----" get no suffix; any other value is appended as " -
		// rating".
		boolean hideRating = userRank.equals("++++");
		String userRatingSuffix = "";
		if (hideRating || userRank.equals("----")) {
			userRatingSuffix = "";
		} else {
			userRatingSuffix = " - " + userRank; 
		}
		
		String opponentRatingSuffix = "";
		if (opponentRating.equals("++++") || opponentRating.equals("----")) {
			opponentRatingSuffix = "";
		} else {
			opponentRatingSuffix = " - " + opponentRating;
		}
		
		whiteTextView.setText(username + userRatingSuffix);
		
		if (userIsWhite) {
			opponentName = blackName;
			blackTextView.setText(blackName + opponentRatingSuffix);
			whiteIsUp = false;
		} else {
			opponentName = whiteName;
			blackTextView.setText(whiteName + opponentRatingSuffix);
			whiteIsUp = true;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialogs created by onCreateDialog are reused for later showDialog calls with the same
		// id, so the messages that depend on changing fields are rebuilt here before each display.
		if (id == DIALOG_CONFIRM_MOVE) {
			String message;
			Square from = confirmMove.getFrom();
			String fromToDisplay = GameUtil.getFileFromCoordinate(from.getFile()) + (from.getRank()+1);
			Square to = confirmMove.getTo();
			String toToDisplay = GameUtil.getFileFromCoordinate(to.getFile()) + (to.getRank()+1);
			message = fromToDisplay + " " + getString(R.string.to) 
					+ " " + toToDisplay + "?";
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER) {
			
			if (gameOfferParameters == null) return;

			String message = getString(R.string.challenge_message);
			message = constructChallengeMessage(message, gameOfferParameters);
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER_DECLINED) {
			String message = getString(R.string.user_declined_match_offer);
			message = String.format(message, opponentName);
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL) {
			String message = getString(R.string.user_declined_new_offer);
			
			message = String.format(message, opponentName);
			message = constructNewProposalMessage(message, newProposal);
			((AlertDialog) dialog).setMessage(message);
		}
	}
	
	/**
	 * Turns a counter-proposal into readable lines: the user's colour (if one is given), the game
	 * type, the minutes and the increment, appended to message. If any expected token is missing,
	 * the cleaned raw parameters are returned instead.
	 */
	private String constructNewProposalMessage(String message, String parameters) {
		Logger.log("newProposalMessage: " + message);
		Logger.log("parameters: " + parameters);
		// Collapses "( " into "(" so that a parenthesised token does not split into an empty
		// token; two passes also handle two spaces, "(  x" becoming "( x" and then "(x".
		if (parameters.contains("( ")) {
			parameters = parameters.replace("( ", "(");
			
			if (parameters.contains("( ")) {
				parameters = parameters.replace("( ", "(");
			}
		}
		// After splitting on single spaces, a colour token "[white]" or "[black]" at index 3 gives
		// offset 1 and one at index 4 gives offset 2; the fields that follow are read at shifted
		// positions.
		String[] newParameters = parameters.split(" ");
		int offset = 0;
		// Indexes 3 and 4 are read before the try block, so a message with fewer tokens throws out
		// of this method rather than falling back.
		if (newParameters[3].equals("[white]") || newParameters[3].equals("[black]")) {
			offset = 1;
		} else if (newParameters[4].equals("[white]") || newParameters[4].equals("[black]")) {
			offset = 2;
		}
		try {
		if (newParameters[2+offset].equals("[white]") || newParameters[2+offset].equals("[black]")) {
			String insert = newParameters[2+offset].equals("[white]") ? 
					getString(R.string.black) : getString(R.string.white);
			message = message + "\n\n" + getString(R.string.your_color) + ": " + insert;
		}
		// A lone "(" token at index 5 or 6 moves every later field one place right. For example,
		// with "[white]" at index 3 and no "(", the type comes from tokens 6 and 7, the minutes
		// from 8 and the increment from 9, and the colour line reads black.
		if (newParameters[5].equals("(") || newParameters[6].equals("(")) {
			offset++;
		}
		// The caught exception is printed, and parameters then still holds the cleaned raw text,
		// which the dialog shows as is.
		message = message + "\n" + getString(R.string.game_type) + ": " + newParameters[5+offset] + " " + newParameters[6+offset];
		message = message + "\n" + getString(R.string.time_min) + ": " + newParameters[7+offset];
		parameters = message + "\n" + getString(R.string.time_increment_sec) + ": " + newParameters[8+offset];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parameters;
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Builds the same per-id messages as the two-argument overload, so either entry point
		// leaves a reused dialog with current text.
		if (id == DIALOG_CONFIRM_MOVE) {
			String message;
			Square from = confirmMove.getFrom();
			String fromToDisplay = GameUtil.getFileFromCoordinate(from.getFile()) + (from.getRank()+1);
			Square to = confirmMove.getTo();
			String toToDisplay = GameUtil.getFileFromCoordinate(to.getFile()) + (to.getRank()+1);
			message = fromToDisplay + " " + getString(R.string.to) 
					+ " " + toToDisplay + "?";
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER) {
			
			if (gameOfferParameters == null) return;

			String message = getString(R.string.challenge_message);
			message = constructChallengeMessage(message, gameOfferParameters);
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER_DECLINED) {
			String message = getString(R.string.user_declined_match_offer);
			message = String.format(message, opponentName);
			((AlertDialog) dialog).setMessage(message);
		}
		else if (id == DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL) {
			String message = getString(R.string.user_declined_new_offer);
			message = String.format(message, opponentName);
			message = constructNewProposalMessage(message, newProposal);
			((AlertDialog) dialog).setMessage(message);
		}
	}


	/**
	 * Builds each dialog once per id. The texts that change between showings are also refreshed in
	 * onPrepareDialog, and GAME_ENDED is rebuilt after restart removes it. The match offer dialog
	 * returns null while gameOfferParameters is null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		String message;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		// Squares are shown as a file letter plus a 1-based rank, for example file 4 rank 3 as e4
		// (with the file letter coming from GameUtil), producing "e2 to e4?".
		case DIALOG_CONFIRM_MOVE:
			Square from = confirmMove.getFrom();
			String fromToDisplay = GameUtil.getFileFromCoordinate(from.getFile()) + (from.getRank()+1);
			Square to = confirmMove.getTo();
			String toToDisplay = GameUtil.getFileFromCoordinate(to.getFile()) + (to.getRank()+1);
			message = fromToDisplay + " " + getString(R.string.to) 
					+ " " + toToDisplay + "?";

			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.confirm_move))
					.setMessage(message)
					.setPositiveButton(getString(R.string.yes), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) 
						{
						// Yes sends the move that movePiece stored in the confirm fields.
						doAfterMove(confirmPieceOnTarget, confirmCheckImpossibilityToMate, 
								confirmMove, confirmOtherPersonsColor);
							dialog.cancel();
						}
					})
					.setNegativeButton(getString(R.string.no), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) 
						{
								
							// No restores the highlight pair that onClick saved before this move
							// was tried; the board itself is unchanged because the move was never
							// applied.
							setCorrectBackground(lastMoveFrom);
							setCorrectBackground(lastMoveTo);
							lastMoveFrom = lastMoveFromPrevious;
							lastMoveTo = lastMoveToPrevious;
							setLastMove(false);

							dialog.cancel();
						}
					})
					.create(); 
			break;
		case DIALOG_MATCH_OFFER:
			// Without a stored offer there is nothing to show, so no dialog is created.
			if (gameOfferParameters == null) {
				return null;
			}
			
			message = getString(R.string.challenge_message);
			message = constructChallengeMessage(message, gameOfferParameters);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.challenge_title))
			.setMessage(message)
			.setPositiveButton(getString(R.string.accept), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					// Accepting a new match marks a new game as starting and clears lastMove, so
					// the old game's end callbacks are dropped and the new game's first move is
					// not taken as a duplicate.
					startingNewGame = true;
					lastMove = null;
					ficsCommunication.sendAccept();
				}
			})
			.setNegativeButton(getString(R.string.decline), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					ficsCommunication.sendDecline();
				}
			})
			.create();
			// Kept so that matchOfferWithdrawn can dismiss this dialog if the offer is withdrawn
			// while it is open.
			matchOfferDialog = dialog;
			break;
		case DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL:
			message = getString(R.string.user_declined_new_offer);
			
			message = String.format(message, opponentName);
			
			message = constructNewProposalMessage(message, newProposal);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.offer_declined))
			.setMessage(message)
			.setPositiveButton(getString(R.string.accept), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					ficsCommunication.sendAccept();
				}
			})
			.setNegativeButton(getString(R.string.decline), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					ficsCommunication.sendDecline();
				}
			})
			.create();
			break;
		case DIALOG_MATCH_OFFER_DECLINED:
			message = getString(R.string.user_declined_match_offer);
			message = String.format(message, opponentName);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.offer_declined))
			.setMessage(message)
			.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			}).create();
			break;
		case DIALOG_MATCH_OFFER_WITHDRAWN:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.offer_withdrawn))
			.setMessage(getString(R.string.offer_withdrawn_message)).setPositiveButton(getString(R.string.ok), null).create();
			break;
		case DIALOG_ABORT_REQUEST:
			// The requester named in the text is the player of the other colour.
			String player = userIsWhite ? gameData.getBlackName() : gameData.getWhiteName();
			message = getString(R.string.abort_game_request);
			message = String.format(message, player);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.abort_request))
			.setMessage(message)
			.setPositiveButton(getString(R.string.ignore), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					// Ignore sends nothing and stops later abort requests from opening this
					// dialog.
					ignoreAborts = true;
					dialog.cancel();
				}
			}).setNegativeButton(getString(R.string.decline), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					ficsCommunication.sendDecline();
					dialog.cancel();
				}
			})
			.setNeutralButton(getString(R.string.abort_game), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					ficsCommunication.sendAbort();
					dialog.cancel();
				}
			})
			.create();
			break;
		case DIALOG_DRAW_REQUEST:
			String player2 = userIsWhite ? gameData.getBlackName() : gameData.getWhiteName();
			message = getString(R.string.draw_game_request);
			message = String.format(message, player2);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.draw_request))
			.setMessage(message)
			.setPositiveButton(getString(R.string.ignore), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					// Ignore sends nothing and stops later draw requests from opening this dialog.
					ignoreDraws  = true;
					dialog.cancel();
				}
			}).setNegativeButton(getString(R.string.decline), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					ficsCommunication.sendDecline();
					dialog.cancel();
				}
			})
			.setNeutralButton(getString(R.string.accept_draw), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					ficsCommunication.sendDraw();
					dialog.cancel();
				}
			})
			.create();
			break;
		case DIALOG_CONNECTION_LOST:
			message = getString(R.string.connection_lost_error);
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.connection_lost_title))
			.setMessage(message)
			.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			}).create();
			break;
		case DIALOG_REALLY_EXIT_GAME:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.really_exit_game))
			.setMessage(getString(R.string.really_exit_game_message))
			.setPositiveButton(getString(R.string.yes), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					
					// Leaving after the user has moved resigns; leaving before the first move
					// aborts instead. In both cases the activity then finishes.
					if (firstMoveMade) {
						ficsCommunication.sendResign();
						updatePlayedGames();
						
					} else {
						ficsCommunication.sendAbort();
					}
					finish();
				}
				
				// Adds one to both played-game counters in the default preferences, at most once
				// per game through gameFinishedOnce.
				private void updatePlayedGames() {
					
					if (!gameFinishedOnce) {
						gameFinishedOnce = true;
						SharedPreferences.Editor ed = getDefaultSharedPrefs().edit();
						ed.putInt("gamesPlayed", getDefaultSharedPrefs().getInt("gamesPlayed", 0) + 1);
						ed.putInt("onlineGamesPlayed", getDefaultSharedPrefs().getInt("onlineGamesPlayed", 0) + 1);
						ed.commit();
					}
				}
			})
			.setNegativeButton(getString(R.string.no), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			}).create();
			break;
		case DIALOG_REALLY_RESIGN:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.resign))
			.setMessage(getString(R.string.really_resign))
			.setPositiveButton(getString(R.string.yes), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					ficsCommunication.sendResign();
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.no), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			}).create();
			break;

		// Items 0 to 3 map to queen, rook, bishop and knight of the side to move, which is still
		// the user's colour because the pawn move has not been applied yet.
		case DIALOG_PROMOTION_PIECE_ID:
			// Promotion dialog
			final CharSequence[] items = { getString(R.string.queen),
					getString(R.string.rook), getString(R.string.bishop),
					getString(R.string.knight) };
			builder.setTitle(getString(R.string.promotion_piece));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					Piece promoPiece = null;
					if (game.getBoard().isWhiteActive()) {
						if (item == 0) {
							promoPiece = Piece.WHITE_QUEEN;
						} else if (item == 1) {
							promoPiece = Piece.WHITE_ROOK;
						} else if (item == 2) {
							promoPiece = Piece.WHITE_BISHOP;
						} else if (item == 3) {
							promoPiece = Piece.WHITE_KNIGHT;
						}
					} else {
						if (item == 0) {
							promoPiece = Piece.BLACK_QUEEN;
						} else if (item == 1) {
							promoPiece = Piece.BLACK_ROOK;
						} else if (item == 2) {
							promoPiece = Piece.BLACK_BISHOP;
						} else if (item == 3) {
							promoPiece = Piece.BLACK_KNIGHT;
						}
					}

					// The from square's image is cleared and both squares are highlighted before
					// doAfterMove redraws the board from the game.
					secondLastView.setImageDrawable(null);
					lastMoveFrom = secondLastView;
					lastMoveTo = lastView;
					setLastMoveBackground(secondLastView);
					promotionParamMove.setPromotion(promoPiece);
					doAfterMove(promotionParamPieceOnTarget, promotionParamCheckImpossibilityToMate, 
							promotionParamMove, promotionParamOtherPersonsColor);
				}
			});
			AlertDialog alert = builder.create();
			// Not cancelable, so the pending promotion can only end by choosing a piece.
			alert.setCancelable(false);
			dialog = alert;
			break;
			
		// Items 0 to 3 are abort, draw, flag and resign; only resign asks for confirmation first.
		case GAME_ACTION:
			final CharSequence[] items2 = { getString(R.string.abort),
					getString(R.string.draw), getString(R.string.flag),
					getString(R.string.resign) };
			builder.setTitle(getString(R.string.actions));
			builder.setItems(items2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// When a GAME_ACTION item is clicked
					
					if (item == 0) {
						sendAbort();
					} else if (item == 1) {
						sendDraw();
					} else if (item == 2) {
						// Flag
						sendFlag();
					} else if (item == 3) {
						// Resign
						if (!isFinishing()) {
							showDialog(DIALOG_REALLY_RESIGN);
						}
					}
				}
			});
			AlertDialog alert2 = builder.create();
			alert2.setCancelable(true);
			dialog = alert2;
			
			break;
		// Combines the reason, a blank line, the result and the rating change, skipping any that
		// are null. gameEnded sets these fields before it shows this dialog.
		case GAME_ENDED:	
			String message1 = gameEndedReason == null ? "" : gameEndedReason;
			if (gameEndedResult != null && gameEndedReason != null) {
				message1 = message1 + "\n\n" + gameEndedResult;
			}
			else if (gameEndedResult != null && gameEndedReason == null) {
				message1 = message1 + gameEndedResult;
			}
			
			if (gameEndedRankingAdjustment != null) {
				String rankingAdjstmentPretext = "\n\n" 
						+ getString(R.string.ranking_adjustment) + ": ";
				message1 = message1 + rankingAdjstmentPretext + gameEndedRankingAdjustment;
			}
			 AlertDialog.Builder builder2 =  new AlertDialog.Builder(this)
			.setTitle(getString(R.string.game_ended))
			.setCancelable(true)
			.setMessage(message1)
			.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					// Check if we need to show ad.
					showAd();
				}
			});
			// Rematch is offered for white wins, black wins and draws.
			if (gameResult == 1 || gameResult == 0 || gameResult == 2) {
			 builder2.setNegativeButton(getString(R.string.rematch), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					rematch();
				}
			}); }

			
			// This dialog is cached under GAME_ENDED; restart removes it so that the next game's
			// end text is built anew.
			dialog = builder2.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	

	/**
	 * Shows the full-screen ad only when ads are enabled and the game ended by mate, insufficient
	 * material, repetition, agreed draw, or a time forfeit.
	 */
	private void showAd() {
		if (!showAds) {
			return;
		}
		// The time-forfeit text contains the loser's name, so it is matched by containment against
		// the template with its "%s" removed and trimmed.
		if (gameEndedReason != null && (gameEndedReason.equals(getString(R.string.mate)) 
				|| gameEndedReason.equals(getString(R.string.insufficient_to_mate)) ||
				gameEndedReason.equals(getString(R.string.repetition)) || 
				gameEndedReason.equals(getString(R.string.draw_agreement)) || gameEndedReason.contains(getString(R.string.time_forfeits).replace("%s", "").trim()))) {
			AdMobFullScreenAdHelper.showAd();
		}
	}

	/**
	 * Sends a rematch request behind a progress dialog. The match offer callbacks dismiss that
	 * dialog, and cancelling it withdraws the request and removes any seek.
	 */
	private void rematch() {
		rematchProgress = ProgressDialog.show(this, "", getString(R.string.create_game_message_seek), true, true);
		// While the progress dialog exists, cancelling it sends a withdraw and an unseek.
		rematchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (rematchProgress != null) {
					ficsCommunication.sendWithdraw();
					ficsCommunication.sendUnseek();
				}
			}
		});
		ficsCommunication.sendRematch();
	}

	/**
	 * Turns an incoming match offer into the challenge text: the challenger's name, the user's
	 * colour if one is given, the game type, the minutes and the increment. On any parse error it
	 * returns the cleaned raw offer instead.
	 */
	private String constructChallengeMessage(String message, String parameters) {
		
	
		// Same "( " collapsing as in constructNewProposalMessage, keeping token positions stable
		// for the split.
		if (parameters.contains("( ")) {

			parameters = parameters.replace("( ", "(");
			if (parameters.contains("( ")) {
				parameters = parameters.replace("( ", "(");
			}
		}

		String[] newParameters = parameters.split(" ");
		try {
			int offset = 0;
			// Only a colour token at index 3 shifts the later fields here; the counter-proposal
			// parser also accepts one at index 4.
			if (newParameters[3].equals("[white]") || newParameters[3].equals("[black]")) {
				offset = 1;
			} 
			// If the first name token is the user, the challenger's name is read from the shifted
			// position 3+offset; otherwise the first name token is the challenger.
			if (newParameters[1].equals(username)) {
				message = message + " " + newParameters[3+offset];
			} else { 
				message = message + " " + newParameters[1];
			}
			// The colour token names the challenger's side, so the user is told the opposite
			// colour.
			if (newParameters[3].equals("[white]") || newParameters[3].equals("[black]")) {
				String insert = newParameters[3].equals("[white]") ? 
						getString(R.string.black) : getString(R.string.white);
				message = message + "\n" + getString(R.string.your_color) + ": " + insert;
			}
			message = message + "\n" + getString(R.string.game_type) + ": " + newParameters[5+offset] + " " + newParameters[6+offset];
			message = message + "\n" + getString(R.string.time_min) + ": " + newParameters[7+offset];
			parameters = message + "\n" + getString(R.string.time_increment_sec) + ": " + newParameters[8+offset];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return parameters;
	}
	
	public void onCancel(DialogInterface dialog) {	}

	/**
	 * Sends a flag claim even when the opponent's clock does not show 0:00; in that case it first
	 * shows a toast that the opponent is not out of time.
	 */
	private void sendFlag() {
		TextView timetoCheck;
		if (userIsWhite) {
			timetoCheck = blackTimeView;
		} else {
			timetoCheck = whiteTimeView;
		}
		if (timetoCheck.getText().toString().equals("0:00")) {
			ficsCommunication.sendFlag();
		} else {
			Toast.makeText(this, getString(R.string.opponent_not_out_of_time), Toast.LENGTH_SHORT).show();
			ficsCommunication.sendFlag();
		}
	}

	/**
	 * Sends a draw offer and confirms it with a toast. The reply arrives through drawDeclined or
	 * gameEnded.
	 */
	private void sendDraw() {
		Toast.makeText(this, getString(R.string.draw_sent), Toast.LENGTH_SHORT).show();
		ficsCommunication.sendDraw();
	}

	/**
	 * Sends an abort request and marks it pending so that a decline can be reported. The toast is
	 * shown only once the user has moved.
	 */
	private void sendAbort() {
		if (firstMoveMade) {
			Toast.makeText(this, getString(R.string.abort_sent), Toast.LENGTH_SHORT).show();
		}
		abortPending = true;
		ficsCommunication.sendAbort();
	}

	


	/**
	 * Lays out the 8x8 grid to the window width, tags each square view with its board coordinates
	 * for the user's side, and rebuilds imageViews in row-major order. The given coordinates (or
	 * -1 for none) re-highlight the last move, and then the pieces are drawn.
	 */
	protected void setUpViews(int lastMoveFromX, int lastMoveFromY, int lastMoveToX,
			int lastMoveToY) {

		View v = findViewById(R.id.table_chess);
		Resources res = getApplicationContext().getResources();
		float scale = res.getDisplayMetrics().density;

		int width = ApplicationManager.getInstance().getWindowWidth();
		
		viewFromWhite = userIsWhite;

		// The square size is the width divided by 8. For example, a width of 1085 gives 135 px
		// squares, a 1080 px board and a left margin of (1085-1080)>>1 = 2 px.
		int imageWidth = width >> 3;
		
		int tableWidth = imageWidth * 8;
		
		int marginToUse = (width - tableWidth) >> 1;
		
		// The size limit is the square size in density-independent units. For example, 135 px at
		// density 3.0 gives 45.
		int maxPixelSize = (int) (imageWidth/scale);

		imageViews = new Vector<ImageView>();

		this.table = (TableLayout) v;
		// Table rows run from the top of the screen, so from white's side row i is rank 7-i; from
		// black's side columns are mirrored to file 7-j and row i is rank i.
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof ImageView) {
					ImageView image = (ImageView) row.getChildAt(j);
					SquareView sv = new SquareView();
					if (viewFromWhite) {
						sv.y = 7 - i;
						sv.x = j;
					} else {
						sv.x = 7 - j;
						sv.y = i;
					}
					image.setTag(sv);
					TableRow.LayoutParams params = new TableRow.LayoutParams(imageWidth, imageWidth);
					if (j== 0) {
						params.setMargins(marginToUse, 0, 0, 0);
					}
					image.setLayoutParams(params);
					image.setMaxHeight(maxPixelSize);
					image.setMaxWidth(maxPixelSize);
					image.setOnClickListener(this);
					setCorrectBackground(image);

					// A square whose coordinates match the stored last move gets the highlight
					// again and becomes lastMoveFrom or lastMoveTo.
					if (sv.x == lastMoveFromX && sv.y == lastMoveFromY) {
						setLastMoveBackground(image);
						lastMoveFrom = image;
					} else if (sv.x == lastMoveToX && sv.y == lastMoveToY) {
						setLastMoveBackground(image);
						lastMoveTo = image;
					}
					imageViews.add(image);
				}
			}
		}
		setUpPiecesOnBoard();
	}

	/**
	 * Back during a running game with a live connection asks whether to leave, and that dialog
	 * resigns or aborts. Otherwise the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ficsCommunication != null && !gameEnded) {
				if (!isFinishing()) {
					showDialog(DIALOG_REALLY_EXIT_GAME);
				}
				return true;
			}
			else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_one_player_menu_item:
			Intent settingsActivity = new Intent(getApplicationContext(),
					OptionsActivity.class);
			settingsActivity.putExtra("calledFrom", "onlinePlay");
			settingsActivity.putExtra("username", username);
			startActivity(settingsActivity);

			break;
		// Exports the current game as PGN with the names from the latest gameData.
		case SEND_PGN:
			String pgn = PGNUtils.toPGN(game, gameData.getWhiteName(), gameData.getBlackName(), true);
			GameUtil.sendGameAsPGN(pgn, this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The PGN item is added in code with id SEND_PGN next to the inflated menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.one_player_menu, menu);
		MenuItem m = menu.add(0, SEND_PGN, 0, getString(R.string.send_pgn));
		m.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	
	/**
	 * Reloads the display and sound preferences, takes the wake lock, reattaches the server
	 * callback handler, restarts the loops, and rebuilds the board if the piece set, board
	 * graphics or viewing side changed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false)) {
			GameUtil.hideStatusBar(this);
		} else {
			GameUtil.showStatusBar(this);
		}

		soundEnabled = getDefaultSharedPrefs().getBoolean("sound", false);

		// Always set, so the screen is kept on whenever a game is running and the lock is free.
		prevent_lock_screen = true;
		
		if (prevent_lock_screen && !wl.isHeld()
				&& !gameEnded) {
			try {
				wl.acquire();
			} catch (Exception e) {
				Log.e("ERROR", "Could not accuire wake lock");
			}
			wakeLockAccuired = true;
		} 
		
		// Collects whether any look-related preference changed; only then is the board rebuilt
		// below.
		boolean somethingChanged = false;
		
		PieceSet newPieceSet = getPieceSet(getDefaultSharedPrefs().getInt("pieces", 1));
		BoardGraphics newBoardGraphics = getBoard(getDefaultSharedPrefs().getInt("board", 1));
		if (newPieceSet != selectedPieceSet) {
			selectedPieceSet = newPieceSet;
			somethingChanged = true;
		}
		if (newBoardGraphics != selectedBoardGraphics) {
			selectedBoardGraphics = newBoardGraphics;
			somethingChanged = true;
		}
		
		vibrateWhenDone = getDefaultSharedPrefs().getBoolean("vibrate", false);
		showPossibleMoves = getDefaultSharedPrefs().getBoolean("show_possible_moves", true);
		confirmEveryMove = getDefaultSharedPrefs().getBoolean("confirm_every_move", false);
		
		// This preference decides the chat button's visibility on every resume.
		chatEnabled = getDefaultSharedPrefs().getBoolean("chatEnabled", true);
		if (!chatEnabled) {
			Button b = (Button) findViewById(R.id.button_chat);
			b.setVisibility(View.GONE);
		} else {
			Button b = (Button) findViewById(R.id.button_chat);
			b.setVisibility(View.VISIBLE);
		}

		// Only a running game rebinds the shared connection to this activity's handler and
		// restarts polling; after the end, no callbacks are attached again.
		if (!gameEnded) {
			if (handler == null) {
				handler = new FICSHandler(this);
			}
			// The connection is obtained for this handler, and both loops are started only if it
			// is available.
			ficsCommunication = FICSCommunicationImpl.getInstance(handler);
			if (ficsCommunication != null) {
				ficsCommunication.refresh();
				Log.i("INFO", "onResume. Changed handler and started clock and sent refresh.");
				// The clock restarts only when a game is running; polling restarts in any case,
				// since onPause stopped it.
				if (startCounting) {
					mHandler.postDelayed(mUpdateTimeTask, 100);					
				}
				mHandler.postAtTime(mRefreshTask, SystemClock.uptimeMillis() + 5000);
			}
		}

		boolean viewFromWhite = getDefaultSharedPrefs().getBoolean("view_from_white", true);
		if (viewFromWhite != this.viewFromWhite) {
			this.viewFromWhite = viewFromWhite;
			somethingChanged = true;
		}

		// The last move's coordinates are read from the old square tags before setUpViews resets
		// every background; -1 means no highlight.
		int lastMoveFromX = -1;
		int lastMoveFromY = -1;
		int lastMoveToX = -1;
		int lastMoveToY = -1;

		if (lastMoveFrom != null && lastMoveTo != null) {
			setCorrectBackground(lastMoveFrom);
			setCorrectBackground(lastMoveTo);
			lastMoveFromX = ((SquareView) lastMoveFrom.getTag()).x;
			lastMoveToX = ((SquareView) lastMoveTo.getTag()).x;
			lastMoveFromY = ((SquareView) lastMoveFrom.getTag()).y;
			lastMoveToY = ((SquareView) lastMoveTo.getTag()).y;
		}

		if (somethingChanged) {
			setUpViews(lastMoveFromX, lastMoveFromY,
					lastMoveToX, lastMoveToY);
		}

		setLastMove(false);

		// Any selection made before the pause is dropped.
		pieceSelected = false;

	}

	/**
	 * Stops both loops and releases the wake lock, which onResume takes back. This keeps timers
	 * and polling from running in the background.
	 */
	@Override
	protected void onPause() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mRefreshTask);
		
		if (wl.isHeld()) {
			wl.release();
			wakeLockAccuired = false;
		}

		super.onPause();
	}

	/**
	 * Called when the connection fails. It stops both loops and reports the loss in a dialog; the
	 * game is not marked as ended.
	 */
	public void communicationError() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mRefreshTask);
		
		if (!isFinishing()) {
			showDialog(DIALOG_CONNECTION_LOST);
		}
	}

	/**
	 * Finds the square view for the from or to side of a verbose move. Castling has no squares in
	 * its text, so the king's squares are derived from the colour to move next; any other text
	 * gives null.
	 */
	private ImageView getLastMove(String moveVerbose, boolean from, String playerCode) {
		// Text after "/" is read as from-to. For example, "P/e2-e4" gives "e2" for the from side,
		// whose file letter is mapped to x through GameUtil and whose rank digit 2 gives y = 1.
		if (moveVerbose != null && moveVerbose.contains("/")) {
			String move = moveVerbose.split("/")[1];
			String part;
			if (from) {
				part = StringUtils.substringBefore(move, "-");
			} else {
				part = StringUtils.substringAfter(move, "-");
			}
			int x = GameUtil.getXCoordinate("" + part.charAt(0));
			int y = Integer.parseInt("" + part.charAt(1)) - 1;

			return findView(x, y);

		} else if (moveVerbose != null && moveVerbose.equals("o-o")) {
			// The king moves from the e-file (x 4) to the g-file (x 6), or to the c-file (x 2) for
			// "o-o-o".
			int x = 4;
			int y = 0;
			if (!from) {
				x = 6;
			}
			// Callers pass the player to move next. When that is "W", black has just castled, so
			// the row is rank index 7; otherwise it is 0.
			if (playerCode.equals("W")) {
				y = 7;
			}
			return findView(x, y);
		} else if (moveVerbose != null && moveVerbose.equals("o-o-o")) {
			int x = 4;
			int y = 0;
			if (!from) {
				x = 2;
			}
			if (playerCode.equals("W")) {
				y = 7;
			}
			return findView(x, y);
		} else {
			return null;
		}
	}

	/**
	 * Linear search of the 64 square views by their coordinate tags; null if none matches.
	 */
	private ImageView findView(int x, int y) {
		for (ImageView imageView : imageViews) {
			SquareView sv = (SquareView) imageView.getTag();
			if (sv.x == x && sv.y == y) {
				return imageView;
			}
		}
		return null;
	}

	/**
	 * Stores the server clocks and restarts local counting from now. It runs on every server
	 * update, including updates that newGameMove later ignores.
	 */
	private synchronized void setTime(Style12Data data) {
		// Server times are in seconds. For example, 185 s gives 3 minutes and 5 seconds.
		blackS = data.getBlackTime() % 60;
		blackM = data.getBlackTime() / 60;
		whiteS = data.getWhiteTime() % 60;
		whiteM = data.getWhiteTime() / 60;
		// Elapsed time in updateTime is counted from this update, so the running clock always
		// starts from the server's last value.
		startTime = System.currentTimeMillis();
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		if (startCounting) {
			mHandler.postAtTime(mUpdateTimeTask, SystemClock.uptimeMillis() + 100);
		}
	}

	/**
	 * Redraws every square's piece image from the Game, using the same row and column mapping as
	 * setUpViews.
	 */
	protected void setUpPiecesOnBoard() {
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof ImageView) {
					ImageView image = (ImageView) row.getChildAt(j);
					Piece p;
					if (viewFromWhite) {
						p = game.getBoard().getPieceAt(j, 7 - i);
					} else {
						p = game.getBoard().getPieceAt(7 - j, i);
					}
					if (p != null) {
						image.setImageDrawable(GameUtil.getDrawable(p, this, selectedPieceSet));
					} else {
						image.setImageDrawable(null);
					}
				}
			}
		}
	}

	/**
	 * Marks the game as ended, freezes the board and the actions button, builds the reason and
	 * result text for the GAME_ENDED dialog, and stops both loops. End callbacks that arrive while
	 * a newly accepted match is starting are ignored.
	 */
	@Override
	public void gameEnded(GameEnded gameEnded) {
		Logger.log("GameEnded! " + gameEnded.toString());
		
		if (startingNewGame) return;
		
		deselectPossibleMoves();

		setLastMove(false);
		setCorrectBackground(lastView);

		// Setting this first stops the Runnables from posting themselves again and makes square
		// taps only show the reason.
		this.gameEnded = true;
		
		// Release the wake lock after a short delay.
		new Thread() {
			// The lock is released after 5 s on a separate thread, so the screen stays on briefly
			// while the result is shown.
			public void run() {
				try { Thread.sleep(5000); } catch (InterruptedException e) {}
				if (wl.isHeld()) {
					wl.release();
					wakeLockAccuired = false;
				}
			}
		}.start();
		
		actions.setEnabled(false);

		setUpPiecesOnBoard();
		setLastMove(false);
		
		updateLatestMoveSANNotation();

		// Result 0: white wins, 1: black wins, 2: draw.
		String resultString = null;
		// The result code selects "x wins" with the winner's name from gameData, or the draw text.
		int result = gameEnded.getResult();
		if (result == GameResult.WHITE_WINS) {
			resultString = String.format(getString(R.string.x_wins), gameData.getWhiteName());
		} else if (result == GameResult.BLACK_WINS) {
			resultString = String.format(getString(R.string.x_wins), gameData.getBlackName());
		} else if (result == GameResult.DRAW) {
			resultString = getString(R.string.draw);
		}

		String message = null;
		switch (gameEnded.getReason()) {
		case CHECKMATED:

			message = getString(R.string.mate);
			// Applause plays only when the user is the winner and sound is on.
			if ((result == GameResult.WHITE_WINS  && userIsWhite) 
					|| (result == GameResult.BLACK_WINS && !userIsWhite)) {
				if (soundEnabled) {
					GameUtil.playApplauseSound(getApplicationContext());
				}
			}
			
			break;

		case STALEMATE:
			message = getString(R.string.stale_mate);
			break;
		case RESIGNS:
			
			if (gameEnded.getResult() == GameResult.BLACK_WINS) {
				message = String.format(getString(R.string.player_resigned), gameData.getWhiteName());
			} else if (gameEnded.getResult() == GameResult.WHITE_WINS){
				message = String.format(getString(R.string.player_resigned), gameData.getBlackName());
			}
			
			break;
		case TIME_FORFEITS:
			
			// The same view swap as in onCreate, so the loser's clock view is set to "0:00".
			TextView blackTextView;
			TextView whiteTextView;
			if (userIsWhite) {
				blackTextView = (TextView) findViewById(R.id.black_player_time);
				whiteTextView = (TextView) findViewById(R.id.white_player_time);
			} else {
				whiteTextView = (TextView) findViewById(R.id.black_player_time);
				blackTextView = (TextView) findViewById(R.id.white_player_time);
			}
			
			if (gameEnded.getResult() == GameResult.BLACK_WINS) {
				message = String.format(getString(R.string.time_forfeits), gameData.getWhiteName());
				whiteTextView.setText("0:00");
			} else if (gameEnded.getResult() == GameResult.WHITE_WINS){
				message = String.format(getString(R.string.time_forfeits), gameData.getBlackName());
				blackTextView.setText("0:00");
			}
			
			break;
		case ABORTED:
			message = getString(R.string.game_aborted);
			break;
		case ADJOURNED:
			message = getString(R.string.game_adjourned);
			break;
		case DISCONNECTED:
			message = getString(R.string.player_disconnected);
			break;

		// For agreed and unknown draws the reason already says draw, so no separate result line is
		// added.
		case DRAW_AGREEMENT:
			message = getString(R.string.draw_agreement);
			resultString = null;
			break;
		case DRAW_WITH_UNKNOWN_REASON:
			message = getString(R.string.draw_unknown);
			resultString = null;
			break;
		case FIFTY_MOVE_RULE:
			message = getString(R.string.fifty_move_rule);
			break;

		case INSUFFICIENT_MATERIAL_TO_MATE:
			message = getString(R.string.insufficient_to_mate);
			break;

		case REPETITION:
			message = getString(R.string.repetition);
			break;

		case BOTH_PLAYERS_OUT_OF_TIME:
			message = getString(R.string.both_players_out_of_time);
			break;
		default:
			break;
		}

		// The inherited handler is called first with the reason text.
		gameEnded(message, true);
		
		// These fields feed the GAME_ENDED dialog and showAd, so they must be set before
		// showDialog below.
		gameEndedReason = message;
		gameEndedResult = resultString;
		gameEndedRankingAdjustment = gameEnded.getRankingAdjustment();
		gameResult = gameEnded.getResult();
		if (showDialogs && !isFinishing()) {
			showDialog(GAME_ENDED);
		}
		
		// The loops stop only after the end state is recorded.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mRefreshTask);

	}

	/**
	 * Applies an opponent move reported by the server. The clocks are updated first, then
	 * duplicates, echoes of the user's own moves, and updates without a move are dropped. The move
	 * is found from its verbose squares and replayed on the local Game.
	 */
	synchronized public void newGameMove(final Style12Data moveData) {
		
		Logger.log("newGameMove!");

		// gameData is replaced even for updates that are ignored below, so names and chat targets
		// always follow the latest server state.
		this.gameData = moveData;
		
		// Reset startingNewGame once the new game's first move has arrived.
		if (startingNewGame) {
			if (moveData.getNextMoveNumber() == 2) {
				Logger.log("Resetting startingNewGame variable");
				startingNewGame = false;
			}
		}
		
		// The clocks come from every update, including the user's own moves echoed back.
		setTime(moveData);

		// Two updates with the same next-move number describe the same position, so the second is
		// skipped.
		if (lastMove != null
				&& moveData.getNextMoveNumber() == lastMove.getNextMoveNumber()) {
			Logger.log("moveData.getNextMoveNumber() == lastMove.getNextMoveNumber(). Ignore!");
			return;
		}
		
		// The player to move next. If that is the opponent, the update is the echo of the user's
		// own move, which was already applied locally.
		String playerCode = moveData.getCurrentPlayer();
		
		if ((playerCode.equals("B") && userIsWhite) || (playerCode.equals("W") && !userIsWhite)) {
			Logger.log("WE got a update of player move. Ignore!");
			return;
		}

		// Remembered before the checks below, so a repeated "none" update is also caught by the
		// next-move-number test.
		this.lastMove = moveData;
		String move = moveData.getMoveSAN();
		moveData.getMoveVerbose();
		Logger.log("WE GOT A NEW MOVE!!!! SHOW IT!!");


		// Did we get an actual move update?
		if (move == null || (move.equalsIgnoreCase("none"))) {
			Logger.log("WE GOT update but no new move");
			return;
		} else {

			// The from and to squares come from the verbose move, with castling resolved by
			// getLastMove.
			ImageView lastMoveFromCurrent = getLastMove(moveData.getMoveVerbose(), true, playerCode);
			ImageView lastMoveToCurrent = getLastMove(moveData.getMoveVerbose(), false, playerCode);

			// Both squares match the current highlight, so the move was already shown.
			if (lastMoveFromCurrent == lastMoveFrom && lastMoveToCurrent == lastMoveTo) {
				Logger.log("WE GOT update but no new move2");
				return;
			}

			// Reset the backgrounds of the previous move's squares.
			if (lastMoveFrom != null) {
				SquareView sv = (SquareView) lastMoveFrom.getTag();
				setCorrectBackground(sv.x, sv.y);
			}
			if (lastMoveTo != null) {
				SquareView sv = (SquareView) lastMoveTo.getTag();
				setCorrectBackground(sv.x, sv.y);
			}
			
			// The verbose move must resolve to squares, because the coordinate reads below use
			// these views directly.
			lastMoveFrom = lastMoveFromCurrent;
			lastMoveTo = lastMoveToCurrent;
			
			// Switch turns.
			isWhitesTurn = !isWhitesTurn;

			int fromX = ((SquareView) lastMoveFrom.getTag()).x;
			int fromY = ((SquareView) lastMoveFrom.getTag()).y;

			int toX = ((SquareView) lastMoveTo.getTag()).x;
			int toY = ((SquareView) lastMoveTo.getTag()).y;

			Square from = Square.valueOf(fromX, fromY);
			Square to = Square.valueOf(toX, toY);
			

			// The opponent's colour (0 black, 1 white), passed as the promotion piece's colour.
			int otherPersonsColor = userIsWhite ? 0 : 1;

			

			// The opponent's piece on the from square. If the local board has none there, the two
			// boards no longer match and a RuntimeException stops processing.
			Piece movingPiece = game.getBoard().getPieceAt(from);
			Move opponentMove = null;
			// A "=" in the SAN text marks a promotion. The new piece takes the opponent's colour
			// code, 0 when the user is white and 1 when the user is black.
			if (isPromotion(move)) {
				System.out.println("OPPONENT MADE A PROMOTION");
				// Promotion
				opponentMove = new Move(movingPiece, from, to, game.getBoard()
						.getPieceAt(to), getPromotionPiece(move, otherPersonsColor));
				
			
			} else {
				opponentMove = new Move(movingPiece, from, to, game.getBoard()
						.getPieceAt(to));
			
			}
			
			if (vibrateWhenDone) {
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(50);
			}
			
			if (soundEnabled) {
				GameUtil.playMoveSound(getApplicationContext());
			}	
			// The piece on the target before the move is applied, to be replaced for en passant
			// and recorded as taken.
			Piece pieceOnTarget = game.getBoard().getPieceAt(toX, toY);
			
			if (movingPiece == null) {
				System.out.println("SOMETHING WENT TERRIBLY WRONG WITH THIS MOVE: " + moveData.toString());
				throw new RuntimeException(moveData.toString());
			}
			
			// The opponent's move is applied to the same Game that holds the user's moves, keeping
			// both sides in one history.
			game.moveFromCurrent(opponentMove);
			
			// If the opponent made the game's first half-move, the clock starts here.
			if (game.getCurrentMoveIndex() == 1) {
				startCounting = true;
				mHandler.postDelayed(mUpdateTimeTask, 100);
			}
			
			animateExtraTime();
			
			setUpPiecesOnBoard();
			setLastMove(false);
			
			updateLatestMoveSANNotation();

			pieceOnTarget = checkForEnPassant(pieceOnTarget);

			// The follow-up messages and the taken-piece update run only when the turn has passed
			// to the user.
			if (isPlayersTurn()) {
				try {
					new DoAfterMoveTaskOpponent().execute(Integer.valueOf(userIsWhite ? 0 : 1), getApplicationContext(), 
							pieceOnTarget, true);
				} catch (RejectedExecutionException e) {
					Logger.log("Could not show message.");
				}
			}
			
		}
	}

	/**
	 * Briefly shows "+increment" next to the player who just moved. It is skipped when there is no
	 * increment or when two half-moves or fewer have been played.
	 */
	private void animateExtraTime() {
		if (increment <= 0 || game.getSANStrings().length <= 2) return;
		
		String textToSet = "+" + increment;
		final Animation in = AnimationUtils.loadAnimation(this, R.anim.fade);
		final TextView black = (TextView) findViewById(R.id.black_player_time_extra);
		final TextView white = (TextView) findViewById(R.id.white_player_time_extra);
		
		// It is called after the turn flag toggles, so isWhitesTurn names the next mover. The top
		// label is chosen when the player who just moved sits on top: white moved with white on
		// top, or black moved with white at the bottom.
		boolean topToShow = (whiteIsUp && !isWhitesTurn) || ((!whiteIsUp && isWhitesTurn));
		if (topToShow) {
			black.setText(textToSet);
			black.setVisibility(View.VISIBLE);
			black.startAnimation(in);
			// When the fade ends, the label is hidden again.
			in.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) { }
				
				public void onAnimationRepeat(Animation animation) { }
				
				public void onAnimationEnd(Animation animation) {
					black.setVisibility(View.INVISIBLE);
				}
			});
		} else {

			white.setText(textToSet);
			white.setVisibility(View.VISIBLE);
			white.startAnimation(in);
			in.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) { }
				
				public void onAnimationRepeat(Animation animation) { }
				
				public void onAnimationEnd(Animation animation) {
					white.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Reads the piece letter right after "=", for example "Q" in "e8=Q", and turns it into a piece
	 * of the given colour through GameUtil.
	 */
	private Piece getPromotionPiece(String move, int otherPersonsColor) {
		int startIndex = move.indexOf("=");
		String letter = move.substring(startIndex + 1, startIndex + 2);
		return GameUtil.getPiece(letter, otherPersonsColor);
	}

	/**
	 * A null move is no promotion; otherwise any "=" counts.
	 */
	private boolean isPromotion(String move) {
		if (move == null) return false;
		return move.contains("=");
	}

	/**
	 * Starts the next game from the server's announcement. It parses both names and ratings, works
	 * out the user's colour, reads the time control, and then resets the screen through restart.
	 */
	public void newGameWithUserRank(String message) {

		Logger.log("newGameWithUserRank NEW GAME STARTING!");
		
		// The clock loop stops, and it stays stopped until the new game's first move.
		mHandler.removeCallbacks(mUpdateTimeTask);
		startCounting = false;

		
		// The message is read as white's name, "(rating)", the second name, "(rating)", then
		// tokens. The second rating is found by dropping the first "(" and taking the next
		// parenthesis.
		String firstRank = StringUtils.substringBefore(StringUtils.substringAfter(message, "("), ")").trim();
		String secondRank = StringUtils.substringBefore(StringUtils.substringAfter(message.replaceFirst("\\(", ""), "("), ")").trim();
		String secondName = StringUtils.substringBefore(StringUtils.substringAfter(message, ")"), "(").trim();
		String whiteName = StringUtils.substringBefore(message, "(").trim();

		// The names are compared without case; the server's spelling then replaces username.
		if (whiteName.toLowerCase().equals(username.toLowerCase())) {
			userRank = firstRank;
			opponentRating = secondRank;
			username = whiteName;
			userIsWhite = true;
		} else {
			userRank = secondRank;
			opponentRating = firstRank;
			username = secondName;
			userIsWhite = false;
		}
		
		
		// Tokens after the second ")": the third is the minutes and the fourth the increment. For
		// example, minutes 3 and increment 2 give timeAtStart 180 and increment 2.
		String rest = StringUtils.substringAfter(StringUtils.substringAfter(message, ")"), ")").trim();
		String[] newGameParamters = rest.split(" ");
		timeAtStart = Integer.parseInt(newGameParamters[2]) * 60;
		increment = Integer.parseInt(newGameParamters[3]);
		
		restart(whiteName, secondName);
		
	}
	
	/**
	 * Resets the game, the move list, the taken pieces, the highlights and the clocks for a new
	 * game, and restarts polling. The clock loop waits for the first move.
	 */
	private void restart(String whiteName, String secondName) {
		initApplication();
		// A new Game must replace the old one before setUpViews redraws the pieces.
		game = new Game();
		isWhitesTurn = true;
		gameTimeStart = System.currentTimeMillis();
		actions.setEnabled(true);
		
		takenWhitePieces = null;
		takenBlackPieces = null;
		gameEnded = false;
		firstMoveMade = false;
		pieceSelected = false;
		gameEndedReason = null;
		movesAdapter = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));
		movesAdapter.clearMoves();
		resetTakenPieces();
		

		// The cached end dialog is dropped, so the next game's result text is built fresh.
		removeDialog(GAME_ENDED);

		
		if (lastMoveFrom != null)
			setCorrectBackground(lastMoveFrom);
		if (lastMoveTo != null)
			setCorrectBackground(lastMoveTo);
		
		if (lastView != null) {
			setCorrectBackground(lastView);
		}
		

		lastMoveFrom = null;
		lastMoveTo = null;
		
		deselectPossibleMoves();

		// The board is rebuilt for the user's possibly changed colour.
		setUpViews(-1, -1, -1, -1);

		if (openingHandler != null) {
			openingHandler.reset();
		}

		isWhitesTurn = true;

		// The wake lock is taken again here; gameEnded released it 5 s after the last game.
		if (prevent_lock_screen && !wl.isHeld()) {
			try {
				wl.acquire();
			} catch (Exception e) {
				Log.e("ERROR", "Could not accuire wake lock");
			}
			wakeLockAccuired = true;
		} 
		
		setPlayerNames(whiteName, secondName);

		// Set any black or white labels or colors.

		if (userIsWhite) {
			blackTimeView = (TextView) findViewById(R.id.black_player_time);
			whiteTimeView = (TextView) findViewById(R.id.white_player_time);
		} else {
			whiteTimeView = (TextView) findViewById(R.id.black_player_time);
			blackTimeView = (TextView) findViewById(R.id.white_player_time);
		}

		setStartTimes();
		
		// Polling restarts after 5 s, as in onCreate.
		mHandler.postAtTime(mRefreshTask, SystemClock.uptimeMillis() + 5000);
	}

	public void drawDeclined() {
		Toast.makeText(this, getString(R.string.draw_declined), Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports a declined abort only if the user sent one, then clears the flag.
	 */
	public void abortDeclined() {
		if (abortPending) {
			Toast.makeText(this, getString(R.string.abort_declined), Toast.LENGTH_LONG).show();
			abortPending = false;
		}
	}

	/**
	 * Shows the opponent's abort request unless the user chose to ignore such requests.
	 */
	public void abortRequested() {
		if (!ignoreAborts) {
			if (!isFinishing()) {
				showDialog(DIALOG_ABORT_REQUEST);
			}
		}
	}

	public synchronized void newObserveMove(Style12Data moveData) {
		
	}

	public void alreadyRegistered(String name) {}

	public void blockSet() {}

	/**
	 * Incoming chat is passed to ChatManager only while chat is enabled.
	 */
	public void chatMessage(String[] messages) {
		if (chatEnabled) {
			ChatManager.getInstance().messageReceivedInGame(messages, username, getApplicationContext());
		}
	}

	public void chatUserNotLoggedIn() {}

	public void connectedToFICS() {}

	/**
	 * Shows the opponent's draw offer unless the user chose to ignore such offers.
	 */
	public void drawRequested() {
		if (!ignoreDraws) {
			if (!isFinishing()) {
				showDialog(DIALOG_DRAW_REQUEST);
			}
		}
	}

	public void fingerData(FingerData fingerData) {}

	public void gameOffers(List<GameOffer> gameOffers) {}

	public void historyForUser(List<HistoryItem> history) {}

	public void incorrectUserName() {}

	public void invalidPassword() {}

	public void loggedIn(String username, String password) {}

	/**
	 * Offers are shown only after the game has ended and only for blitz, lightning or standard
	 * games; the raw text is stored for the dialog.
	 */
	public void matchOffer(String message) {
		
		if (gameEnded && (message.contains("blitz") || message.contains("lightning") || message.contains("standard"))) {
			gameOfferParameters = message;
			if (!isFinishing()) {
				showDialog(DIALOG_MATCH_OFFER);
			}
		}
	}

	/**
	 * The rematch was accepted, so the waiting dialog closes; the new game arrives through
	 * newGameWithUserRank.
	 */
	public void matchOfferAccepted() {
		if (rematchProgress != null && rematchProgress.isShowing()) {
			rematchProgress.dismiss();
		}
	}

	public void matchOfferDeclined() {
		
		if (rematchProgress != null && rematchProgress.isShowing()) {
			rematchProgress.dismiss();
		}
		if (!isFinishing()) {
			showDialog(DIALOG_MATCH_OFFER_DECLINED);
		}
	}

	/**
	 * Stores the counter-proposal text before the dialog is shown, because building and preparing
	 * that dialog parse newProposal.
	 */
	public void matchOfferDeclinedWithCounterProposal(String message) {
		if (rematchProgress != null && rematchProgress.isShowing()) {
			rematchProgress.dismiss();
		}
		
		newProposal = message;
		if (!isFinishing()) {
			showDialog(DIALOG_MATCH_OFFER_DECLINED_NEW_PROPOSAL);
		}
	}

	/**
	 * A withdrawn offer is reported only if its offer dialog is still on screen, which is then
	 * closed.
	 */
	public void matchOfferWithdrawn() {
		
		if (gameEnded) {
			if (matchOfferDialog != null) {
				if (matchOfferDialog.isShowing()) {
					matchOfferDialog.dismiss();
					if (!isFinishing()) {
						showDialog(DIALOG_MATCH_OFFER_WITHDRAWN);
					}
				}
			}
		}
	}

	public void noRatingHistoryForType() {}

	public void opponantSays(String[] messages) {
		if (chatEnabled) {
			ChatManager.getInstance().messageReceivedInGame(messages, username, getApplicationContext());	
		}
	}

	public void passwordChanged() {}

	public void playerList(List<FICSPlayer> list) {}

	public void ratingHistory(List<String> ratingHistory) {}

	public void seekNotAvailable() {}

	/**
	 * Set when DIALOG_MATCH_OFFER is created; matchOfferWithdrawn uses it.
	 */
	private Dialog matchOfferDialog = null; 

	public void userAlreadyLoggedIn() {}

	public void userBanned() {}

	public void userNotLoggedIn() {}

	public void viewableGames(List<ViewableGame> viewableGames) {}

	/**
	 * Follow-up after an opponent's move. The background step picks one message, in order of
	 * priority: opening name, en passant, castling, then check. The UI step shows that message and
	 * records a captured piece.
	 */
	private class DoAfterMoveTaskOpponent extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... params) {
			// Parameters are colour code, Context, captured piece and a flag; only the Context and
			// the piece are read here.
			Context context = (Context) params[1];
			Piece pieceOnTarget = (Piece) params[2];
			
			String text2Display = null;
			if (!isFinishing()) {
				
				// Reads the shared Game off the UI thread while the message is chosen.
				Game.State state = game.getState();
				String openingName = OpeningHandler.getInstance().getMatchingOpeningByName(game);
				String[] moves = game.getSANStrings();
				// An opening match wins over any other message, and it is shown only if the
				// "show_opening_toasts" preference allows it.
				if (openingName != null && !openingName.trim().equals("")) {
					SharedPreferences prefs = getDefaultSharedPrefs();
					boolean showOpeningToasts = prefs.getBoolean("show_opening_toasts", true);
					if (showOpeningToasts) {
						text2Display = getString(R.string.opening) + " - " + openingName;
					}
				} else {
					// En passant and castling notes appear only when neither side is in check.
					if (!game.getBoard().isInCheck(false) && !game.getBoard().isInCheck(true)) {
						if (moves[moves.length-1].contains("e.p.")) {
							// Each hint is shown at most a set number of times, counting down a
							// stored preference from 3.
							int timesToShowEnPassant = getDefaultSharedPrefs().getInt("timesToShowEnPassant", 3);
							if (timesToShowEnPassant > 0) {
								SharedPreferences.Editor edit = getDefaultSharedPrefs().edit();
								edit.putInt("timesToShowEnPassant", timesToShowEnPassant - 1);
								edit.commit();
								text2Display = "En passant!";
							}
						} else if (moves[moves.length-1].contains("0-0") || moves[moves.length-1].contains("0-0-0")) {
							// The test for "0-0" also matches "0-0-0", so both kinds of castling
							// share one counter.
							int timesToShowCastling = getDefaultSharedPrefs().getInt("timesToShowCastling", 3);
							if (timesToShowCastling > 0) {
								text2Display = getString(R.string.castling);
								SharedPreferences.Editor edit = getDefaultSharedPrefs().edit();
								edit.putInt("timesToShowCastling", timesToShowCastling - 1);
								edit.commit();
							}
						}  
					} else if ((state != Game.State.WHITE_MATES && state != Game.State.BLACK_MATES)){
						// Check is announced only when the position is not a mate.
						text2Display = getString(R.string.check);
					} 
				}
			}
			
			return new Object[] {context, text2Display, pieceOnTarget};
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			// Nothing is shown or recorded while the activity is finishing.
			if (isFinishing()) {
				return;
			}
			Context context = (Context) result[0];
			String text2Display = (String) result[1];
			if (text2Display != null) {
				showShortMessage(text2Display);
			}
			Piece pieceOnTarget = (Piece) result[2];

			if (pieceOnTarget != null) {
				// The captured piece is recorded with the move index as it stands when this step
				// runs.
				addToTakenPieces(pieceOnTarget, context, game.getCurrentMoveIndex());
			}
		}
	}


	/**
	 * Follow-up after the user's own move: it looks up the opening name off the UI thread, then
	 * shows it and records a captured piece.
	 */
	private class DoAfterMoveTask extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... params) {
			Context context = (Context) params[1];
			
			Piece pieceOnTarget = (Piece) params[2];

			String openingNameToUse = null;
			// The opening match is looked up from the shared Game, whose current move includes the
			// one just sent.
			String openingName = OpeningHandler.getInstance().getMatchingOpeningByName(game);

			String text2Display = null;

			
			if (openingName != null && !openingName.trim().equals("")) {
				SharedPreferences prefs = getDefaultSharedPrefs();
				boolean showOpeningToasts = prefs.getBoolean("show_opening_toasts", true);
				if (showOpeningToasts) {
					openingNameToUse = openingName;
				}
			} 

			if (openingNameToUse != null) {
				text2Display =  getString(R.string.opening) + " - " + openingNameToUse;
			}

			// The result carries the Context, the message (or null) and the captured piece (or
			// null) to onPostExecute.
			return new Object[] {context, text2Display, pieceOnTarget};
		}

		@Override
		protected void onPostExecute(Object[] result) {

			Context context = (Context) result[0];
			
			String text2Display = (String) result[1];
			if (text2Display != null) {
				showShortMessage(text2Display);
			}

			Piece pieceOnTarget = (Piece) result[2];
			// Unlike the opponent's task, this one shows its message and records the captured
			// piece even while the activity is finishing.
			if (pieceOnTarget != null) {
				addToTakenPieces(pieceOnTarget, context, game.getCurrentMoveIndex());
			}
		}

	}

}
