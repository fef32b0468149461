/*
 * Shows the player's saved statistics on one screen and lets them reset those statistics. onCreate
 * first reads the screen width into mWidth, because every text size, button size and margin here
 * is a fraction of it. It then fills the rank, game counts, time played and per-level results from
 * the default SharedPreferences, reached through a lazily cached instance. The reset button opens
 * a confirmation dialog, and resetStats zeroes the same keys that the setters read. It then reruns
 * those setters, so the screen matches the stored values without restarting the activity.
 */
package cc.chess.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.util.GameUtil;

import java.math.BigDecimal;

/**
 * The activity is the click listener for both of its buttons, and onClick tells them apart by view
 * id.
 */
public class StatsActivity extends Activity implements OnClickListener {

	/** Dialog id for confirming the stats reset. */
	private static final int DIALOG_REALLY_RESET = 1;

	/** Flag for saving the game state in bundle. */
	public static final String STATE_GAME_STARTED_TIME_ONE_P = "state_level_started1";
	/** Flag for saving the game state in bundle. */
	public static final String STATE_GAME_STARTED_TIME_TWO_P = "state_level_started2";
	/** Flag for saving the game state in bundle. */
	public static final String STATE_LAST_MOVE_TIME_ONE_P = "state_level_last1";
	/** Flag for saving the game state in bundle. */
	public static final String STATE_LAST_MOVE_TIME_TWO_P = "state_level_last2";
	
	
	/**
	 * Filled on first use by getDefaultSharedPrefs and then reused, so every setter and resetStats
	 * work on the same preferences instance.
	 */
	private SharedPreferences defaultSharedPreferences;
	
