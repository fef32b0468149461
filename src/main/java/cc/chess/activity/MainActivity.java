/*
 * Main menu activity of the chess app. On creation it counts app starts in the default shared
 * preferences, writes first-run defaults after an install or a version change, and picks which
 * one-off dialog to show: an unlock notice, a rating request, a full-version offer, or later an
 * update notice from a background check. Its buttons open a one-player setup or resume dialog, a
 * hot-seat game, options, stats, or an online login dialog. Online login is a state machine held
 * in ficsState: showLoginProgress starts a worker that connects, the callback methods move the
 * state to logging in, logged in or an error alert, and onCancel with abortLogin lets the user
 * back out at any step. A hidden tap sequence in the bottom corners toggles debug logging.
 */
package cc.chess.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.FICSCommunicationImpl;
import cc.chess.fics.communication.FICSCommuntication;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.fics.handler.FICSHandler;
import cc.chess.manager.ChatManager;
import cc.chess.opening.OpeningHandler;
import cc.chess.state.GameStateHandler;
import cc.chess.state.SettingsStateHandler;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.NotificationUtil;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements three listener roles itself (view clicks for the menu buttons, the server callback
 * interface, and dialog cancel for the login progress dialog), so `this` is what gets registered
 * for each of them.
 */
public class MainActivity extends Activity implements android.view.View.OnClickListener, FICSCommunicationCallback, OnCancelListener {

	public static final boolean DOLOG = false;

	/**
	 * Dialog ids passed to showDialog. The platform caches one Dialog per id after onCreateDialog
	 * builds it, and onPrepareDialog refreshes it before each later showing, so every id must be
	 * distinct.
	 */
	private static final int DIALOG_ONE_PLAYER_GAME = 0;
	private static final int DIALOG_RESUME_HOT_SEAT_GAME = 1;
	private static final int DIALOG_RESUME_ONE_PLAYER_GAME = 2;
	private static final int DIALOG_PLAY_ONLINE = 3;
	private static final int DIALOG_ALERT_MESSAGE = 4;
	private static final int DIALOG_NEW_VERSION = 6;
	private static final int DIALOG_RATE_GAME = 7;
	private static final int DIALOG_APPTURBO_UNLOCKED = 9;
	private static final int DIALOG_FULL_VERSION = 8;
	/**
	 * Item id of the single options-menu entry, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_INVITE = 1;
	/**
	 * Tap-zone codes stored in currentSequence: LEFT for the bottom-left zone, RIGHT for the
	 * bottom-right zone.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	
	/**
	 * Sliding window of at most four recent zone taps. onTouchEvent drops the oldest entry before
	 * adding a new one and clears the whole window on a tap outside both zones.
	 */
	private List<Integer> currentSequence = new ArrayList<Integer>();
	/**
	 * Pattern the window must equal element by element to toggle debug mode: three left taps, then
	 * one right tap.
	 */
	private static final int[] debugSequence = new int[] {LEFT, LEFT, LEFT, RIGHT};

	/**
	 * Kept in a field so the sign-in button handler can cancel the dialog through it.
	 */
	private Dialog logInDialog;
	
	/**
	 * Progress dialog for connecting and logging in. Each callback that ends an attempt dismisses
	 * it when it is set.
	 */
	private ProgressDialog loginProgressDialog;
	/**
	 * Holds NOT_CONNECTED, CONNECTING, LOGGING_IN or LOGGED_IN. onCancel acts only in the two
	 * middle states.
	 */
	private int ficsState;
	/**
	 * Name and password chosen by checkUserAndPassword and read by connectedToFICS and blockSet.
	 * The password stays null for every guest login.
	 */
	private String username;
	private String password;
	/**
	 * Selects a password login over a guest login in connectedToFICS. It is reset to false before
	 * each sign-in attempt and set again only by checkUserAndPassword.
	 */
	private boolean logInWithPassword;
	
	/**
	 * Preference keys, not values, under which the last successful login is stored. The login
	 * dialog fills its fields from these keys.
	 */
	public static final String DEFAULT_USER_NAME = "default_user";
	public static final String DEFAULT_PASSWORD = "default_password";

	/**
	 * Preference keys holding millisecond timestamps for the saved one- and two-player games. A
	 * stored 0, or a missing key, is shown as "?" in the resume dialogs.
	 */
	public static final String STATE_GAME_STARTED_TIME_ONE_P = "state_level_started1";
	public static final String STATE_GAME_STARTED_TIME_TWO_P = "state_level_started2";
	public static final String STATE_LAST_MOVE_TIME_ONE_P = "state_level_last1";
	public static final String STATE_LAST_MOVE_TIME_TWO_P = "state_level_last2";

	/**
	 * Taken from the singleton factory in onResume, so it is null until the first resume; the
	 * login code relies on a resume having happened first.
	 */
	private FICSCommuntication ficsCommunication;
	/**
	 * Created once in onResume and handed to the communication layer, which routes server events
	 * to this activity's callback methods.
	 */
	private FICSHandler handler;
	/**
	 * Mirrors the neverShowUpdate preference. When it is true, onCreate skips the background
	 * update check.
	 */
	private boolean neverShowUpdateDialog = false;
	
	/**
	 * Text for the alert and unlock dialogs. Every path sets it before calling showDialog, and
	 * onPrepareDialog copies it into the cached alert dialog, so a reused alert shows the latest
	 * message.
	 */
	private String alertMessage = "";
	private SharedPreferences defaultSharedPreferences;
	
	private SettingsStateHandler settingsStateHandler;
	private GameStateHandler gameStateHandler;

	/**
	 * Set by the worker started in onCreate and polled by the start buttons of both one-player
	 * dialogs before they launch a game.
	 */
	private boolean droidChessInitDone = false;
	private int logCounter = 0; // enables Logger.doLog after enough clicks on the stats button

	/**
	 * Cleared in onCreate when the rate or full-version prompt is chosen, so the update check that
	 * finishes later does not stack a third dialog on top.
	 */
	private boolean showNewVersionDialog = true;
/**
 * True only between onResume and onPause. The update check shows its dialog only while this is
 * true.
 */
private boolean activityIsShowing = false;

	/**
	 * Login progress states kept in ficsState, listed in the order an attempt passes through them.
	 */
	private static final int NOT_CONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int LOGGING_IN = 2;
	private static final int LOGGED_IN = 3;
	/**
	 * Set by onCancel. Connect, login and block callbacks that arrive afterwards log the session
	 * out instead of moving on.
	 */
	private boolean abortLogin = false;

