/*
 * Shows a chess game being watched on FICS and keeps its board, clocks and last-move highlight up
 * to date. onCreate reads the ViewableGame and username from the intent and builds the square
 * views. onResume gets the shared FICSCommunicationImpl with a FICSHandler bound to this activity
 * and asks it to observe the game. newObserveMove then turns each Style12Data update into a board
 * redraw, fresh clock values and a highlighted move. Between updates, mUpdateTimeTask runs every
 * 100 ms on mHandler and counts down the clock of the side to move from the values and startTime
 * stored by setTime. gameEnded stops the ticker, shows a result dialog and releases the screen
 * wake lock after five seconds.
 */
package cc.chess.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import cc.chess.R;
import cc.chess.core.Board;
import cc.chess.core.FENException;
import cc.chess.core.FENUtils;
import cc.chess.core.Game;
import cc.chess.core.Piece;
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
import cc.chess.util.ApplicationManager;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Vector;

public class WatchGameActivity extends ChessGameActivity implements View.OnClickListener, FICSCommunicationCallback, DialogInterface.OnCancelListener {

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int GAME_INFO = 0;
	private static final int GAME_ENDED = 1;
	private static final int INCORRECT_GAME = 2;
	private static final int DIALOG_CONNECTION_LOST = 3;	
	
	/**
	 * Id of the chat menu item, which is added at run time rather than inflated from the menu
	 * resource.
	 */
	private static final int MENU_CHAT = 1;	
		
	/**
	 * Game chosen by the user, taken from the intent; its player names, ratings and increment are
	 * used until and after the server's data arrives.
	 */
	private ViewableGame gameData;

	private FICSCommuntication ficsCommunication;
	private FICSHandler handler;

	private Vibrator vibrator;

	private TextView blackTime;
	private TextView whiteTime;

	/**
	 * Clocks from the latest server update, split into minutes and seconds by setTime; the ticker
	 * subtracts elapsed time from these without changing them.
	 */
	private int whiteM;
	private int whiteS;
	private int blackM;
	private int blackS;

	private TextView lastMoveText;

	private Board board;

	/**
	 * Becomes true on the first observed move; setUpPiecesOnBoard uses it to choose between the
	 * starting position and the parsed board.
	 */
	private boolean hasBeenSetUp = false;
	private boolean isWhitesTurn;
	/**
	 * Wall-clock time of the latest setTime call; only the side to move has the time since then
	 * subtracted.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * True while the ticker is scheduled; it gates vibration and the increment animation and is
	 * cleared in onPause and gameEnded.
	 */
	private boolean countingDown = false;
	private boolean gameEnded = false;
	private boolean vibrateWhenDone = false;
	private boolean laggingHasBeenNotified = false;
	/**
	 * The first update is checked against the chosen players once; after a mismatch isCorrectGame
	 * stays false and later updates and the game end are ignored.
	 */
	private boolean gameCorrectnessHasBeenChecked = false;
	private boolean isCorrectGame = true;
	/**
	 * Makes the first update silent, since it is the position already on the board rather than a
	 * new move.
	 */
	private boolean firstSound = true;
	private String username;
	/**
	 * Makes onResume request a refresh only the first time; later resumes restart the ticker
	 * directly.
	 */
	private boolean refreshAfterOnCreateDone = false;
	/**
	 * chatAdded stops the chat item from being added twice; chatMessageReceived lets
	 * onCreateOptionsMenu add it if a message came before the menu was built.
	 */
	private boolean chatAdded = false;
	private boolean chatMessageReceived = false;

	private String gameEndedReason;
	private String gameEndedResult;
	private Menu optionsMenu;
	