	/**
	 * Screen width in pixels, 0 until onCreate sets it; every size derived from it would be 0 if a
	 * setter ran before that.
	 */
	private int mWidth = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stats);
		
		// get screen width
		mWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

		// The heading is sized from the width: on a 720 px wide screen the text is 720 / 16 = 45
		// px and the row is 720 / 8 = 90 px high.
		TextView label = (TextView)findViewById(R.id.setting_one_player_black_or_white);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 16);
		
		// make the label fill the width and set its height
		ViewGroup.LayoutParams params = label.getLayoutParams();
		params.width = LayoutParams.FILL_PARENT;
		params.height = mWidth / 8;
		label.setLayoutParams(params);
		
		// These run after mWidth is set because each of them sizes its text views from it.
		setRank();
		setGamesPlayed();
		setOnlineGamesPlayed();
		setTimePlayed();
		
		setGameStats();
		
		final Button buttonReset = (Button)findViewById(R.id.button_reset_stats);
		buttonReset.setOnClickListener(this);
		
		final Button buttonBack = (Button)findViewById(R.id.button_back_stats);
		buttonBack.setOnClickListener(this);

		// Buttons are sized here after their listeners are attached; the two steps are
		// independent, and both need the inflated layout.
		modifyButtons();

		// The cast inside this call needs both dividers to sit directly in a LinearLayout.
		addMarginsToDivider();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		// Fullscreen is re-read on every resume rather than once, so a change made elsewhere in
		// the preferences takes effect when the user returns here. This read goes straight to
		// PreferenceManager, not through the cached field.
		super.onResume();
		
		// check if we are in fullscreen mode or not
		boolean fullscreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false);
		if (fullscreen) {
			GameUtil.hideStatusBar(this);
		} else {
			GameUtil.showStatusBar(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		// Only calls through to the base class, adding no behaviour of its own.
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
	}


	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Calls the base implementation only; the sizes computed in onCreate from mWidth are not
		// recalculated here.
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Fills the per-level table. Each level has three integer keys, PREFIX_PLAYER_WON, PREFIX_DRAW
	 * and PREFIX_PLAYER_LOST, and four views: wins, draws, losses and win percent. All cells use
	 * mWidth / 28 px text, for example 25 px on a 720 px wide screen, because integer division
	 * drops the fraction.
	 */
	private void setGameStats() {
		
		// labels
		TextView difficulty = (TextView)findViewById(R.id.difficulty_text);
		difficulty.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);

		TextView wins = (TextView)findViewById(R.id.wins_text);
		wins.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView draws = (TextView)findViewById(R.id.draws_text);
		draws.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView losses = (TextView)findViewById(R.id.losses_text);
		losses.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView percent= (TextView)findViewById(R.id.win_percent_text);
		percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView levelMonkey = (TextView)findViewById(R.id.level_monkey_text);
		levelMonkey.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level1 = (TextView)findViewById(R.id.level_beginner_text);
		level1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level2 = (TextView)findViewById(R.id.level_child_text);
		level2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level3 = (TextView)findViewById(R.id.level_apprentice_text);
		level3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level4 = (TextView)findViewById(R.id.level_adept_text);
		level4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level5 = (TextView)findViewById(R.id.level_recruit_text);
		level5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level6 = (TextView)findViewById(R.id.level_veteran_text);
		level6.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level7 = (TextView)findViewById(R.id.level_expert_text);
		level7.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level8 = (TextView)findViewById(R.id.level_master_text);
		level8.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		TextView level9 = (TextView)findViewById(R.id.level_grand_master_text);
		level9.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// Missing keys read as 0, so a level that was never played, or one that was reset, falls
		// into the "no stats" branch below.
		int won0 = getDefaultSharedPrefs().getInt("MONKEY_PLAYER_WON", 0);
		int draw0 = getDefaultSharedPrefs().getInt("MONKEY_DRAW", 0);
		int lost0 = getDefaultSharedPrefs().getInt("MONKEY_PLAYER_LOST", 0);
		TextView stats0 = (TextView)findViewById(R.id.monkey_win_percent);
		stats0.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins0 = (TextView)findViewById(R.id.monkey_wins);
		s_wins0.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws0 = (TextView)findViewById(R.id.monkey_draws);
		s_draws0.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses0 = (TextView)findViewById(R.id.monkey_lost);
		s_losses0.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		// if no stats yet
		if (won0 == 0 && draw0 == 0 && lost0 == 0) {
			
			// With no games at this level, every cell shows a dash. This branch also keeps the
			// division below from seeing a total of 0, since 0 / 0 would give NaN and new
			// BigDecimal(NaN) throws NumberFormatException.
			s_wins0.setText("-");
			s_draws0.setText("-");
			s_losses0.setText("-");
			
			stats0.setText("-");
			
		} else {
			
			// The counts are widened to double so the division is not integer division. With ints,
			// 2 / 3 would give 0.
			double win0 = won0;
			double draw0f = draw0;
			double lost0f = lost0;
			// The win share counts draws in the total. For example, won 2, draw 1 and lost 0 gives
			// 2 / 3 = 0.6667, which becomes 66.67 after the multiply by 100.
			double winPercent0 = win0 / (draw0f + win0 + lost0f);
			winPercent0 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent0 = new BigDecimal(winPercent0);
			// Rounds to scale 0 with HALF_UP, so 66.67 becomes 67, 50.5 becomes 51 and 33.33
			// becomes 33.
			roundedPercent0 = roundedPercent0.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins0.setText("" + won0);
			s_draws0.setText("" + draw0);
			s_losses0.setText("" + lost0);
			
			// doubleValue of a whole number prints with a trailing ".0", for example "67.0". The
			// substring below drops those last two characters, giving "67%".
			String percentText0 = "" + roundedPercent0.doubleValue();
			// get rid of ".0"
			stats0.setText(percentText0.substring(0, percentText0.length() - 2) + "%");
		}

		
		// Same steps as the block above, using the CHILD_ keys and the child_ views.
		int won1 = getDefaultSharedPrefs().getInt("CHILD_PLAYER_WON", 0);
		int draw1 = getDefaultSharedPrefs().getInt("CHILD_DRAW", 0);
		int lost1 = getDefaultSharedPrefs().getInt("CHILD_PLAYER_LOST", 0);
		TextView stats1 = (TextView)findViewById(R.id.child_win_percent);
		stats1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins1 = (TextView)findViewById(R.id.child_wins);
		s_wins1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws1 = (TextView)findViewById(R.id.child_draws);
		s_draws1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses1 = (TextView)findViewById(R.id.child_lost);
		s_losses1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		// if no stats yet
		if (won1 == 0 && draw1 == 0 && lost1 == 0) {
			
			stats1.setText("-");
			
			s_wins1.setText("-");
			s_draws1.setText("-");
			s_losses1.setText("-");
			
		} else {
			
			double win1 = won1;
			double draw1f = draw1;
			double lost1f = lost1;
			double winPercent1 = win1 / (draw1f + win1 + lost1f);
			winPercent1 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent1 = new BigDecimal(winPercent1);
			roundedPercent1 = roundedPercent1.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins1.setText("" + won1);
			s_draws1.setText("" + draw1);
			s_losses1.setText("" + lost1);
			
			String percentText1 = "" + roundedPercent1.doubleValue();
			// get rid of ".0"
			stats1.setText(percentText1.substring(0, percentText1.length() - 2) + "%");
		}
		
		
		// Same steps for the BEGINNER_ keys and the beginner_ views.
		int won2 = getDefaultSharedPrefs().getInt("BEGINNER_PLAYER_WON", 0);
		int draw2 = getDefaultSharedPrefs().getInt("BEGINNER_DRAW", 0);
		int lost2 = getDefaultSharedPrefs().getInt("BEGINNER_PLAYER_LOST", 0);
		TextView stats2 = (TextView)findViewById(R.id.beginner_win_percent);
		stats2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins2 = (TextView)findViewById(R.id.beginner_wins);
		s_wins2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws2 = (TextView)findViewById(R.id.beginner_draws);
		s_draws2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses2 = (TextView)findViewById(R.id.beginner_lost);
		s_losses2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);

		
		
		// if no stats yet
		if (won2 == 0 && draw2 == 0 && lost2 == 0) {
			
			stats2.setText("-");
			
			s_wins2.setText("-");
			s_draws2.setText("-");
			s_losses2.setText("-");
			
		} else {
			
			double win2 = won2;
			double draw2f = draw2;
			double lost2f = lost2;
			double winPercent2 = win2 / (draw2f + win2 + lost2f);
			winPercent2 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent2 = new BigDecimal(winPercent2);
			roundedPercent2 = roundedPercent2.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins2.setText("" + won2);
			s_draws2.setText("" + draw2);
			s_losses2.setText("" + lost2);
			
			String percentText2 = "" + roundedPercent2.doubleValue();
			// get rid of ".0"
			stats2.setText(percentText2.substring(0, percentText2.length() - 2) + "%");
		}
		
		
		// Same steps for the APPRENTICE_ keys and the apprentice_ views.
		int won3 = getDefaultSharedPrefs().getInt("APPRENTICE_PLAYER_WON", 0);
		int draw3 = getDefaultSharedPrefs().getInt("APPRENTICE_DRAW", 0);
		int lost3 = getDefaultSharedPrefs().getInt("APPRENTICE_PLAYER_LOST", 0);
		TextView stats3 = (TextView)findViewById(R.id.apprentice_win_percent);
		stats3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins3 = (TextView)findViewById(R.id.apprentice_wins);
		s_wins3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws3 = (TextView)findViewById(R.id.apprentice_draws);
		s_draws3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses3 = (TextView)findViewById(R.id.apprentice_lost);
		s_losses3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won3 == 0 && draw3 == 0 && lost3 == 0) {
			
			stats3.setText("-");
			
			s_wins3.setText("-");
			s_draws3.setText("-");
			s_losses3.setText("-");
			
		} else {
			
			double win3 = won3;
			double draw3f = draw3;
			double lost3f = lost3;
			double winPercent3 = win3 / (draw3f + win3 + lost3f);
			winPercent3 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent3 = new BigDecimal(winPercent3);
			roundedPercent3 = roundedPercent3.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins3.setText("" + won3);
			s_draws3.setText("" + draw3);
			s_losses3.setText("" + lost3);
			
			String percentText3 = "" + roundedPercent3.doubleValue();
			// get rid of ".0"
			stats3.setText(percentText3.substring(0, percentText3.length() - 2) + "%");
		}
		
		
		// RECRUIT_ keys fill the recruit_ views. Each block pairs keys and views by its own
		// prefix, not by the order of the level label variables above.
		int won4 = getDefaultSharedPrefs().getInt("RECRUIT_PLAYER_WON", 0);
		int draw4 = getDefaultSharedPrefs().getInt("RECRUIT_DRAW", 0);
		int lost4 = getDefaultSharedPrefs().getInt("RECRUIT_PLAYER_LOST", 0);
		TextView stats4 = (TextView)findViewById(R.id.recruit_win_percent);
		stats4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins4 = (TextView)findViewById(R.id.recruit_wins);
		s_wins4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws4 = (TextView)findViewById(R.id.recruit_draws);
		s_draws4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses4 = (TextView)findViewById(R.id.recruit_lost);
		s_losses4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won4 == 0 && draw4 == 0 && lost4 == 0) {
			
			stats4.setText("-");
			
			s_wins4.setText("-");
			s_draws4.setText("-");
			s_losses4.setText("-");
			
		} else {
			
			double win4 = won4;
			double draw4f = draw4;
			double lost4f = lost4;
			double winPercent4 = win4 / (draw4f + win4 + lost4f);
			winPercent4 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent4 = new BigDecimal(winPercent4);
			roundedPercent4 = roundedPercent4.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins4.setText("" + won4);
			s_draws4.setText("" + draw4);
			s_losses4.setText("" + lost4);
			
			String percentText4 = "" + roundedPercent4.doubleValue();
			// get rid of ".0"
			stats4.setText(percentText4.substring(0, percentText4.length() - 2) + "%");
		}
		
		
		// ADEPT_ keys fill the adept_ views, following the same rounding and dash rules.
		int won5 = getDefaultSharedPrefs().getInt("ADEPT_PLAYER_WON", 0);
		int draw5 = getDefaultSharedPrefs().getInt("ADEPT_DRAW", 0);
		int lost5 = getDefaultSharedPrefs().getInt("ADEPT_PLAYER_LOST", 0);
		TextView stats5 = (TextView)findViewById(R.id.adept_win_percent);
		stats5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins5 = (TextView)findViewById(R.id.adept_wins);
		s_wins5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws5 = (TextView)findViewById(R.id.adept_draws);
		s_draws5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses5 = (TextView)findViewById(R.id.adept_lost);
		s_losses5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won5 == 0 && draw5 == 0 && lost5 == 0) {
			
			stats5.setText("-");
			
			s_wins5.setText("-");
			s_draws5.setText("-");
			s_losses5.setText("-");
			
		} else {
			
			double win5 = won5;
			double draw5f = draw5;
			double lost5f = lost5;
			double winPercent5 = win5 / (draw5f + win5 + lost5f);
			winPercent5 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent5 = new BigDecimal(winPercent5);
			roundedPercent5 = roundedPercent5.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins5.setText("" + won5);
			s_draws5.setText("" + draw5);
			s_losses5.setText("" + lost5);
			
			String percentText5 = "" + roundedPercent5.doubleValue();
			// get rid of ".0"
			stats5.setText(percentText5.substring(0, percentText5.length() - 2) + "%");
		}
		
		
		// Same steps for the VETERAN_ keys and the veteran_ views.
		int won6 = getDefaultSharedPrefs().getInt("VETERAN_PLAYER_WON", 0);
		int draw6 = getDefaultSharedPrefs().getInt("VETERAN_DRAW", 0);
		int lost6 = getDefaultSharedPrefs().getInt("VETERAN_PLAYER_LOST", 0);
		TextView stats6 = (TextView)findViewById(R.id.veteran_win_percent);
		stats6.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins6 = (TextView)findViewById(R.id.veteran_wins);
		s_wins6.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws6 = (TextView)findViewById(R.id.veteran_draws);
		s_draws6.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses6 = (TextView)findViewById(R.id.veteran_lost);
		s_losses6.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won6 == 0 && draw6 == 0 && lost6 == 0) {
			
			stats6.setText("-");
			
			s_wins6.setText("-");
			s_draws6.setText("-");
			s_losses6.setText("-");
			
		} else {
			
			double win6 = won6;
			double draw6f = draw6;
			double lost6f = lost6;
			double winPercent6 = win6 / (draw6f + win6 + lost6f);
			winPercent6 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent6 = new BigDecimal(winPercent6);
			roundedPercent6 = roundedPercent6.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins6.setText("" + won6);
			s_draws6.setText("" + draw6);
			s_losses6.setText("" + lost6);
			
			String percentText6 = "" + roundedPercent6.doubleValue();
			// get rid of ".0"
			stats6.setText(percentText6.substring(0, percentText6.length() - 2) + "%");
		}
		
		
		// Same steps for the EXPERT_ keys and the expert_ views.
		int won7 = getDefaultSharedPrefs().getInt("EXPERT_PLAYER_WON", 0);
		int draw7 = getDefaultSharedPrefs().getInt("EXPERT_DRAW", 0);
		int lost7 = getDefaultSharedPrefs().getInt("EXPERT_PLAYER_LOST", 0);
		TextView stats7 = (TextView)findViewById(R.id.expert_win_percent);
		stats7.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins7 = (TextView)findViewById(R.id.expert_wins);
		s_wins7.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws7 = (TextView)findViewById(R.id.expert_draws);
		s_draws7.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses7 = (TextView)findViewById(R.id.expert_lost);
		s_losses7.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won7 == 0 && draw7 == 0 && lost7 == 0) {
			
			stats7.setText("-");
			
			s_wins7.setText("-");
			s_draws7.setText("-");
			s_losses7.setText("-");
			
		} else {
			
			double win7 = won7;
			double draw7f = draw7;
			double lost7f = lost7;
			double winPercent7 = win7 / (draw7f + win7 + lost7f);
			winPercent7 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent7 = new BigDecimal(winPercent7);
			roundedPercent7 = roundedPercent7.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins7.setText("" + won7);
			s_draws7.setText("" + draw7);
			s_losses7.setText("" + lost7);
			
			String percentText7 = "" + roundedPercent7.doubleValue();
			// get rid of ".0"
			stats7.setText(percentText7.substring(0, percentText7.length() - 2) + "%");
		}
		
		
		// Same steps for the MASTER_ keys and the master_ views.
		int won8 = getDefaultSharedPrefs().getInt("MASTER_PLAYER_WON", 0);
		int draw8 = getDefaultSharedPrefs().getInt("MASTER_DRAW", 0);
		int lost8 = getDefaultSharedPrefs().getInt("MASTER_PLAYER_LOST", 0);
		TextView stats8 = (TextView)findViewById(R.id.master_win_percent);
		stats8.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins8 = (TextView)findViewById(R.id.master_wins);
		s_wins8.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws8 = (TextView)findViewById(R.id.master_draws);
		s_draws8.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses8 = (TextView)findViewById(R.id.master_lost);
		s_losses8.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won8 == 0 && draw8 == 0 && lost8 == 0) {
			
			stats8.setText("-");
			
			s_wins8.setText("-");
			s_draws8.setText("-");
			s_losses8.setText("-");
			
		} else {
			
			double win8 = won8;
			double draw8f = draw8;
			double lost8f = lost8;
			double winPercent8 = win8 / (draw8f + win8 + lost8f);
			winPercent8 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent8 = new BigDecimal(winPercent8);
			roundedPercent8 = roundedPercent8.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins8.setText("" + won8);
			s_draws8.setText("" + draw8);
			s_losses8.setText("" + lost8);
			
			String percentText8 = "" + roundedPercent8.doubleValue();
			// get rid of ".0"
			stats8.setText(percentText8.substring(0, percentText8.length() - 2) + "%");
		}
		
		
		// The last level reads GRANDMASTER_ keys, written without an underscore, and fills the
		// grand_master_ views; resetStats clears the same spelling.
		int won9 = getDefaultSharedPrefs().getInt("GRANDMASTER_PLAYER_WON", 0);
		int draw9 = getDefaultSharedPrefs().getInt("GRANDMASTER_DRAW", 0);
		int lost9 = getDefaultSharedPrefs().getInt("GRANDMASTER_PLAYER_LOST", 0);
		TextView stats9 = (TextView)findViewById(R.id.grand_master_win_percent);
		stats9.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_wins9 = (TextView)findViewById(R.id.grand_master_wins);
		s_wins9.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_draws9 = (TextView)findViewById(R.id.grand_master_draws);
		s_draws9.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		TextView s_losses9 = (TextView)findViewById(R.id.grand_master_lost);
		s_losses9.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		
		// if no stats yet
		if (won9 == 0 && draw9 == 0 && lost9 == 0) {
			
			stats9.setText("-");
			
			s_wins9.setText("-");
			s_draws9.setText("-");
			s_losses9.setText("-");
			
		} else {
			
			double win9 = won9;
			double draw9f = draw9;
			double lost9f = lost9;
			double winPercent9 = win9 / (draw9f + win9 + lost9f);
			winPercent9 *= 100;
			// round to a whole percent
			BigDecimal roundedPercent9 = new BigDecimal(winPercent9);
			roundedPercent9 = roundedPercent9.setScale(0, BigDecimal.ROUND_HALF_UP);
			
			s_wins9.setText("" + won9);
			s_draws9.setText("" + draw9);
			s_losses9.setText("" + lost9);
			
			String percentText9 = "" + roundedPercent9.doubleValue();
			// get rid of ".0"
			stats9.setText(percentText9.substring(0, percentText9.length() - 2) + "%");
		}
	}


	
	/**
	 * Turns the stored play time in milliseconds into lines of days, hours, minutes and seconds. A
	 * unit is omitted when its part is 0, and it is singular when its part is exactly 1.
	 */
	private void setTimePlayed() {
		// defaults to 0
		final long playedTime = getDefaultSharedPrefs().getLong("timePlayed", 0);
		
		final TextView view = (TextView)findViewById(R.id.time_played);
		TextView viewLabel = (TextView)findViewById(R.id.time_played_label);
		viewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		// Whole seconds are derived first and each larger unit from the one below, so each unit's
		// part is a remainder. For example, 90,061,000 ms gives 90,061 s, 1,501 min, 25 h and 1
		// day, and the remainders are 1 h, 1 min and 1 s. That value is shown as "1 day,\n1
		// hour,\n1 minute,\n1 second".
		int secondsLong = (int) (playedTime / 1000);
		int min = secondsLong / 60;
		int hours = min / 60;
		int days = hours / 24;
		
		StringBuffer buffer = new StringBuffer();
		if (days != 0) {
			if (days > 1) {
				buffer.append(days + " " + getString(R.string.days));
			} else {
				buffer.append(days + " " + getString(R.string.day));
			}
			// A comma and line break are added only when some smaller unit will follow, so the
			// text never ends with a separator. For example, exactly 86,400,000 ms shows just "1
			// day".
			if (hours % 24 != 0 || (min % 60 != 0) || (secondsLong % 60 != 0)) {
				buffer.append(",\n");
			}
		}
		if (hours % 24 != 0) {
			if (hours % 24 > 1) {
				buffer.append((hours % 24) + " " + getString(R.string.hours));
			} else {
				buffer.append((hours % 24) + " " + getString(R.string.hour));
			}
			if ((min % 60 != 0) || (secondsLong % 60 != 0)) {
				buffer.append(",\n");
			}
		}
		if (min % 60 != 0) {
			if (min % 60 > 1) {
				buffer.append((min % 60) + " " + getString(R.string.minutes));
			} else {
				buffer.append((min % 60) + " " + getString(R.string.minute));
			}
			if (secondsLong % 60 != 0) {
				buffer.append(",\n");
			}
		}
		if ((secondsLong % 60) != 0) {
			if (secondsLong % 60 > 1) {
				buffer.append((secondsLong % 60) + " " + getString(R.string.seconds));
			} else {
				buffer.append((secondsLong % 60) + " " + getString(R.string.second));
			}
		}
		
		String timePlayedText = buffer.toString();
		
		// Under one second every part is 0 and the buffer stays empty, so a dash is shown instead.
		if (playedTime < 1000) {
			view.setText("-");
		} else {
			view.setText(timePlayedText);
		}
	}
	
	
	/**
	 * A stored count of 0, which is also the default for a missing key, shows as a dash rather
	 * than "0".
	 */
	private void setGamesPlayed() {
		final int gamesPlayed = getDefaultSharedPrefs().getInt("gamesPlayed", 0);
		
		final TextView view = (TextView)findViewById(R.id.games_played);
		TextView viewLabel = (TextView)findViewById(R.id.games_played_label);
		viewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		if (gamesPlayed == 0) {
			view.setText("-");
		} else {
			view.setText("" + gamesPlayed);
		}
	}
	
	
	/**
	 * Works like setGamesPlayed but reads the onlineGamesPlayed key and fills the online games
	 * views.
	 */
	private void setOnlineGamesPlayed() {
		final int gamesPlayed = getDefaultSharedPrefs().getInt("onlineGamesPlayed", 0);
		
		final TextView view = (TextView)findViewById(R.id.online_games_played);
		TextView viewLabel = (TextView)findViewById(R.id.online_games_played_label);
		viewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		
		if (gamesPlayed == 0) {
			view.setText("-");
		} else {
			view.setText("" + gamesPlayed);
		}
	}
	
	

	/**
	 * The rank defaults to "-". Only values longer than one character are upper-cased and passed
	 * to GameUtil.getLocalizedLevel, so the one-character dash is shown unchanged.
	 */
	private void setRank() {
		final String rank = getDefaultSharedPrefs().getString("rank", "-");
		
		String localizedRank = rank;
		if (rank.length() > 1) {
			localizedRank = GameUtil.getLocalizedLevel(localizedRank.toUpperCase(), getApplicationContext());
		}
		final TextView view = (TextView)findViewById(R.id.rank);
		view.setText("" + localizedRank);
		TextView viewLabel = (TextView)findViewById(R.id.rank_label);
		viewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth / 28);
	}



	/**
	 * Lazy cache for the default preferences; the first call stores the instance and later calls
	 * return it.
	 */
	private SharedPreferences getDefaultSharedPrefs() {
		if (defaultSharedPreferences == null) {
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return defaultSharedPreferences;
	}

	
	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are created once per id and reused by showDialog, so this runs only the
		// first time the reset confirmation is shown. Any other id returns null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		AlertDialog alert = null;
		switch (id) {
		case DIALOG_REALLY_RESET:

			builder = new AlertDialog.Builder(this);
			
			String message = getString(R.string.reset_stats_message);
			builder.setTitle(getString(R.string.reset_stats_title))
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// The dialog is closed before the reset so that the refreshed values
						// appear on the screen behind it.
						dialog.cancel();
						resetStats();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						dialog.cancel();
					}
				});
			alert = builder.create();

			break;
		default:
			break;
		}

		return alert;
	}
	
	
	/**
	 * Gives both dividers equal top and bottom margins of mWidth / 28, for example 25 px on a 720
	 * px wide screen. Left and right margins stay 0.
	 */
	private void addMarginsToDivider() {
		
		View dividerBot = findViewById(R.id.divider_bottom);
		LayoutParams params = (LinearLayout.LayoutParams) dividerBot.getLayoutParams();
		params.setMargins(0, mWidth / 28, 0, mWidth / 28);
		dividerBot.setLayoutParams(params);
		
		View dividerTop = findViewById(R.id.divider_top);
		LayoutParams params2 = (LinearLayout.LayoutParams) dividerTop.getLayoutParams();
		params2.setMargins(0, mWidth / 28, 0, mWidth / 28);
		dividerTop.setLayoutParams(params2);
	}
	
	
	/**
	 * Both buttons get the same size. On a 720 px wide screen the text is 720 / 24 = 30 px, the
	 * width is a third of the screen (240 px) and the height is 720 / 2 / 4 = 90 px.
	 */
	private void modifyButtons() {
		final Button buttonReset = (Button)findViewById(R.id.button_reset_stats);
		ViewGroup.LayoutParams params = buttonReset.getLayoutParams();
		
		// set text size
		float size = mWidth / 24;
		buttonReset.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		// set width & height
		int standardHeight = mWidth / 2 / 4;
		params.width = mWidth / 3;
		params.height = standardHeight;
		
		buttonReset.setLayoutParams(params);
		
		
		final Button buttonBack = (Button)findViewById(R.id.button_back_stats);
		// set text size
		buttonBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		ViewGroup.LayoutParams params2 = buttonBack.getLayoutParams();
		// set width & height
		params2.width = (mWidth / 3);
		params2.height = standardHeight;
		buttonBack.setLayoutParams(params2);
	}

	
	/**
	 * Writes 0 to every key that the setters read, across all ten level prefixes and the four
	 * summary keys, so every row afterwards shows a dash.
	 */
	private void resetStats() {
		
		final Editor editor = getDefaultSharedPrefs().edit();
		
		editor.putInt("gamesPlayed", 0);
		// Putting a null string removes the rank key, so setRank then falls back to its "-"
		// default.
		editor.putString("rank", null);
		editor.putLong("timePlayed", 0);
		editor.putInt("onlineGamesPlayed", 0);
		
		editor.putInt("MONKEY_PLAYER_WON", 0);
		editor.putInt("MONKEY_DRAW", 0);
		editor.putInt("MONKEY_PLAYER_LOST", 0);
		
		editor.putInt("CHILD_PLAYER_WON", 0);
		editor.putInt("CHILD_DRAW", 0);
		editor.putInt("CHILD_PLAYER_LOST", 0);
		
		editor.putInt("BEGINNER_PLAYER_WON", 0);
		editor.putInt("BEGINNER_DRAW", 0);
		editor.putInt("BEGINNER_PLAYER_LOST", 0);
		
		editor.putInt("APPRENTICE_PLAYER_WON", 0);
		editor.putInt("APPRENTICE_DRAW", 0);
		editor.putInt("APPRENTICE_PLAYER_LOST", 0);
		
		editor.putInt("RECRUIT_PLAYER_WON", 0);
		editor.putInt("RECRUIT_DRAW", 0);
		editor.putInt("RECRUIT_PLAYER_LOST", 0);
		
		editor.putInt("ADEPT_PLAYER_WON", 0);
		editor.putInt("ADEPT_DRAW", 0);
		editor.putInt("ADEPT_PLAYER_LOST", 0);
		
		editor.putInt("VETERAN_PLAYER_WON", 0);
		editor.putInt("VETERAN_DRAW", 0);
		editor.putInt("VETERAN_PLAYER_LOST", 0);
		
		editor.putInt("EXPERT_PLAYER_WON", 0);
		editor.putInt("EXPERT_DRAW", 0);
		editor.putInt("EXPERT_PLAYER_LOST", 0);
		
		editor.putInt("MASTER_PLAYER_WON", 0);
		editor.putInt("MASTER_DRAW", 0);
		editor.putInt("MASTER_PLAYER_LOST", 0);
		
		editor.putInt("GRANDMASTER_PLAYER_WON", 0);
		editor.putInt("GRANDMASTER_DRAW", 0);
		editor.putInt("GRANDMASTER_PLAYER_LOST", 0);
		
		
		
		// commit writes synchronously before the setters below re-read the same cached
		// preferences, so they see the zeroed values. The order of the refresh calls does not
		// matter because each one fills only its own views.
		editor.commit();
		
		setRank();
		setGamesPlayed();
		setTimePlayed();
		setGameStats();
		setOnlineGamesPlayed();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(final View clickedView) {
		// The confirmation is shown only while the activity is not finishing, since its window may
		// already be going away. The back button simply closes this screen.
		if (clickedView.getId() == R.id.button_reset_stats) {
			if (!isFinishing()) {
				showDialog(DIALOG_REALLY_RESET);
			}
		} else if (clickedView.getId() == R.id.button_back_stats) {
			finish();
		}
	};
	
}