	static {
		// load the opening book in the background
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Only the side effect of getInstance matters here and its result is dropped. The
				// static block runs once per class load, so the book is requested once per
				// process.
				OpeningHandler.getInstance();
			}
		}).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Guarded so an existing handler is kept; on a freshly created instance the field is null
		// and a new handler is made.
		if (gameStateHandler == null) {
			gameStateHandler = new GameStateHandler(this);			
		}
		
		// Starts the ads SDK. The completion listener is empty, so nothing here waits for
		// initialization to finish.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
		    @Override
		    public void onInitializationComplete(InitializationStatus initializationStatus) {
		    }
		});

		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = defaultSharedPreferences.edit();

		// Launch counter. It reads 0 on the very first launch, so the first value stored is 1.
		int timesStarted = defaultSharedPreferences.getInt("appStarts", 0);
		// Pre-increment: the incremented value is both queued in the editor and kept in
		// timesStarted for the modulo tests below.
		prefsEditor.putInt("appStarts", ++timesStarted);
		
		Logger.log("App has been started times: " + timesStarted);
		
		// isFirstStartOrUpdate also stores the new versionCode as a side effect, so this branch
		// runs once per install or upgrade.
		if (isFirstStartOrUpdate(defaultSharedPreferences)) {
			String chessStarted = defaultSharedPreferences.getString("chessStarted", "no");
			
			// Defaults are written when chessStarted is still "no", as on a fresh install, or when
			// the installed version code is 30, which overwrites these settings on that version
			// too.
			if ((chessStarted != null && chessStarted.equals("no")) || getVersion() == 30) {
				// chess was just installed set some default settings
				System.out.println("setting default values");
				// This replaces prefsEditor with a new editor, which carries the "appStarts"
				// increment over, so the commit below writes it along with the defaults and
				// "chessStarted".
				prefsEditor = defaultSharedPreferences.edit().putInt("appStarts", timesStarted);
				prefsEditor.putInt("pieces", 1);
				prefsEditor.putInt("board", 1);
				prefsEditor.putBoolean("sound", true);
				prefsEditor.putBoolean("vibrate", true);
				prefsEditor.putBoolean("show_opening_toasts", true);
				prefsEditor.putBoolean("show_possible_moves", true);
				prefsEditor.putBoolean("view_from_white", true);
				prefsEditor.putBoolean("confirm_every_move", false);
				prefsEditor.putBoolean("flip_top_pieces", false);
				prefsEditor.putBoolean("fullscreen", false);
				
				prefsEditor.putString("chessStarted", "yes");
			} else {
				System.out.println("NOT setting default values");
			}
			
			Logger.log("first start or first start after update");
			// On a first start or update, a matching package can still bring up the unlock notice,
			// but the rate and full-version prompts are skipped on this start.
			if (CheckForAppTurbo()) {
				alertMessage = getString(R.string.app_of_the_day_message);
				showDialog(DIALOG_APPTURBO_UNLOCKED);	
			}
		}
		else
		{
			// Same unlock check as in the first branch; when it reports a fresh unlock, the rate
			// and full-version prompts are skipped for this start.
			if (CheckForAppTurbo()) {
				alertMessage = getString(R.string.app_of_the_day_message);
				showDialog(DIALOG_APPTURBO_UNLOCKED);	
			}
			else {
				// Qualifying starts are 5, 10, 15 and so on.
				if (timesStarted % 5 == 0) {
					// show rate the game dialog every 5 app starts
					// But only if user did not click on the don't 
					// show again checkbox before
					boolean mustShowRateDialog = defaultSharedPreferences.getBoolean("showRateDialog", true);
					if (mustShowRateDialog) {
						// showDialog is skipped while the activity is finishing, but
						// showNewVersionDialog is cleared either way, so the update dialog stays
						// suppressed for this start.
						if (!isFinishing()) {
							showDialog(DIALOG_RATE_GAME);	
						}
						showNewVersionDialog = false;
					}
				}
	
				// The shift of two is local only, because the editor already holds the unshifted
				// count. With it, starts 3, 8, 13 qualify (3 + 2 = 5), so this prompt never lands
				// on the same start as the rate prompt.
				timesStarted += 2;
				if (timesStarted % 5 == 0) {
					// show get full version dialog every 5 app starts but only if the user has not bought it yet
					if (GameUtil.showAds(getDefaultSharedPrefs())) {
						// Only if user did not click the dont show again checkbox before
						boolean showDialog = defaultSharedPreferences.getBoolean("showGetFullVersion", true);
						if (showDialog) {
							if (!isFinishing()) {
								showDialog(DIALOG_FULL_VERSION);	
							}
							showNewVersionDialog = false;
						}
					}
				}
			}
		}
		// Commits whatever the current editor holds. On the first start or after an update this is
		// the defaults editor, which carries the start counter as well.
		prefsEditor.commit();
		
		settingsStateHandler = new SettingsStateHandler(defaultSharedPreferences);

		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// All sizes derive from the display width. For example, a 1080-pixel-wide screen gives
		// buttons of 540 x 135 px with 45 px text.
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		int buttonsWidth = width / 2;
		int buttonsHeight = buttonsWidth / 4;
		// The division is done on ints before widening to float, so the fraction is dropped: 135 /
		// 3 and 136 / 3 both give 45.
		float textSize = buttonsHeight / 3;

		Button playOnlineButton = (Button) findViewById(R.id.button_play_online);
		playOnlineButton.setOnClickListener(this);

		ViewGroup.LayoutParams params = playOnlineButton.getLayoutParams();
		playOnlineButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		params.width = buttonsWidth;
		params.height = buttonsHeight;
		playOnlineButton.setLayoutParams(params);

		Button optionsButton = (Button) findViewById(R.id.button_options);
		optionsButton.setOnClickListener(this);

		params = optionsButton.getLayoutParams();
		params.width = buttonsWidth;
		params.height = buttonsHeight;
		optionsButton.setLayoutParams(params);
		optionsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		Button statsButton = (Button) findViewById(R.id.button_stats);
		statsButton.setOnClickListener(this);

		params = statsButton.getLayoutParams();
		params.width = buttonsWidth;
		params.height = buttonsHeight;
		statsButton.setLayoutParams(params);
		statsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		ImageView playIcon = (ImageView)findViewById(R.id.title_icon);
		params = playIcon.getLayoutParams();
		// The title icon is a square as tall as a button, e.g. 135 x 135 px.
		params.width = buttonsHeight;  
		params.height = buttonsHeight; 
		playIcon.setLayoutParams(params);
		
		final ImageView optionsIcon = (ImageView)findViewById(R.id.title_options);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)optionsIcon.getLayoutParams();
		// Half a button height, e.g. 67 px for 135 px buttons, and centered vertically inside its
		// RelativeLayout parent.
		params2.width = buttonsHeight / 2;
		params2.height = buttonsHeight / 2;
		params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		optionsIcon.setLayoutParams(params2);

		// Tapping the small options icon opens the same options menu the menu key opens.
		optionsIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}
		});
		
		TextView chess = (TextView)findViewById(R.id.title_text_chess);
		// Half a button height by integer division, e.g. 67 px.
		chess.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsHeight / 2);
		
		Button hotSeat = (Button) findViewById(R.id.button_two_player);
		hotSeat.setOnClickListener(this);

		params = hotSeat.getLayoutParams();
		params.width = buttonsWidth;
		params.height = buttonsHeight;
		hotSeat.setLayoutParams(params);
		hotSeat.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		Button onePlayerButton = (Button) findViewById(R.id.button_one_player);
		onePlayerButton.setOnClickListener(this);

		params = onePlayerButton.getLayoutParams();
		params.width = buttonsWidth;
		params.height = buttonsHeight;
		onePlayerButton.setLayoutParams(params);
		onePlayerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		// Reset before the worker starts. The worker sets it to true, and the one-player start
		// buttons wait on it.
		droidChessInitDone = false;
		Thread thread = new Thread() {
			public void run() {
				Logger.log("Thread started to init the engine");
				droidChessInitDone = true;
				Logger.log("Engine init done");
			}
		};
		thread.start();

		// Schedules a notification through NotificationUtil each time this screen is created.
		NotificationUtil.scheduleNotification(getDefaultSharedPrefs(), this, false);

		// The update check runs in the background unless the user ticked the box in the update
		// dialog before declining.
		neverShowUpdateDialog = defaultSharedPreferences.getBoolean("neverShowUpdate", false);
		if (!neverShowUpdateDialog) {
			new NewVersionCheckTask().execute();
		}
	}
	
	/**
	 * Returns true
	 * IF check had not been done previously AND apturbo was found  
	 */
	private boolean CheckForAppTurbo() {

		// Scans every installed package for the three listed names, ignoring case. The first match
		// decides the result through unlockAppTurbo.
		for (PackageInfo pi : getApplicationContext().getPackageManager().getInstalledPackages(0)) {
			if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015")) {
				return unlockAppTurbo();
			}
			if (pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")) {
				return unlockAppTurbo();
			}
			if (pi.packageName.equalsIgnoreCase("com.appturbo.appofthenight")) {
				return unlockAppTurbo();
			}
		}

		// Fallback used when none of the listed packages is installed: any activity able to handle
		// a VIEW intent for this custom-scheme URI counts as a match.
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("appturbo://check"));

		PackageManager packMan = getPackageManager();
		List<ResolveInfo> packInfo = packMan.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		if (packInfo.size() > 0) {
			return unlockAppTurbo();
		}

		return false;
	}
	
	/**
	 * Returns true
	 * IF check had not been done previously 
	 */
	private boolean unlockAppTurbo() {
		boolean stepWasDone = false;
		
		// showads defaults to true. Switching it to false is the unlock and is committed at once,
		// so a later call finds false and returns false, and the unlock notice appears on one
		// start only.
		boolean checkOk = getDefaultSharedPrefs().getBoolean("showads", true);
		if (checkOk == true) {
			
			Editor editor = getDefaultSharedPrefs().edit();
			editor.putBoolean("showads", false);
			editor.commit();
			
			stepWasDone = true;

		}
		
		return stepWasDone;
		
	}

	/**
	 * Only finger-up events are counted. Each one lands in the left zone, the right zone, or
	 * neither; taps in a zone are consumed by returning true.
	 */
	public boolean onTouchEvent(android.view.MotionEvent event) {

		boolean returnValue = false;

		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			float ux = event.getX();
			float uy = event.getY();

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// heightSegment is a quarter of the height and marks the bottom band, while widthSegment
			// is a third of the width and marks the side zones. On a 1080 x 1920 screen, a tap
			// counts when y > 1440 and x < 360 (left) or x > 720 (right).
			int heightSegment = height / 4;
			int widthSegment = width / 3;

			// Dropping the oldest entry before the tap is classified keeps the window at four
			// after the add; a miss then clears it entirely.
			if (currentSequence.size() == 4) {
				currentSequence.remove(0);
			}

			if (isInsideLeftSquare(heightSegment, widthSegment, ux, uy, height)) {
				currentSequence.add(LEFT);
				checkDebugMatch();
				returnValue = true;
			} else if (isInsideRightSquare(heightSegment, widthSegment, ux, uy, height, width)) {
				currentSequence.add(RIGHT);
				checkDebugMatch();
				returnValue = true;
			} else {
				currentSequence.clear();
			}

		}

		return returnValue;
	}

	/**
	 * A match toggles debug mode. The first match turns it on with a toast, and the next match
	 * sends the collected log and turns it off. The window is not cleared, so four fresh taps in
	 * the pattern are needed before it matches again.
	 */
	private void checkDebugMatch() {
		if (currentSequenceMatchesDebug()) {
			if (Logger.debugEnabled) {
				sendLogBuffer();
				Logger.debugEnabled = false;
			} else {
				showMessage("DEBUG ENABLED");
				Logger.debugEnabled = true;
			}
		}
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens a share chooser with the debug buffer as its text. The buffer is copied into the
	 * intent before clearLogBuffer runs, so the sent text is intact.
	 */
	private void sendLogBuffer() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DEBUG_LOG");
		sendIntent.putExtra(Intent.EXTRA_TEXT, Logger.getDebugBuffer());
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug-log@mailbox.example" });
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(Intent.createChooser(sendIntent, "SEND DEBUG LOG"));
		Logger.clearLogBuffer();
	}

	/**
	 * match becomes true only when the loop reaches index 3 without a mismatch. Any mismatch
	 * breaks out with false, and a window shorter than four never matches.
	 */
	private boolean currentSequenceMatchesDebug() {
		boolean match = false;

		if (currentSequence.size() == 4) {
			for (int count = 0; count < 4; count++) {
				// The stored Integer is unboxed to compare with the int, so this is a value
				// comparison.
				if (currentSequence.get(count) == debugSequence[count]) {
					if (count == 3) {
						match = true;
					}

				} else {
					break;
				}
			}
		}

		return match;
	}

	/**
	 * Left zone: x strictly less than widthSegment and y strictly greater than height minus
	 * heightSegment, which is the bottom-left cell of a 3 x 4 grid over the display.
	 */
	private boolean isInsideLeftSquare(int heightSegment, int widthSegment, float ux, float uy, int height) {
		boolean iosInsideLeft = false;

		if (ux < widthSegment) {
			if (height - heightSegment < uy) {
				iosInsideLeft = true;
			}
		}

		return iosInsideLeft;
	}

	/**
	 * Mirror of the left test: x must be strictly greater than width minus widthSegment, which is
	 * the bottom-right cell.
	 */
	private boolean isInsideRightSquare(int heightSegment, int widthSegment, float ux, float uy, int height, int width) {
		boolean iosInsideRight = false;

		if (width - widthSegment < ux) {
			if (height - heightSegment < uy) {
				iosInsideRight = true;
			}
		}

		return iosInsideRight;
	}

	/**
	 * Lazy fallback so handlers still get preferences if called before onCreate assigns the field;
	 * otherwise it returns the instance fetched there.
	 */
	private SharedPreferences getDefaultSharedPrefs() {
		if (defaultSharedPreferences == null) {
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return defaultSharedPreferences;
	}

	/**
	 * Compare the version code obtained from PackageInfo with what's stored in
	 * the defaultSharedPreferences and store the new one if it is higher.
	 * 
	 * @param sp
	 * @return true if the version code has changed since last run.
	 */
	private boolean isFirstStartOrUpdate(SharedPreferences sp) {
		boolean verChange = false;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo("cc.chess", PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e1) {
		}
		int ver = info.versionCode;
		// A missing key reads as 0, so a first install always counts as a change.
		int storedVersion = sp.getInt("versionCode", 0);
		// Only an increase counts and is stored; a downgrade leaves the stored code alone and
		// returns false.
		if (ver > storedVersion) {
			verChange = true;
			Editor editor = sp.edit();
			editor.putInt("versionCode", ver);
			editor.commit();
		}
		return verChange;
	}

	/**
	 * Reads the installed version code for the fixed package id; onCreate compares it with 30.
	 */
	private int getVersion() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo("cc.chess", PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e1) {
		}
		return info.versionCode;
	}

	/**
	 * Version name handed to the background update check.
	 */
	private String getVersionName() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo("cc.chess", PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e1) {
		}
		return info.versionName;
	}

	/**
	 * Adds one invite entry; returning true lets the menu be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_INVITE, 0, getString(R.string.invite_friend)).setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	/**
	 * The invite entry shares a store link as HTML text through a chooser. The method returns true
	 * for every item, whether it was handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_INVITE:

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.try_this));
			sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body><a href=\"http://market.android.com/details?id=cc.chess\">http://market.android.com/details?id=cc.chess</a></body></html>"));
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_friend)));
			break;

		}

		return true;
	}

	/**
	 * Finishes this menu activity directly instead of using the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Before Eclair the platform does not dispatch onBackPressed, so the first back press (not its
	 * key repeats) is routed there by hand. Later versions call it themselves. Default key
	 * handling runs afterwards in both cases.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches by view id for the five menu buttons registered in onCreate.
	 */
	public void onClick(final View v) {

		switch (v.getId()) {

		case R.id.button_one_player:

			// An unfinished saved game leads to the resume dialog; otherwise the setup dialog
			// opens directly.
			if (gameStateHandler.ongoingOnePlayerGame()) {
				if (!isFinishing()) {
					showDialog(DIALOG_RESUME_ONE_PLAYER_GAME);
				}
			} else {
				if (!isFinishing()) {
					showDialog(DIALOG_ONE_PLAYER_GAME);					
				}
			}
			break;
		case R.id.button_play_online:
			if (!isFinishing()) {
				showDialog(DIALOG_PLAY_ONLINE);
			}
			break;
		case R.id.button_options:
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
			break;
		case R.id.button_stats:
			Intent inetent = new Intent(this, StatsActivity.class);
			startActivity(inetent);
			// Every stats click is counted. From the tenth click on, general logging is switched
			// on.
			if (++logCounter > 9) {
				Logger.doLog = true;
				Logger.log("LOGGING HAS BEEN ENABLED FOR CC.CHESS");
			}
			break;
		case R.id.button_two_player:
			if (gameStateHandler.ongoingTwoPlayerGame()) {
				if (!isFinishing()) {
					showDialog(DIALOG_RESUME_HOT_SEAT_GAME);					
				}
			} else {
				Intent i = new Intent(this, GameActivity.class);
				// A new hot-seat game passes cleanStart; the resume dialog's Yes path leaves it
				// out, while its No path passes it as here.
				i.putExtra("cleanStart", true);
				startActivity(i);
			}
			break;

		}
	}

	/**
	 * Only called the first time a dialog is created; anything that must be
	 * refreshed every time the dialog is shown is done in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// One shared builder serves the plain-message cases, and the cases with inflated content
		// build their own. An id not listed returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		// The button listeners read the don't-show-again checkbox through the captured content
		// view, because this dialog is built once and then reused.
		case DIALOG_RATE_GAME:

			LayoutInflater inflaterRateGame = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View contentRate = inflaterRateGame.inflate(R.layout.dialog_rate, null);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.rate_the_game_title)).setView(contentRate)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							String url = "market://details?id=cc.chess";
					        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					        try {
					        	startActivity(i);
					        } catch (Exception e) {
					        	Logger.log("No android market found");
					        	showMessage(getString(R.string.no_android_market));
					        }
				        	// The checkbox is read from the captured content view after the market
				        	// intent starts.
				        	CheckBox dontShowAgain = (CheckBox) contentRate.findViewById(R.id.check_dont_show_again);
				        	if (dontShowAgain.isChecked()) {
								SharedPreferences sharedPref = getDefaultSharedPrefs();
								Editor prefsEditor = sharedPref.edit();
								prefsEditor.putBoolean("showRateDialog", false);
								prefsEditor.commit();
				        	}
						}
					}).setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
			        	// Declining honors the checkbox too. Left unchecked, the prompt comes back
			        	// on a later fifth start.
			        	CheckBox dontShowAgain = (CheckBox) contentRate.findViewById(R.id.check_dont_show_again);
			        	if (dontShowAgain.isChecked()) {
							SharedPreferences sharedPref = getDefaultSharedPrefs();
							Editor prefsEditor = sharedPref.edit();
							prefsEditor.putBoolean("showRateDialog", false);
							prefsEditor.commit();
			        	}
						}
					}).create();
			break;
		// Same pattern as the rate dialog, but it opens the full version's store page and writes
		// showGetFullVersion instead.
		case DIALOG_FULL_VERSION:

			LayoutInflater inflaterFullVersion = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View contentFullVersion = inflaterFullVersion.inflate(R.layout.dialog_full_version, null);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.get_full_version_title)).setView(contentFullVersion)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							
							String full = "market://details?id=cc.chess.full";
			                Intent fullIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(full));
			                try {
				    	        startActivity(fullIntent);        
			                } catch (Exception e) {
		    		        	Logger.log("No android market found");
		    		        	showMessage(getString(R.string.no_android_market));
			                }
		    				        	CheckBox dontShowAgain = (CheckBox) contentFullVersion.findViewById(R.id.check_dont_show);
		    				        	if (dontShowAgain.isChecked()) {
		    								SharedPreferences sharedPref = getDefaultSharedPrefs();
		    								Editor prefsEditor = sharedPref.edit();
		    								prefsEditor.putBoolean("showGetFullVersion", false);
		    								prefsEditor.commit();
		    				        	}
						}
					}).setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
			        	CheckBox dontShowAgain = (CheckBox) contentFullVersion.findViewById(R.id.check_dont_show);
			        	if (dontShowAgain.isChecked()) {
							SharedPreferences sharedPref = getDefaultSharedPrefs();
							Editor prefsEditor = sharedPref.edit();
							prefsEditor.putBoolean("showGetFullVersion", false);
							prefsEditor.commit();
			        	}
						}
					}).create();
			break;
		// Plain cancelable notice. Its text is alertMessage as it stands when the dialog is first
		// built, since onPrepareDialog does not refresh this id.
		case DIALOG_APPTURBO_UNLOCKED:
			builder.setMessage(alertMessage).setTitle(getString(R.string.app_of_the_day_title)).setCancelable(true)
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();

			break;
		case DIALOG_NEW_VERSION:

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			final View content = inflater.inflate(R.layout.dialog_upgrade, null);
			// Looked up once here and captured, because the No handler reads it later.
			final CheckBox dontShowAgain = (CheckBox) content.findViewById(R.id.check_dont_show);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.new_version_title)).setView(content)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							String url = "market://details?id=cc.chess";
							Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(i);
							} catch (Exception e) {
								Logger.log("No android market found");
								showMessage(getString(R.string.no_android_market));
							}
							// Accepting opens the store page and writes androidMarketVersion; the
							// checkbox is not consulted on this path.
							newVersionExists = false;

							SharedPreferences defaultSP = getDefaultSharedPrefs();
							Editor editor = defaultSP.edit();
							editor.putString("androidMarketVersion", "99");
							editor.commit();

						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							newVersionExists = false;
							// Only declining with the box ticked stops future update checks,
							// through neverShowUpdate, which onCreate reads.
							if (dontShowAgain.isChecked()) {
								SharedPreferences sharedPref = getDefaultSharedPrefs();
								Editor prefsEditor = sharedPref.edit();
								prefsEditor.putBoolean("neverShowUpdate", true);
								prefsEditor.commit();
							}
						}
					}).create();

			break;
		// Shared error alert for every failed login and connection. onPrepareDialog replaces the
		// message on each showing.
		case DIALOG_ALERT_MESSAGE:
			builder.setMessage(alertMessage).setTitle(getString(R.string.login_error)).setCancelable(true)
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_ONE_PLAYER_GAME:
			LayoutInflater li = LayoutInflater.from(this);
			final View textEntryView = li.inflate(R.layout.dialog_one_player, null);

			// set the radio buttons according to previous settings
			setupAccoringToPreviousState(textEntryView);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.settings)).setView(textEntryView)
					.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// The new-task flag lets the game activity start from the application
							// context rather than from this activity.
							Intent i = new Intent(getApplicationContext(), AIGameActivity2.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							RadioButton black = (RadioButton) textEntryView.findViewById(R.id.radio_black);
							RadioButton monkey = (RadioButton) textEntryView.findViewById(R.id.radio0);
							RadioButton child = (RadioButton) textEntryView.findViewById(R.id.radio1);
							RadioButton beginner = (RadioButton) textEntryView.findViewById(R.id.radio2);
							RadioButton apprentice = (RadioButton) textEntryView.findViewById(R.id.radio3);
							RadioButton recruit = (RadioButton) textEntryView.findViewById(R.id.radio_recruit);
							RadioButton adept = (RadioButton) textEntryView.findViewById(R.id.radio4);
							RadioButton veteran = (RadioButton) textEntryView.findViewById(R.id.radio_veteran);
							RadioButton expert = (RadioButton) textEntryView.findViewById(R.id.radio5);
							RadioButton master = (RadioButton) textEntryView.findViewById(R.id.radio6);
							RadioButton grandMaster = (RadioButton) textEntryView.findViewById(R.id.radio7);

							// Color is encoded as 1 for white and 0 for black, the same encoding
							// setupAccoringToPreviousState reads back. Anything other than black
							// checked means white.
							int playerIsWhiteinInt = 0;
							if (black.isChecked()) {
								playerIsWhiteinInt = 0;
								i.putExtra("playerIsWhite", false);
							} else {
								playerIsWhiteinInt = 1;
								i.putExtra("playerIsWhite", true);
							}

							// The first checked level in this chain wins. If none is checked,
							// level stays empty and no level extra is sent, while the empty level
							// is still saved.
							String level = "";
							if (monkey.isChecked()) {
								level = "monkey";
								i.putExtra("level", "monkey");
							} else if (child.isChecked()) {
								level = "child";
								i.putExtra("level", "child");
							} else if (beginner.isChecked()) {
								level = "beginner";
								i.putExtra("level", "beginner");
							} else if (apprentice.isChecked()) {
								level = "apprentice";
								i.putExtra("level", "apprentice");
							} else if (adept.isChecked()) {
								level = "adept";
								i.putExtra("level", "adept");
							} else if (recruit.isChecked()) {
								level = "recruit";
								i.putExtra("level", "recruit");
							} else if (veteran.isChecked()) {
								level = "veteran";
								i.putExtra("level", "veteran");
							} else if (expert.isChecked()) {
								level = "expert";
								i.putExtra("level", "expert");
							} else if (master.isChecked()) {
								level = "master";
								i.putExtra("level", "master");
							} else if (grandMaster.isChecked()) {
								level = "grandmaster";
								i.putExtra("level", "grandmaster");
							}
							// .. and while the init is not done sleep
							if (!droidChessInitDone) {
								long sleeperTime = 0;
								while (!droidChessInitDone && sleeperTime < 5000) {
									try {
										Logger.log("Sleeping 100 ms waiting for init.");
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									sleeperTime += 100;
								}
							}

							// Saving before startActivity means the next setup dialog preselects
							// this color and level.
							i.putExtra("cleanStart", true);
							settingsStateHandler.saveState(playerIsWhiteinInt, level);
							startActivity(i);
							dialog.cancel();
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();

			break;

		// Built with the stored level and dates. onPrepareDialog refreshes the same views each
		// later time the dialog is shown.
		case DIALOG_RESUME_ONE_PLAYER_GAME:

			LayoutInflater resumeLi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View resumeTextEntryView = resumeLi.inflate(R.layout.dialog_resume_one_player, null);

			TextView levelText = (TextView) resumeTextEntryView.findViewById(R.id.resume_one_player_level);
			TextView startedText = (TextView) resumeTextEntryView.findViewById(R.id.resume_one_player_start);
			TextView lastText = (TextView) resumeTextEntryView.findViewById(R.id.resume_one_player_last);
			String level = gameStateHandler.getOnePlayerLastLevel();
			long lastStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_ONE_P, 0);
			long lastLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_ONE_P, 0);
			
			level = GameUtil.getLocalizedLevel(level, this);
			levelText.setText(getString(R.string.difficulty) + ": " + level);
			
			String startS = lastStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastStart));
			String lastS = lastLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastLast));
			startedText.setText(getString(R.string.game_started) + ": " + startS);
			lastText.setText(getString(R.string.game_last_move) + ": " + lastS);
			

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.resume_game)).setView(resumeTextEntryView)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							// Resumes with the last level but passes neither cleanStart nor a
							// color.
							Intent i = new Intent(getApplicationContext(), AIGameActivity2.class);
							i.putExtra("level", gameStateHandler.getOnePlayerLastLevel());
							// .. and while the init is not done sleep
							if (!droidChessInitDone) {
								long sleeperTime = 0;
								while (!droidChessInitDone && sleeperTime < 5000) {
									try {
										Logger.log("Sleeping 100 ms waiting for init.");
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									sleeperTime += 100;
								}
							}
							
							startActivity(i);
						}
					}).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						// No means a new game, so the setup dialog opens in place of this one.
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							if (!isFinishing()) {
								showDialog(DIALOG_ONE_PLAYER_GAME);
							}
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_RESUME_HOT_SEAT_GAME:

			LayoutInflater resumeHotSeatLi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View resumeHotSeatTextEntryView = resumeHotSeatLi.inflate(R.layout.dialog_resume_two_player, null);

			TextView startedHotSeatText = (TextView) resumeHotSeatTextEntryView.findViewById(R.id.resume_two_player_start);
			TextView lastHotSeatText = (TextView) resumeHotSeatTextEntryView.findViewById(R.id.resume_two_player_last);
			long lastHotSeatStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_TWO_P, 0);
			long lastHotSeatLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_TWO_P, 0);
			
			String startHotS = lastHotSeatStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatStart));
			String lastHotS = lastHotSeatLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatLast));
			startedHotSeatText.setText(getString(R.string.game_started) + ": " + startHotS);
			lastHotSeatText.setText(getString(R.string.game_last_move) + ": " + lastHotS);

			// Yes resumes the saved hot-seat game, No starts GameActivity with cleanStart for a
			// fresh one, and Cancel only closes the dialog.
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.resume_game))
					.setView(resumeHotSeatTextEntryView)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							Intent i = new Intent(getApplicationContext(), GameActivity.class);
							startActivity(i);
						}
					})
					.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							Intent i = new Intent(getApplicationContext(), GameActivity.class);
							i.putExtra("cleanStart", true);
							startActivity(i);
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_PLAY_ONLINE:
			LayoutInflater loginInflater = LayoutInflater.from(this);
			final View loginTextEntryView = loginInflater.inflate(R.layout.dialog_online_login, null);
			EditText loginUser = (EditText) loginTextEntryView.findViewById(R.id.edit_user);
			EditText loginPass = (EditText) loginTextEntryView.findViewById(R.id.edit_pass);
			// Pre-filled from the last successful login, falling back to guest and an empty
			// password.
			loginUser.setText(getDefaultUser());
			loginPass.setText(getDefaultPass());
			
			Button signIn = (Button)loginTextEntryView.findViewById(R.id.button_sign_up);
			// Opens the server's registration page in a browser without leaving the dialog.
			signIn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.freechess.org/Register/"));
					startActivity(i);					
				}
			});

			logInDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.play_online)).setView(loginTextEntryView)
					.setPositiveButton(getString(R.string.sign_in), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// The fields are read through the dialog passed in, which is the same
							// dialog that logInDialog holds.
							logInDialog.cancel();
							AlertDialog ad = (AlertDialog) dialog;
							EditText loginUser = (EditText) ad.findViewById(R.id.edit_user);
							EditText loginPass = (EditText) ad.findViewById(R.id.edit_pass);
							// Both values are trimmed before the checks, so surrounding spaces
							// never reach the server.
							String username = loginUser.getText().toString().trim();
							String password = loginPass.getText().toString().trim();
							// Reset so an earlier password login does not carry over;
							// checkUserAndPassword sets it again when needed.
							logInWithPassword = false;

							// Only a name that passes the length check starts the connection.
							if (checkUserAndPassword(username, password)) {
								showLoginProgress();
							}

						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();

			dialog = logInDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing of a cached dialog and refreshes what may have changed since it was
	 * built: the alert text, the stored login, the saved games' level and dates, and the setup
	 * dialog's selections and win marks.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		if (id == DIALOG_ALERT_MESSAGE) {
			AlertDialog ad = (AlertDialog) dialog;
			ad.setMessage(alertMessage);
		} else if (id == DIALOG_PLAY_ONLINE) {
			AlertDialog ad = (AlertDialog) dialog;
			// edit_pass gets the stored password and edit_user the stored user name, as in
			// onCreateDialog.
			EditText loginPass = (EditText) ad.findViewById(R.id.edit_pass);
			EditText loginUser = (EditText) ad.findViewById(R.id.edit_user);
			loginPass.setText(getDefaultPass());
			loginUser.setText(getDefaultUser());
		} else if (id == DIALOG_RESUME_ONE_PLAYER_GAME) {

			TextView levelText = (TextView) dialog.findViewById(R.id.resume_one_player_level);
			TextView startedText = (TextView) dialog.findViewById(R.id.resume_one_player_start);
			TextView lastText = (TextView) dialog.findViewById(R.id.resume_one_player_last);
			String level = gameStateHandler.getOnePlayerLastLevel();
			long lastStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_ONE_P, 0);
			long lastLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_ONE_P, 0);
			
			level = GameUtil.getLocalizedLevel(level, this);
			levelText.setText(getString(R.string.difficulty) + ": " + level);
			
			String startS = lastStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastStart));
			String lastS = lastLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastLast));
			startedText.setText(getString(R.string.game_started) + ": " + startS);
			lastText.setText(getString(R.string.game_last_move) + ": " + lastS);
		} else if (id == DIALOG_RESUME_HOT_SEAT_GAME) {
			TextView startedHotSeatText = (TextView) dialog.findViewById(R.id.resume_two_player_start);
			TextView lastHotSeatText = (TextView) dialog.findViewById(R.id.resume_two_player_last);
			long lastHotSeatStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_TWO_P, 0);
			long lastHotSeatLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_TWO_P, 0);
			
			String startHotS = lastHotSeatStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatStart));
			String lastHotS = lastHotSeatLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatLast));
			startedHotSeatText.setText(getString(R.string.game_started) + ": " + startHotS);
			lastHotSeatText.setText(getString(R.string.game_last_move) + ": " + lastHotS);
		} else if (id == DIALOG_ONE_PLAYER_GAME) {
			// set the radio buttons according to previous settings
			setupAccoringToPreviousState(dialog.findViewById(R.id.dialog_one_player));
		}

		// Calls the two-argument base method directly, so this class's own two-argument override
		// is not reached from here.
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Holds the same steps as the Bundle overload; a change to one needs the same change in the
	 * other.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == DIALOG_ALERT_MESSAGE) {
			AlertDialog ad = (AlertDialog) dialog;
			ad.setMessage(alertMessage);
		} else if (id == DIALOG_PLAY_ONLINE) {
			AlertDialog ad = (AlertDialog) dialog;
			// As in the Bundle overload, each field gets its own stored value.
			EditText loginPass = (EditText) ad.findViewById(R.id.edit_pass);
			EditText loginUser = (EditText) ad.findViewById(R.id.edit_user);
			loginPass.setText(getDefaultPass());
			loginUser.setText(getDefaultUser());
		} else if (id == DIALOG_RESUME_ONE_PLAYER_GAME) {

			TextView levelText = (TextView) dialog.findViewById(R.id.resume_one_player_level);
			TextView startedText = (TextView) dialog.findViewById(R.id.resume_one_player_start);
			TextView lastText = (TextView) dialog.findViewById(R.id.resume_one_player_last);
			String level = gameStateHandler.getOnePlayerLastLevel();
			long lastStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_ONE_P, 0);
			long lastLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_ONE_P, 0);
			
			level = GameUtil.getLocalizedLevel(level, this);
			levelText.setText(getString(R.string.difficulty) + ": " + level);
			
			String startS = lastStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastStart));
			String lastS = lastLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastLast));
			startedText.setText(getString(R.string.game_started) + ": " + startS);
			lastText.setText(getString(R.string.game_last_move) + ": " + lastS);
		} else if (id == DIALOG_RESUME_HOT_SEAT_GAME) {
			TextView startedHotSeatText = (TextView) dialog.findViewById(R.id.resume_two_player_start);
			TextView lastHotSeatText = (TextView) dialog.findViewById(R.id.resume_two_player_last);
			long lastHotSeatStart = getDefaultSharedPrefs().getLong(STATE_GAME_STARTED_TIME_TWO_P, 0);
			long lastHotSeatLast = getDefaultSharedPrefs().getLong(STATE_LAST_MOVE_TIME_TWO_P, 0);
			
			String startHotS = lastHotSeatStart == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatStart));
			String lastHotS = lastHotSeatLast == 0 ? "?" : DateFormat.getDateFormat(this).format(new Date(lastHotSeatLast));
			startedHotSeatText.setText(getString(R.string.game_started) + ": " + startHotS);
			lastHotSeatText.setText(getString(R.string.game_last_move) + ": " + lastHotS);
		} else if (id == DIALOG_ONE_PLAYER_GAME) {
			// set the radio buttons according to previous settings
			setupAccoringToPreviousState(dialog.findViewById(R.id.dialog_one_player));
		}

		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Null arguments leave the stored value unchanged, so a login that reports no password keeps
	 * the previously stored one.
	 */
	private void setDefaultLogin(String user, String password) {
		SharedPreferences defaultSP = getDefaultSharedPrefs();
		Editor edit = defaultSP.edit();
		if (user != null) {
			edit.putString(DEFAULT_USER_NAME, user);
		}
		if (password != null) {
			edit.putString(DEFAULT_PASSWORD, password);
		}
		edit.commit();
	}

	/**
	 * Falls back to guest when no login has been stored.
	 */
	private CharSequence getDefaultUser() {
		SharedPreferences defaultSP = getDefaultSharedPrefs();
		return defaultSP.getString(DEFAULT_USER_NAME, "guest");
	}

	/**
	 * Falls back to an empty password when none has been stored.
	 */
	private CharSequence getDefaultPass() {
		SharedPreferences defaultSP = getDefaultSharedPrefs();
		return defaultSP.getString(DEFAULT_PASSWORD, "");
	}

	/**
	 * Restores the last color and level into the setup view and marks each level the player has
	 * beaten. It runs on every showing, so the listeners below are attached again each time and
	 * replace the earlier ones.
	 */
	private void setupAccoringToPreviousState(View v) {
		int previousColor = settingsStateHandler.getOnePlayerColor();
		String previousLevel = settingsStateHandler.getOnePlayerLevel();

		RadioButton black = (RadioButton) v.findViewById(R.id.radio_black);
		RadioButton white = (RadioButton) v.findViewById(R.id.radio_white);
		RadioButton monkey = (RadioButton) v.findViewById(R.id.radio0);
		RadioButton child = (RadioButton) v.findViewById(R.id.radio1);
		RadioButton beginner = (RadioButton) v.findViewById(R.id.radio2);
		RadioButton apprentice = (RadioButton) v.findViewById(R.id.radio3);
		RadioButton adept = (RadioButton) v.findViewById(R.id.radio4);
		RadioButton veteran = (RadioButton) v.findViewById(R.id.radio_veteran);
		RadioButton recruit = (RadioButton) v.findViewById(R.id.radio_recruit);

		RadioButton expert = (RadioButton) v.findViewById(R.id.radio5);
		RadioButton master = (RadioButton) v.findViewById(R.id.radio6);
		RadioButton grandMaster = (RadioButton) v.findViewById(R.id.radio7);

		// 0 selects black; every other value selects white, which matches the 1 saved for white.
		if (previousColor == 0) {
			black.setChecked(true);
			white.setChecked(false);
		} else {
			black.setChecked(false);
			white.setChecked(true);
		}

		// Starts from no level checked, so an unknown or empty stored level leaves none selected.
		uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);

		// Each level button clears all ten and then checks itself, which keeps at most one level
		// selected across all the buttons.
		monkey.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				monkey.setChecked(true);
			}
		});
		child.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				child.setChecked(true);
			}
		});
		beginner.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				beginner.setChecked(true);
			}
		});
		apprentice.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				apprentice.setChecked(true);
			}
		});
		adept.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				adept.setChecked(true);
			}
		});
		expert.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				expert.setChecked(true);
			}
		});
		master.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				master.setChecked(true);
			}
		});
		grandMaster.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				grandMaster.setChecked(true);
			}
		});
		veteran.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				veteran.setChecked(true);
			}
		});
		recruit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				uncheckAll(monkey, child, beginner, apprentice, adept, expert, master, grandMaster, veteran, recruit);
				recruit.setChecked(true);
			}
		});

		// The stored string must match one of these ten names exactly, in lower case.
		if (previousLevel.equals("monkey")) {
			monkey.setChecked(true);
		} else if (previousLevel.equals("child")) {
			child.setChecked(true);
		} else if (previousLevel.equals("beginner")) {
			beginner.setChecked(true);
		} else if (previousLevel.equals("apprentice")) {
			apprentice.setChecked(true);
		} else if (previousLevel.equals("adept")) {
			adept.setChecked(true);
		} else if (previousLevel.equals("expert")) {
			expert.setChecked(true);
		} else if (previousLevel.equals("master")) {
			master.setChecked(true);
		} else if (previousLevel.equals("grandmaster")) {
			grandMaster.setChecked(true);
		} else if (previousLevel.equals("recruit")) {
			recruit.setChecked(true);
		} else if (previousLevel.equals("veteran")) {
			veteran.setChecked(true);
		}

		// A stored win count above 0 for a level shows the ok mark beside it; otherwise the not-ok
		// mark is shown.
		int monkeyWins = getDefaultSharedPrefs().getInt("MONKEY_PLAYER_WON", 0);
		if (monkeyWins > 0) {
			((ImageView) v.findViewById(R.id.check_monkey)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_monkey)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int childWins = getDefaultSharedPrefs().getInt("CHILD_PLAYER_WON", 0);
		if (childWins > 0) {
			((ImageView) v.findViewById(R.id.check_child)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_child)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int beginnerWins = getDefaultSharedPrefs().getInt("BEGINNER_PLAYER_WON", 0);
		if (beginnerWins > 0) {
			((ImageView) v.findViewById(R.id.check_beginner)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_beginner)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int apprenticeWins = getDefaultSharedPrefs().getInt("APPRENTICE_PLAYER_WON", 0);
		if (apprenticeWins > 0) {
			((ImageView) v.findViewById(R.id.check_apprentice)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_apprentice)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int adeptWins = getDefaultSharedPrefs().getInt("ADEPT_PLAYER_WON", 0);
		if (adeptWins > 0) {
			((ImageView) v.findViewById(R.id.check_adept)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_adept)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int grandWins = getDefaultSharedPrefs().getInt("GRANDMASTER_PLAYER_WON", 0);
		if (grandWins > 0) {
			((ImageView) v.findViewById(R.id.check_grandmaster)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_grandmaster)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int masterWins = getDefaultSharedPrefs().getInt("MASTER_PLAYER_WON", 0);
		if (masterWins > 0) {
			((ImageView) v.findViewById(R.id.check_master)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_master)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int expertWins = getDefaultSharedPrefs().getInt("EXPERT_PLAYER_WON", 0);
		if (expertWins > 0) {
			((ImageView) v.findViewById(R.id.check_expert)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_expert)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int recruitWins = getDefaultSharedPrefs().getInt("RECRUIT_PLAYER_WON", 0);
		if (recruitWins > 0) {
			((ImageView) v.findViewById(R.id.check_recruit)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_recruit)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

		int veteranWins = getDefaultSharedPrefs().getInt("VETERAN_PLAYER_WON", 0);
		if (veteranWins > 0) {
			((ImageView) v.findViewById(R.id.check_veteran)).setImageDrawable(getResources().getDrawable(R.drawable.checkok));
		} else {
			((ImageView) v.findViewById(R.id.check_veteran)).setImageDrawable(getResources().getDrawable(R.drawable.checknok));
		}

	}

	/**
	 * Clears all ten level buttons; the order of the calls has no effect.
	 */
	private void uncheckAll(RadioButton monkey, RadioButton child, RadioButton beginner, RadioButton apprentice, RadioButton adept, RadioButton expert, RadioButton master,
			RadioButton grandMaster, RadioButton veteran, RadioButton recruit) {
		monkey.setChecked(false);
		child.setChecked(false);
		beginner.setChecked(false);
		apprentice.setChecked(false);
		adept.setChecked(false);
		expert.setChecked(false);
		master.setChecked(false);
		grandMaster.setChecked(false);
		veteran.setChecked(false);
		recruit.setChecked(false);
	}

	private boolean newVersionExists;

	/**
	 * Runs the update check off the main thread, then decides on the main thread whether to show
	 * the update dialog.
	 */
	private class NewVersionCheckTask extends AsyncTask<Object, Void, Object[]> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these steps, so
		 * the write is visible when it is read.
		 */
		private boolean newVersionIsThere = false;
		@Override
		protected Object[] doInBackground(Object... params) {
			boolean checkForNewVersion = GameUtil.checkForNewVersion(getApplicationContext(), getVersionName());
			if (checkForNewVersion) {
				newVersionIsThere = true;
			}
			// The returned array is empty; the outcome travels through the field instead.
			return new Object[0];
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// All four conditions must hold: no other prompt on this start, an update exists, the
			// activity is resumed, and it is not finishing.
			if (showNewVersionDialog && newVersionIsThere && activityIsShowing && !isFinishing()) {
				showDialog(DIALOG_NEW_VERSION);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		activityIsShowing  = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied on each resume, so a change made in the options screen takes effect on return.
		if (getDefaultSharedPrefs().getBoolean("fullscreen", false)) {
			GameUtil.hideStatusBar(this);
		} else {
			GameUtil.showStatusBar(this);
		}

		// The handler outlives pauses, and the singleton is fetched with it on every resume.
		if (handler == null) {
			handler = new FICSHandler(this);
		}

		ficsCommunication = FICSCommunicationImpl.getInstance(handler);
		
		activityIsShowing = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Decides the name, password and login mode for one attempt, and rejects names shorter than 3
	 * or longer than 17 characters with the alert dialog. Any existing session is logged out
	 * first.
	 */
	private boolean checkUserAndPassword(String username, String password) {
		boolean proceed = true;
		if (ficsCommunication != null) {
			Logger.log("Logging out!");
			ficsCommunication.logOut();
		}

		// Initial values ->login as guest
		String testUser = "guest";
		// Blank counts as absent, so testUser and testPass keep guest and empty in that case.
		if (username != null && !username.trim().equals("")) {
			testUser = username;
		}
		String testPass = "";
		if (password != null && !password.trim().equals("")) {
			testPass = password;
		}

		// A blank name gives guest. A name plus password with a non-guest name gives a password
		// login. Guest with a password, or any name without one, gives a guest login under that
		// name with a null password.
		if (username != null && !username.trim().equals("")) {
			if (password != null && !password.trim().equals("")) {
				if (!username.toLowerCase().equals("guest")) {
					logInWithPassword = true;
					this.username = testUser;
					this.password = testPass;
				} else {
					// a guest login never uses a password
					this.username = testUser;
					this.password = null;
				}
			} else {
				this.username = testUser;
				this.password = null;
			}
		} else {
			this.username = "guest";
			this.password = null;
			testUser = "guest";
		}

		// testUser is never null here, so the range check always runs: ab (2 characters) and any
		// 18-character name fail, while guest (5) passes. The fields set above stay set even on
		// failure.
		if (testUser != null && (testUser.length() < 3 || testUser.length() > 17)) {

			alertMessage = getString(R.string.incorrect_name_length);
			proceed = false;
			ficsState = NOT_CONNECTED;
			if (!isFinishing()) {
				showDialog(DIALOG_ALERT_MESSAGE);
			}
		}
		
		return proceed;
	}
	
	/**
	 * The dialog is cancelable with this activity as its cancel listener, so onCancel can abort.
	 * The state is set to CONNECTING and abortLogin is reset on the UI thread before the worker
	 * starts, so a cancel or a callback that comes first is not undone.
	 */
	private void showLoginProgress() {
		ficsState = CONNECTING;
		abortLogin = false;
		// Arguments: an empty title, indeterminate progress, cancelable, and this activity as the
		// cancel listener.
		loginProgressDialog = ProgressDialog.show(this, "", getString(R.string.connecting), true, true, this);
		Thread thread = new Thread() {
			public void run() {
				// The blocking connect runs on the worker; its outcome is reported later through
				// this class's callback methods.
				ficsCommunication.connectToFICS(handler);
				
				super.run();
			}
		};
		thread.start();
	}

	/**
	 * Called after a successful login. If the user cancelled meanwhile, the new session is logged
	 * out. Otherwise the state moves on, the credentials are stored as the next defaults, and
	 * setDefaults is sent to the server.
	 */
	public void loggedIn(String user, String pass) {
		if (abortLogin) {
			Logger.log("LOGGING OUT1");
			ficsCommunication.logOut();
		} else {
			ficsState = LOGGED_IN;
			username = user;
			setDefaultLogin(user, pass);
			
			if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
				loginProgressDialog.dismiss();
			}
			ficsCommunication.setDefaults();
		}
	}

	/**
	 * Second stage: the connection is up, so this sends the password or guest login chosen
	 * earlier, then moves to LOGGING_IN once the request is issued.
	 */
	public void connectedToFICS() {
		if (abortLogin) {
			Logger.log("LOGGING OUT2");
			ficsCommunication.logOut();
		} else {
			if (loginProgressDialog != null) {
				loginProgressDialog.setMessage(getString(R.string.logging_in));
			}
			
			if (logInWithPassword) {
				ficsCommunication.login(username, password);
			} else {
				ficsCommunication.loginAsGuest(username);
			}
			ficsState = LOGGING_IN;
			
		}
	}

	/**
	 * Any connection failure ends the attempt. The message is set first so onPrepareDialog shows
	 * it, the progress dialog is dismissed, and the state returns to NOT_CONNECTED.
	 */
	public void communicationError() {
		alertMessage = getString(R.string.connection_error);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * Called when the progress dialog is cancelled. In CONNECTING it logs out before aborting; in
	 * LOGGING_IN it only aborts. In both cases abortLogin makes late callbacks log out, and in any
	 * other state nothing happens.
	 */
	public void onCancel(DialogInterface dialog) {
		if (ficsState == CONNECTING) {
			abortLogin  = true;
			if (loginProgressDialog != null) {
				loginProgressDialog.dismiss();
			}
			ficsCommunication.logOut();
			ficsState  = NOT_CONNECTED;
			ficsCommunication.abort();
		} else if (ficsState == LOGGING_IN) {
			abortLogin  = true;
			if (loginProgressDialog != null) {
				loginProgressDialog.dismiss();
			}
			ficsState  = NOT_CONNECTED;
			ficsCommunication.abort();
		}
	}

	/**
	 * The message puts the returned name before the localized text, then follows the same error
	 * path as communicationError.
	 */
	public void alreadyRegistered(String user) {
		alertMessage = user + " " + getString(R.string.already_registered);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * Same error path as communicationError, with the invalid-password message.
	 */
	public void invalidPassword() {
		alertMessage = getString(R.string.invalid_password);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * Same error path as communicationError, with the incorrect-username message.
	 */
	public void incorrectUserName() {
		alertMessage = getString(R.string.incorrect_username);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * Last step of the login. Unless the user cancelled, it opens FICSActivity with the user name
	 * and adds the password only when it is not blank, so a guest login sends none.
	 */
	public void blockSet() {
		Logger.log("SETTIGN BLOCK. Now starting FICSActivity");
		
		if (abortLogin) {
			Logger.log("LOGGING OUT3");
			ficsCommunication.logOut();
		} else {
			Intent i = new Intent(getApplicationContext(), FICSActivity.class);
			
			i.putExtra("username", username);
			
			if (password != null && !password.trim().equals("")) {
				i.putExtra("password", password);
			}
			startActivity(i);
		}
	}

	/**
	 * The message template receives the current user name through String.format before the usual
	 * error path runs.
	 */
	public void userBanned() {
		alertMessage = String.format(getString(R.string.user_banned), username);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * Like userBanned, the current user name is formatted into the message before the error path
	 * runs.
	 */
	public void userAlreadyLoggedIn() {
		alertMessage = String.format(getString(R.string.already_logged_in), username);
		if (loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
		ficsState = NOT_CONNECTED;
		if (!isFinishing()) {
			showDialog(DIALOG_ALERT_MESSAGE);
		}
	}

	/**
	 * This and the game, match and list callbacks below are required by the callback interface but
	 * have nothing to do on this screen, so they leave all state unchanged.
	 */
	public void drawDeclined() {
	}

	public void drawRequested() {
	}

	public void abortDeclined() {
	}

	public void abortRequested() {
	}

	public void matchOfferAccepted() {
	}

	public void matchOfferDeclined() {
	}

	public void matchOfferDeclinedWithCounterProposal(String counterProposalOfOpponent) {
	}

	public void matchOfferWithdrawn() {
	}

	public void matchOffer(String matchInfo) {
	}

	public void newObserveMove(Style12Data style12Data) {

	}

	public void gameEnded(GameEnded gameEnded) {
	}

	public void newGameMove(Style12Data style12Data) {
	}

	public void ratingHistory(List<String> ratingHistoryList) {
	}

	public void historyForUser(List<HistoryItem> historyForUser) {
	}

	public void viewableGames(List<ViewableGame> viewableGames) {
	}

	public void opponantSays(String[] says) {
	}

	public void noRatingHistoryForType() {
	}

	public void newGameWithUserRank(String userRank) {
	}

	public void userNotLoggedIn() {
	}

	public void chatUserNotLoggedIn() {
	}

	public void fingerData(FingerData fingerData) {
	}

	public void playerList(List<FICSPlayer> playerList){
	}
	
	public void seekNotAvailable() {
	}

	/**
	 * Drops the messages when chat is turned off (it is on by default); otherwise hands them to
	 * the chat manager along with the logged-in user's name.
	 */
	public void chatMessage(String[] messages){
		boolean chatEnabled = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("chatEnabled", true);
		if (!chatEnabled) {
			return;
		}
		ChatManager.getInstance().messageReceived(messages, username, getApplicationContext());
	}

	/**
	 * Game offers and password changes need no handling on this screen.
	 */
	public void gameOffers(List<GameOffer> gameOffers) {

	}

	public void passwordChanged() {

	}
	
}