	/**
	 * Redraws both clocks: the side to move shows its stored time minus the elapsed time, the
	 * other side shows its stored time unchanged. It reposts itself 100 ms later until the game
	 * has ended.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			final long start = startTime;
			// This holds whole seconds since the last setTime call, not
			// milliseconds. Example: 125000 ms elapsed gives 125, so 2 minutes and 5 seconds.
			int elapsedSeconds = (int) ((System.currentTimeMillis() - start) / 1000);
			int seconds = elapsedSeconds % 60;
			int minutes = elapsedSeconds / 60;

			setTimeForPlayer(seconds, minutes, isWhitesTurn ? whiteS : blackS, isWhitesTurn ? whiteM : blackM, isWhitesTurn ? whiteTime : blackTime);
			
			int sec = isWhitesTurn ? blackS : whiteS;
			int min = isWhitesTurn ? blackM : whiteM;
			TextView t = isWhitesTurn ? blackTime : whiteTime;
			// A negative clock value, as the server may report after time runs out, is shown as
			// 0:00.
			if (min < 0 || sec < 0) {
				t.setText("0:00");
			} else if (sec < 10) {
				t.setText(min + ":0" + sec);
			} else {
				t.setText(min + ":" + sec);
			}
			
			// After the game ends the task stops rescheduling, so the clocks freeze at their last
			// shown values.
			if (!gameEnded) {
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				countingDown = true;
			}

		}

		// Subtracts elapsed minutes and seconds from a stored m:s and writes the result to the
		// given label.
		private void setTimeForPlayer(int seconds, int minutes, int s, int m, TextView t) {
			int borrowedMinutes = 0;
			s -= seconds;

			// Borrows whole minutes when seconds go negative. "borrowedMinutes" counts borrowed
			// minutes. Example: s=10 with 25 elapsed gives s=-15, diff=75, minDiff=1, so s=45 and
			// one extra minute is subtracted.
			if (s < 0) {
				// With s and seconds both within 0..59, s stays at or above -59, so minDiff is
				// always 1 on this path.
				int diff = Math.abs(s) + 60;
				int minDiff = diff / 60;
				s += minDiff * 60;
				borrowedMinutes = minDiff;
			}

			// Example: a stored 3:10 with 0:25 elapsed gives s=45 and m = 3 - 0 - 1 = 2, shown as
			// 2:45.
			m -= minutes;
			m -= borrowedMinutes;

			if (m < 0 || s < 0) {
				t.setText("0:00");
			} else if (s < 10) {
				t.setText(m + ":0" + s);
			} else {
				t.setText(m + ":" + s);
			}

		}
	};
	
	/**
	 * Requires the intent to carry a ViewableGame under "gameData", because the names and clocks
	 * are read from it right away. Observing does not start here; it starts in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game);

		initApplication();

		gameData = (ViewableGame) getIntent().getSerializableExtra("gameData");
		username = getIntent().getStringExtra("username");

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired in onResume and released in onPause or after the game ends.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cc.chess:DoNotDimScreen");

		setPlayerNames(gameData.getWhitePlayerName(), gameData.getBlackPlayerName());

		this.blackTime = (TextView) findViewById(R.id.black_player_time);
		blackTime.setText(gameData.getTimeLeftBlack());

		this.whiteTime = (TextView) findViewById(R.id.white_player_time);
		whiteTime.setText(gameData.getTimeLeftWhite());

		lastMoveText = (TextView) findViewById(R.id.last_move);

		final LinearLayout blackPlayerContainer = (LinearLayout) findViewById(R.id.black_player_container);
		final LinearLayout whitePlayerContainer = (LinearLayout) findViewById(R.id.white_player_container);
		// Only the watch controls are shown; the common game buttons are hidden.
		final LinearLayout watchButtonContainer = (LinearLayout) findViewById(R.id.watch_game_button_container);
		final View commonButtonsContainer = findViewById(R.id.common_buttons_container);

		blackPlayerContainer.setVisibility(View.VISIBLE);
		whitePlayerContainer.setVisibility(View.VISIBLE);
		watchButtonContainer.setVisibility(View.VISIBLE);
		commonButtonsContainer.setVisibility(View.GONE);

		Button gameInfo = (Button) findViewById(R.id.button_game_info);
		gameInfo.setOnClickListener(this);

		SharedPreferences prefs = getDefaultSharedPrefs();
		// Preference index 1 is the default; onResume compares new choices with these to decide
		// whether to rebuild the board.
		selectedBoardGraphics = getBoard(prefs.getInt("board", 1));
		selectedPieceSet = getPieceSet(prefs.getInt("pieces", 1));
		
		// Coordinates of -1 match no square, so no last move is highlighted yet.
		setUpViews(-1, -1, -1, -1);
				
		super.onCreate(savedInstanceState);
		adjustLayoutSizes();
		
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Names come from the arguments but ratings always come from gameData; a rating of "++++" or
	 * "----" is left out. Example: rating "1500" gives "Name - 1500", and "----" gives just
	 * "Name".
	 */
	private void setPlayerNames(String white, String black) {
		TextView blackName = (TextView) findViewById(R.id.black_player_name);
		blackName.setText(black + (gameData.getBlackRating().equals("++++") || gameData.getBlackRating().equals("----") ? "" : " - " + gameData.getBlackRating()));
		
		TextView whiteName = (TextView) findViewById(R.id.white_player_name);
		whiteName.setText(white + (gameData.getWhiteRating().equals("++++") || gameData.getWhiteRating().equals("----") ? "" : " - " + gameData.getWhiteRating()));
	}

	/**
	 * Android calls this only the first time an id is shown and reuses the built dialog for later
	 * showDialog calls with that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		View v;
		switch (id) {
		case GAME_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			v = factory.inflate(R.layout.dialog_game_info, null);
			
			TextView type = (TextView) v.findViewById(R.id.game_type);
			type.setText(gameData.getGameTypeReadable());
			
			TextView rated = (TextView) v.findViewById(R.id.rated);
			rated.setText(gameData.isRated() ? getString(R.string.yes) : getString(R.string.no));
			
			TextView incrementPerMove = (TextView) v.findViewById(R.id.increment_per_move);
			incrementPerMove.setText(gameData.getIncrementPerMovePretty());
			
			TextView timeAtStart = (TextView) v.findViewById(R.id.time_at_start);
			timeAtStart.setText(gameData.getTimeAtStartPretty());
			
			b = new AlertDialog.Builder(this).setTitle(getString(R.string.game_info)).setCancelable(true).setView(v)
					.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog = b.create();

			break;
		case GAME_ENDED:
			// The message is the reason, a blank line and the result; it is just the result when
			// there is no reason, and empty when neither is set.
			String title = this.gameEndedReason == null ? "" : this.gameEndedReason;
			if (gameEndedResult != null && gameEndedReason != null)
				title += "\n\n" + gameEndedResult;
			else if (gameEndedResult != null && gameEndedReason == null)
				title += gameEndedResult;

			b = new AlertDialog.Builder(this).setTitle(getString(R.string.game_ended)).setCancelable(true).setMessage(title)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog = b.create();

			break;
		case INCORRECT_GAME:
			b = new AlertDialog.Builder(this).setTitle(getString(R.string.game_ended)).setCancelable(true).setMessage(getString(R.string.incorrect_game))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Accepting this dialog stops observing and closes the activity, since
							// the game shown does not match the chosen players.
							ficsCommunication.unobserveGame();
							dialog.cancel();
							finish();
						}
					});
			dialog = b.create();

			break;
		case DIALOG_CONNECTION_LOST:
			String message = getString(R.string.connection_lost_error);
			b = new AlertDialog.Builder(this).setTitle(getString(R.string.connection_lost_title)).setMessage(message)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog = b.create();

			break;			
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Sizes every square to one eighth of the window width, tags each ImageView with its board
	 * coordinates for the current orientation, and re-highlights the given last-move squares.
	 * Example: a width of 1085 gives 135 px squares, 5 px left over and a 2 px left margin on the
	 * first column.
	 */
	protected void setUpViews(int lastFromX, int lastFromY, int lastToX, int lastToY) {
		final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		final int screenWidth = ApplicationManager.getInstance().getWindowWidth();

		final SharedPreferences prefs = getDefaultSharedPrefs();
		viewFromWhite = prefs.getBoolean("view_from_white", true);
		
		int imageWidth = screenWidth >> 3;
		int fillerWidth = screenWidth - 8 * imageWidth;
		int padding = fillerWidth >> 1;

		// Same width in density-independent units, used as the image's maximum size.
		int maxSize = (int) (imageWidth / scale);

		// Replaced on each call, so findView and the highlight always refer to the views of the
		// latest layout.
		imageViews = new Vector<ImageView>();

		this.table = (TableLayout) findViewById(R.id.table_chess);

		for (int rowTable = 0; rowTable < this.table.getChildCount(); rowTable++) {
			final TableRow r = (TableRow) this.table.getChildAt(rowTable);

			for (int elemTable = 0; elemTable < r.getChildCount(); elemTable++) {
				if (r.getChildAt(elemTable) instanceof ImageView) {
					ImageView iv = (ImageView) r.getChildAt(elemTable);

					SquareView square = new SquareView();
					
					// Table row 0, column 0 becomes square (0,7) when viewed from white and (7,0)
					// when viewed from black, so y=0 is the first rank from white's side.
					if (viewFromWhite) 
					{
						square.y = 7 - rowTable;
						square.x = elemTable;
					}					
					else 
					{
						square.x = 7 - elemTable;
						square.y = rowTable;
					}
					
					iv.setTag(square);

					TableRow.LayoutParams p = new TableRow.LayoutParams(imageWidth, imageWidth);

					if (elemTable == 0) {
						p.setMargins(padding, 0, 0, 0);
					}

					iv.setLayoutParams(p);

					iv.setMaxHeight(maxSize);
					iv.setMaxWidth(maxSize);
					
					iv.setOnClickListener(this);

					setCorrectBackground(iv);
					
					if (square.x == lastFromX && square.y == lastFromY) 
					{
						setLastMoveBackground(iv);
						lastMoveFrom = iv;
					}
					else if (square.x == lastToX && square.y == lastToY) 
					{
						setLastMoveBackground(iv);
						lastMoveTo = iv;						
					}

					imageViews.add(iv);
				}
			}
		}
		
		setUpPiecesOnBoard();
	}

	/**
	 * Only the game-info button is handled; isFinishing stops a dialog being shown on an activity
	 * that is closing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_game_info:
			if (!isFinishing())
				showDialog(GAME_INFO);

			break;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Observation is stopped before finishing so the server no longer sends moves for this
		// game.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (ficsCommunication != null)
				ficsCommunication.unobserveGame();
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_one_player_menu_item:
			// The options screen is told it was opened from the watch view and gets the username.
			startActivity(new Intent(getApplicationContext(), OptionsActivity.class).putExtra("calledFrom", "watch").putExtra("username", username));
			break;
		case MENU_CHAT:
			startActivity(new Intent(getApplicationContext(), ChatActivity.class).putExtra("username", username));
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {		
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.one_player_menu, menu);
		optionsMenu = menu;
		
		// Adds the chat item here if a chat message arrived before the menu existed.
		if (!chatAdded && chatMessageReceived) 
		{
			optionsMenu.add(0, MENU_CHAT, 0, getString(R.string.chat)).setIcon(R.drawable.ic_menu_start_conversation);
			chatAdded = true;
		}
		
		return true;
	}
		
	/**
	 * Reloads preferences, rebuilds the board if the piece set, board graphics or orientation
	 * changed, and takes the wake lock unless the game has ended. It then observes the game again,
	 * since onPause stopped the ticker.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final SharedPreferences prefs = getDefaultSharedPrefs();
		
		final boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false);
		
		if (fullScreen) 
			GameUtil.hideStatusBar(this);
		else 
			GameUtil.showStatusBar(this);
		
		soundEnabled = getDefaultSharedPrefs().getBoolean("sound", false);		
		
		prevent_lock_screen = true;
		
		final PieceSet newPieces = getPieceSet(prefs.getInt("pieces", 1));
		final BoardGraphics newBoard = getBoard(prefs.getInt("board", 1));
		
		boolean boardChanged = false;
		
		// Compared by reference, so a rebuild happens only when getPieceSet or getBoard gives a
		// different object.
		if (newPieces != selectedPieceSet) 
		{
			selectedPieceSet = newPieces;
			boardChanged = true;
		}
		
		if (newBoard != selectedBoardGraphics) 
		{
			selectedBoardGraphics = newBoard;
			boardChanged = true;
		}

		if (prevent_lock_screen && !wakeLockAccuired && !gameEnded) {
			try {
				this.wl.acquire();
			} catch (Exception e) {
				Log.e("ERROR", "Could not accuire wake lock");
			}

			this.wakeLockAccuired = true;
		}

		vibrateWhenDone = prefs.getBoolean("vibrate", false);

		final boolean newViewFromWhite = prefs.getBoolean("view_from_white", true);

		if (newViewFromWhite != viewFromWhite) {
			viewFromWhite = newViewFromWhite;
			boardChanged = true;
		}
		
		int lastFromX = -1, lastFromY = -1, lastToX = -1, lastToY = -1;

		// The old highlight is cleared but its coordinates are kept, so setUpViews can highlight
		// the same squares in the rebuilt views.
		if (lastMoveFrom != null && lastMoveTo != null) 
		{
			setCorrectBackground(lastMoveFrom);
			setCorrectBackground(lastMoveTo);
			
			lastFromX = ((SquareView) lastMoveFrom.getTag()).x;
			lastToX = ((SquareView) lastMoveTo.getTag()).x;
			
			lastFromY = ((SquareView) lastMoveFrom.getTag()).y;
			lastToY = ((SquareView) lastMoveTo.getTag()).y;
		}
		
		if (boardChanged)
			setUpViews(lastFromX, lastFromY, lastToX, lastToY);

		// Once the game has ended nothing is observed again, so the final position stays on
		// screen.
		if (gameEnded == false) 
		{
			if (handler == null)
				handler = new FICSHandler(WatchGameActivity.this);

			ficsCommunication = FICSCommunicationImpl.getInstance(handler);
			
			if (ficsCommunication != null) 
			{
				// observeGame is sent on every resume with the game's number.
				ficsCommunication.observeGame(gameData.getGameAdNumber());
				if (!refreshAfterOnCreateDone) 
				{
					ficsCommunication.refresh();
					refreshAfterOnCreateDone = true;
				}
				else 
				{					
					// On later resumes the clocks restart from the values stored by the last
					// setTime.
					mHandler.postDelayed(mUpdateTimeTask, 100);
				}	
			}
		}
		
	}

	@Override
	protected void onPause() {
		// The ticker is removed first so no clock update runs while the activity is paused.
		mHandler.removeCallbacks(mUpdateTimeTask);
		countingDown = false;

		// the release thread of gameEnded may be at the same check
		synchronized (wl) {
			if (this.wakeLockAccuired) 
			{
				this.wl.release();
				this.wakeLockAccuired = false;
			}
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	public void fingerData(FingerData fingerData) {
	}

	/**
	 * Freezes the clocks and reports the lost connection unless the activity is closing.
	 */
	public void communicationError() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		if (!isFinishing())
			showDialog(DIALOG_CONNECTION_LOST);
	}
	
	/**
	 * Handles one Style12 update of the watched game. The first update is checked against the
	 * chosen players; then the ticker starts, the FEN is parsed into board, the clocks are stored,
	 * the pieces are redrawn and the moved-from and moved-to squares are highlighted. Vibration,
	 * sound and the increment animation follow.
	 */
	public synchronized void newObserveMove(final Style12Data data) {
		if (!isCorrectGame)
			return;

		if (isCorrectGame && !gameCorrectnessHasBeenChecked) {
			if (!isCorrectGame(data)) {
				isCorrectGame = false;
				if (!isFinishing()) {
					showDialog(INCORRECT_GAME);
				}
				mHandler.removeCallbacks(mUpdateTimeTask);
				return;
			}
			else 
			{
				// Names from the server replace the names from the intent; the ratings still come
				// from gameData.
				setPlayerNames(data.getWhiteName(), data.getBlackName());
			}
			
			gameCorrectnessHasBeenChecked = true;
		}

		Logger.log("getNextMoveNumber: " + data.getNextMoveNumber());

		// The ticker starts only once the next move number is at least 2.
		if (data.getNextMoveNumber() >= 2) 
		{
			mHandler.postDelayed(mUpdateTimeTask, 100);
			countingDown = true;
		}
		
		try {
			// On a FENException the stack trace is printed and the previous board stays in place.
			this.board = FENUtils.toBoard(data.getBoardFEN());
		} catch (FENException e) {
			e.printStackTrace();
		}

		final boolean firstMove;

		if (!hasBeenSetUp) 
		{
			firstMove = true;
			hasBeenSetUp = true;
		}
		else 
		{
			firstMove = false;
		}

		this.isWhitesTurn = data.getCurrentPlayer().equals("W");

		setTime(data);

		setUpPiecesOnBoard();
		
		// Restores the normal background of the previous last move before the new squares are
		// found.
		if (lastMoveFrom != null)
		{
			SquareView fromSquare = (SquareView) lastMoveFrom.getTag();
			setCorrectBackground(fromSquare.x, fromSquare.y);
		}
		
		if (lastMoveTo != null)
		{
			SquareView toSquare = (SquareView) lastMoveTo.getTag();
			setCorrectBackground(toSquare.x, toSquare.y);			
		}
		
		// Both ends are derived from the verbose move; either may be null if its format is not
		// recognised.
		lastMoveFrom = getLastMove(data.getMoveVerbose(), true);
		lastMoveTo = getLastMove(data.getMoveVerbose(), false);
		
		setLastMove(false);
		
		if (data.getMoveSAN() != null && !data.getMoveSAN().equals("")) {
			lastMoveText.setText(getString(R.string.last_move) + ": " + data.getMoveSAN());
		}

		// Vibrates only for moves after the first update and while the clocks are running.
		if (vibrateWhenDone && !firstMove && countingDown) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}

		if (firstSound) {
			firstSound = false;
		} else if (soundEnabled) {
			GameUtil.playMoveSound(getApplicationContext());
		}

		animateExtraTime();
	}

	/**
	 * Prefix match: a chosen name "Abc" accepts a server name "Abcdef", and both colours must
	 * match.
	 */
	private boolean isCorrectGame(final Style12Data data) {
		return data.getBlackName().startsWith(gameData.getBlackPlayerName()) && data.getWhiteName().startsWith(gameData.getWhitePlayerName());
	}
	
	/**
	 * Shows "+n" over the clock of the player who just moved and fades it out. It does nothing
	 * without gameData or an increment, and nothing when the increment is 0 or the clocks are not
	 * running. Integer.parseInt throws if the increment is not a number.
	 */
	private void animateExtraTime() {
		
		if (gameData == null)
			return;
		
		final String incrementPerMove = gameData.getIncrementPerMove();

		if (incrementPerMove == null)
			return;

		final int increment = Integer.parseInt(incrementPerMove);
		final boolean viewFromBlack = !viewFromWhite;
		
		if (increment > 0 && countingDown) 
		{
			final String text = "+" + increment;
			
			final Animation anim = AnimationUtils.loadAnimation(WatchGameActivity.this, R.anim.fade);

			final TextView extraTimeUp = (TextView) findViewById(R.id.black_player_time_extra);
			final TextView extraTimeDown = (TextView) findViewById(R.id.white_player_time_extra);
			
			// The upper label belongs to whoever sits at the top: black when viewed from white, white
			// when viewed from black. It is used when that side has just moved.
			final boolean showOnUpperLabel = (viewFromBlack && !isWhitesTurn) || (!viewFromBlack && isWhitesTurn);
			
			if (showOnUpperLabel) 
			{
				extraTimeUp.setText(text);
				extraTimeUp.setVisibility(View.VISIBLE);
				extraTimeUp.startAnimation(anim);

				// A fresh animation is loaded on each call, and its listener hides the label again
				// once the fade ends.
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						extraTimeUp.setVisibility(View.INVISIBLE);
					}
				});
				
			}
			else 
			{
				extraTimeDown.setText(text);
				extraTimeDown.setVisibility(View.VISIBLE);
				extraTimeDown.startAnimation(anim);

				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						extraTimeDown.setVisibility(View.INVISIBLE);
					}
				});				
			}
		}
	}

	/**
	 * Turns a verbose move into the ImageView of its from or to square. Example: "P/e2-e4" gives
	 * "e2-e4", so from is "e2" and to is "e4", and the rank 4 becomes y=3. It returns null for
	 * null or unrecognised input.
	 */
	private ImageView getLastMove(String moveVerbose, boolean from) {
		if (moveVerbose != null && moveVerbose.contains("/")) 
		{
			final String splitted = moveVerbose.split("/")[1];
			final String loc = from ? StringUtils.substringBefore(splitted, "-") : StringUtils.substringAfter(splitted, "-");
			return findView(GameUtil.getXCoordinate("" + loc.charAt(0)), Integer.parseInt(loc.charAt(1) + "") - 1);
		}
		else if (moveVerbose != null && moveVerbose.equals("o-o"))
		{
			// After castling it is the other side's turn: a white castle leaves isWhitesTurn
			// false, which selects row 0. The king goes from column 4 to column 6 here and to
			// column 2 for o-o-o.
			if (from)
				return findView(4, isWhitesTurn ? 7 : 0);
			else
				return findView(6, isWhitesTurn ? 7 : 0);			
		}
		else if (moveVerbose != null && moveVerbose.equals("o-o-o"))
		{
			if (from)
				return findView(4, isWhitesTurn ? 7 : 0);
			else
				return findView(2, isWhitesTurn ? 7 : 0);			
		}
		
		return null;
	}

	/**
	 * Linear search through the tagged squares; coordinates outside 0..7, such as -1, give null.
	 */
	private ImageView findView(int x, int y) {
		for (ImageView v : imageViews) {
			SquareView square = (SquareView) v.getTag();
			if (square.x == x && square.y == y)
				return v;
		}
		return null;
	}

	/**
	 * Splits the server's times in seconds into minutes and seconds, for example 185 into 3 and 5.
	 * It also resets startTime so the ticker counts from this update.
	 */
	private synchronized void setTime(Style12Data data) {
		blackS = data.getBlackTime() % 60;
		blackM = data.getBlackTime() / 60;
		whiteS = data.getWhiteTime() % 60;
		whiteM = data.getWhiteTime() / 60;

		startTime = System.currentTimeMillis();
	}

	/**
	 * Before the first update, with no parsed board, the starting position of a new Game is drawn.
	 * After that the parsed board is drawn. Squares are read with the same orientation mapping
	 * that setUpViews uses for the tags.
	 */
	protected void setUpPiecesOnBoard() {
		for (int rowTable = 0; rowTable < table.getChildCount(); rowTable++) {
			TableRow r = (TableRow) table.getChildAt(rowTable);
			for (int elemTable = 0; elemTable < r.getChildCount(); elemTable++) {
				if (r.getChildAt(elemTable) instanceof ImageView) {
					final ImageView iv = (ImageView) r.getChildAt(elemTable);

					Piece p = null;

					if (!hasBeenSetUp && this.board == null) {
						game = new Game();

						if (viewFromWhite)
							p = game.getBoard().getPieceAt(elemTable, 7 - rowTable);
						else
							p = game.getBoard().getPieceAt(7 - elemTable, rowTable);
					} else if (hasBeenSetUp) {
						if (viewFromWhite)
							p = this.board.getPieceAt(elemTable, 7 - rowTable);
						else
							p = this.board.getPieceAt(7 - elemTable, rowTable);
					}

					if (p != null)
						iv.setImageDrawable(GameUtil.getDrawable(p, this, selectedPieceSet));					
					else 
						iv.setImageDrawable(null);
				}
			}
		}
	}

	/**
	 * Shows the game's end unless the game was rejected. Setting gameEnded stops the ticker from
	 * reposting and stops onResume from taking the wake lock or observing again.
	 */
	public void gameEnded(GameEnded gameEnded) {
		if (!isCorrectGame)
			return;

		this.gameEnded = true;

		// The wake lock is held for five more seconds before a separate thread releases it, under
		// the same lock that onPause uses.
		new Thread() {

			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				synchronized (wl) {
					if (wakeLockAccuired) {
						wl.release();
						wakeLockAccuired = false;
					}
				}
			}

		}.start();

		// result: 0 = white wins, 1 = black wins, 2 = draw
		String resultString = null;
		// resultString stays null for any result value not listed here.
		switch (gameEnded.getResult()) {
		case GameResult.WHITE_WINS:
			resultString = String.format(getString(R.string.x_wins), gameData.getWhitePlayerName());
			break;
		case GameResult.BLACK_WINS:
			resultString = String.format(getString(R.string.x_wins), gameData.getBlackPlayerName());
			break;
		case GameResult.DRAW:
			resultString = getString(R.string.draw);
			break;
		}

		String reasonString = null;
		switch (gameEnded.getReason()) {
		case CHECKMATED:
			reasonString = getString(R.string.mate);
			break;
		case RESIGNS:
			// For resignation and time forfeit the loser is named: a black win names white and a
			// white win names black.
			if (gameEnded.getResult() == GameResult.BLACK_WINS) 
			{
				reasonString = String.format(getString(R.string.player_resigned), gameData.getWhitePlayerName());
			} else if (gameEnded.getResult() == GameResult.WHITE_WINS) 
			{
				reasonString = String.format(getString(R.string.player_resigned), gameData.getBlackPlayerName());
			}
			break;
		case ABORTED:
			reasonString = getString(R.string.game_aborted);
			break;
		case ADJOURNED:
			reasonString = getString(R.string.game_adjourned);
			break;
		case DISCONNECTED:
			reasonString = getString(R.string.player_disconnected);
			break;
		case DRAW_AGREEMENT:
			reasonString = getString(R.string.draw_agreement);
			// For draws by agreement or for an unknown reason only the reason is shown, so the
			// dialog does not also say "draw".
			resultString = null;
			break;
		case DRAW_WITH_UNKNOWN_REASON:
			reasonString = getString(R.string.draw_unknown);
			resultString = null;
			break;
		case FIFTY_MOVE_RULE:
			reasonString = getString(R.string.fifty_move_rule);
			break;
		case INSUFFICIENT_MATERIAL_TO_MATE:
			reasonString = getString(R.string.insufficient_to_mate);
			break;
		case REPETITION:
			reasonString = getString(R.string.repetition);
			break;
		case STALEMATE:
			reasonString = getString(R.string.stale_mate);
			break;
		case TIME_FORFEITS:
			if (gameEnded.getResult() == GameResult.BLACK_WINS) {
				reasonString = String.format(getString(R.string.time_forfeits), gameData.getWhitePlayerName());
			} else if (gameEnded.getResult() == GameResult.WHITE_WINS) {
				reasonString = String.format(getString(R.string.time_forfeits), gameData.getBlackPlayerName());
			}
			break;
		case BOTH_PLAYERS_OUT_OF_TIME:
			reasonString = getString(R.string.both_players_out_of_time);
			break;
		}
		
		this.gameEndedReason = reasonString;
		this.gameEndedResult = resultString;
		
		// The strings are stored before showDialog, because onCreateDialog builds the message from
		// these fields.
		if (!isFinishing())
			showDialog(GAME_ENDED);
		
		mHandler.removeCallbacks(mUpdateTimeTask);
		countingDown = false;
	}

	/**
	 * These interface callbacks have empty bodies and do nothing in this activity.
	 */
	public void abortDeclined() {
		
	}

	public void abortRequested() {

	}

	/**
	 * Created when the activity is constructed, so it is bound to that thread's Looper;
	 * mUpdateTimeTask is posted and removed through it.
	 */
	private Handler mHandler = new Handler();

	public void alreadyRegistered(String username) {

	}

	public void blockSet() {

	}

	/**
	 * Does nothing when the "chatEnabled" preference is off (default on). Otherwise it adds the
	 * chat item now if the menu exists, or lets onCreateOptionsMenu add it later. The message
	 * always goes to ChatManager, whether or not the menu is built.
	 */
	public void chatMessage(String[] message) 
	{
		final boolean chatEnabled = PreferenceManager.getDefaultSharedPreferences(WatchGameActivity.this).getBoolean("chatEnabled", true);
		
		if (!chatEnabled)
			return;
		
		this.chatMessageReceived = true;
		
		if (optionsMenu != null && !chatAdded) 
		{
			chatAdded = true;
			
			// A failure to add the item is only logged; chatAdded is already true, so no second
			// attempt is made.
			try 
			{
				MenuItem item = optionsMenu.add(0, MENU_CHAT, 0, getString(R.string.chat));
				item.setIcon(R.drawable.ic_menu_start_conversation);				
			}
			catch (Exception e) {
				Log.e("WatchGameActvity", "Failed to add menu item!");
			}
		}
		
		ChatManager.getInstance().messageReceived(message, username, getApplicationContext());
	}

	public void chatUserNotLoggedIn() {

	}

	public void connectedToFICS() {

	}

	public void drawDeclined() {

	}

	public void drawRequested() {

	}

	public void gameOffers(List<GameOffer> offers) {

	}

	public void historyForUser(List<HistoryItem> history) {

	}

	public void incorrectUserName() {

	}

	public void invalidPassword() {

	}

	public void loggedIn(String username, String password) {

	}

	public void matchOffer(String from) {

	}

	public void matchOfferAccepted() {

	}

	public void matchOfferDeclined() {

	}

	public void matchOfferDeclinedWithCounterProposal(String whatToChange) {

	}

	public void matchOfferWithdrawn() {

	}

	/**
	 * Left empty; the board is redrawn only from newObserveMove.
	 */
	public void newGameMove(Style12Data data) {

	}

	public void newGameWithUserRank(String strength) {

	}

	public void noRatingHistoryForType() {

	}

	/**
	 * Implements the cancel listener with no action.
	 */
	public void onCancel(DialogInterface dialog) {

	}

	public void opponantSays(String[] messageParts) {

	}

	public void passwordChanged() {

	}

	public void playerList(List<FICSPlayer> players) {

	}

	public void ratingHistory(List<String> allHistories) {

	}

	public void seekNotAvailable() {

	}

	public void userAlreadyLoggedIn() {

	}

	public void userBanned() {

	}

	public void userNotLoggedIn() {

	}

	public void viewableGames(List<ViewableGame> games) {

	}


}
