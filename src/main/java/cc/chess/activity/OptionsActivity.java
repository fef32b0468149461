/*
 * Lets the user view and change the game's stored settings: sound, vibration, move hints, board
 * orientation, chat, full screen, and the board and piece styles shown in a small 2x2 preview
 * board. Checkbox states are loaded from the default SharedPreferences at start and written back
 * together by saveAllValues. That happens only when the screen is left through the back key, the
 * back button or the full-version button. The board and piece spinners, by contrast, commit their
 * choice the moment an item is selected. Text sizes, button sizes and preview squares are all
 * computed from the display width in pixels, stored before any of the setup methods run. A
 * promotion-code box, shown only on certain days while ads are still enabled, can switch the
 * "showads" flag off.
 */
package cc.chess.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;

/**
 * The activity is its own click listener; onClick tells the three buttons apart by view id.
 */
public class OptionsActivity extends Activity implements OnClickListener{

	/**
	 * Display width in pixels, filled in onCreate and used as the base for every computed text and
	 * view size below; it must be set before the setup and modify methods are called, or they
	 * would all size to zero.
	 */
	private int mWidth = 0;
	/**
	 * Holds this activity for the fullscreen checkbox listener, which passes it to GameUtil.
	 */
	private OptionsActivity activity;

	/**
	 * Single preferences handle used for every read and write on this screen.
	 */
	private SharedPreferences defaultSharedPreferences;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.options);

		if(defaultSharedPreferences == null)
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The full-version button is hidden whenever GameUtil.showAds reports false for the
		// current preferences.
		if(!GameUtil.showAds(defaultSharedPreferences))
			findViewById(R.id.button_get_full_version).setVisibility(View.GONE);

		// The promotion box is shown only when the date check passes and "showads" is still true;
		// once a code has been accepted the flag is false and the box stays hidden.
		if(OptionsActivity.this.isPromotionDay()){
			this.findViewById(R.id.promotion_code_container).setVisibility(View.VISIBLE);
			boolean getAdsFree = defaultSharedPreferences.getBoolean("showads", true);
			if(!getAdsFree)
				this.findViewById(R.id.promotion_code_container).setVisibility(View.GONE);
		}
		else
			this.findViewById(R.id.promotion_code_container).setVisibility(View.GONE);

		mWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;


		TextView chooseSide = (TextView)findViewById(R.id.setting_one_player_black_or_white);
		// Sizes are in raw pixels: with a 480 px wide display the text is 480/16 = 30 px and the
		// row height below is 480/8 = 60 px.
		chooseSide.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/16);

		ViewGroup.LayoutParams layoutParams = chooseSide.getLayoutParams();
		layoutParams.width = android.widget.TableRow.LayoutParams.FILL_PARENT;
		layoutParams.height = mWidth/8;
		chooseSide.setLayoutParams(layoutParams);

		String calledFrom = getIntent().getStringExtra("calledFrom");
		// When opened from online play, the view-from-white option is hidden; any other or missing
		// caller keeps it visible.
		if(calledFrom != null && calledFrom.equals("onlinePlay"))
			findViewById(R.id.option_view_from_white_container).setVisibility(View.GONE);

		activity = this;

		boolean fullscreen = defaultSharedPreferences.getBoolean("fullscreen", false);
		// Applies the stored fullscreen choice immediately so this screen matches the rest of the
		// app.
		if(fullscreen)
			GameUtil.hideStatusBar(this);
		else
			GameUtil.showStatusBar(this);

		// The spinners, preview squares and checkboxes are set up here, after mWidth is known;
		// setValuesFromPreferences attaches the fullscreen listener only after setting the initial
		// check state.
		setupBoardAndPiecesSpinner();
		setupSquares();
		setValuesFromPreferences();		

		final Button buttonBack = (Button) findViewById(R.id.button_back_settings);
		final Button getFullVersion = (Button)findViewById(R.id.button_get_full_version);
		final Button okPromotionButton = (Button)findViewById(R.id.ok_promotion_button);

		getFullVersion.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		okPromotionButton.setOnClickListener(this);

		modifyButtons();
		modifyCheckBoxes();
	}

	/**
	 * Returns true only on a short fixed set of calendar days in one year and false on every other
	 * day.
	 */
	private boolean isPromotionDay(){
		Time now = new Time();
		now.setToNow();

		// Time.month counts from 0, so each month value here is one less than the usual calendar
		// month number.
		if(now.year == 2014 && ((now.month == 1 && now.monthDay == 28) || (now.month == 2 && (now.monthDay == 1 || now.monthDay == 2 || now.monthDay == 3 || now.monthDay == 4))))
			return true;
		else
			return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void modifyCheckBoxes(){

		TextView sound = (TextView)findViewById(R.id.option_sound_text);
		// Integer division: a 480 px width gives 480/28 = 17 px, and the same size is used for
		// every checkbox label below.
		sound.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView vibrate = (TextView)findViewById(R.id.option_vibrate_text);
		vibrate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView showPossibleMoves = (TextView)findViewById(R.id.option_show_possible_moves_text);
		showPossibleMoves.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView showOpeningMoves = (TextView)findViewById(R.id.option_show_opening_moves_text);
		showOpeningMoves.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView fullscreen = (TextView)findViewById(R.id.option_fullscreen_text);
		fullscreen.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView viewFromWhite = (TextView)findViewById(R.id.option_view_from_white_text);
		viewFromWhite.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView chat = (TextView)findViewById(R.id.option_chat_text);
		chat.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView confirmMoves = (TextView)findViewById(R.id.option_confirm_moves_text);
		confirmMoves.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);

		TextView flipPieces = (TextView)findViewById(R.id.option_flip_pieces_text);
		flipPieces.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/28);
	}

	private void modifyButtons(){

		final Button buttonBack = (Button) findViewById(R.id.button_back_settings);
		final ViewGroup.LayoutParams layoutParamsBack = buttonBack.getLayoutParams();
		// For a 480 px width the back button is 160 px wide and 480/2/4 = 60 px high; textSize is
		// 480/24 = 20 px, computed as an int before widening to float.
		final int minWidth = mWidth/3;
		final int minHeight = mWidth/2/4;
		final float textSize = mWidth/24;
		buttonBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		layoutParamsBack.width = minWidth;
		layoutParamsBack.height = minHeight;
		buttonBack.setLayoutParams(layoutParamsBack);

		final Button getFullVersion = (Button)findViewById(R.id.button_get_full_version);
		getFullVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		final ViewGroup.LayoutParams layoutParamsFullVersion = getFullVersion.getLayoutParams();
		// The full-version button gets the same width and height as the back button so the two
		// line up.
		layoutParamsFullVersion.width = mWidth/3;
		layoutParamsFullVersion.height = minHeight;
		getFullVersion.setLayoutParams(layoutParamsFullVersion);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch (keyCode ) {            
		case KeyEvent.KEYCODE_BACK:
			// The hardware back key saves the checkboxes before finishing; without this, checkbox
			// changes would be lost because nothing else saves them on exit.
			saveAllValues();
			finish();
			return true;    
		default:
			break;
		}

		// Keys other than back return false, meaning they are reported as unhandled.
		return false;
	}

	/**
	 * Copies each checkbox state into its preference key and writes them in one batch. The key
	 * names and defaults must match setValuesFromPreferences, and "chatEnabled" is also read by
	 * FICSHelpActivity. Board and piece choices are not included because their spinners have
	 * already stored them.
	 */
	private void saveAllValues() {		
		Editor ed = defaultSharedPreferences.edit();

		boolean sound = ((CheckBox)findViewById(R.id.option_sound)).isChecked();
		ed.putBoolean("sound", sound);

		boolean vibrate = ((CheckBox)findViewById(R.id.option_vibrate)).isChecked();
		ed.putBoolean("vibrate", vibrate);

		boolean showOpeningMoves = ((CheckBox)findViewById(R.id.option_show_opening_moves)).isChecked();
		ed.putBoolean("show_opening_toasts", showOpeningMoves);

		boolean showPossibleMoves = ((CheckBox)findViewById(R.id.option_show_possible_moves)).isChecked();
		ed.putBoolean("show_possible_moves", showPossibleMoves);

		boolean viewFromWhite = ((CheckBox)findViewById(R.id.option_view_from_white)).isChecked();
		ed.putBoolean("view_from_white", viewFromWhite);

		boolean confirmEveryMove = ((CheckBox)findViewById(R.id.option_confirm_moves)).isChecked();
		ed.putBoolean("confirm_every_move", confirmEveryMove);	

		boolean flipTopPieces = ((CheckBox)findViewById(R.id.option_flip_pieces)).isChecked();
		ed.putBoolean("flip_top_pieces", flipTopPieces);

		boolean fullscreen = ((CheckBox)findViewById(R.id.option_fullscreen)).isChecked();
		ed.putBoolean("fullscreen", fullscreen);

		boolean chatEnabled = ((CheckBox)findViewById(R.id.option_chat)).isChecked();
		ed.putBoolean("chatEnabled", chatEnabled);

		// commit writes synchronously, so the values are on disk before the caller calls finish.
		ed.commit();		
	}

	/**
	 * Mirrors saveAllValues key for key; the defaults here (most true, confirm moves, flip pieces
	 * and fullscreen false) apply when a key has never been saved.
	 */
	private void setValuesFromPreferences() {		
		boolean sound = defaultSharedPreferences.getBoolean("sound", true);
		((CheckBox)findViewById(R.id.option_sound)).setChecked(sound);

		boolean vibrate = defaultSharedPreferences.getBoolean("vibrate", true);
		((CheckBox)findViewById(R.id.option_vibrate)).setChecked(vibrate);

		boolean showOpeningMoves = defaultSharedPreferences.getBoolean("show_opening_toasts", true);
		((CheckBox)findViewById(R.id.option_show_opening_moves)).setChecked(showOpeningMoves);

		boolean showPossibleMoves = defaultSharedPreferences.getBoolean("show_possible_moves", true);
		((CheckBox)findViewById(R.id.option_show_possible_moves)).setChecked(showPossibleMoves);

		boolean viewFromWhite = defaultSharedPreferences.getBoolean("view_from_white", true);
		((CheckBox)findViewById(R.id.option_view_from_white)).setChecked(viewFromWhite);

		boolean confirmEveryMove = defaultSharedPreferences.getBoolean("confirm_every_move", false);
		((CheckBox)findViewById(R.id.option_confirm_moves)).setChecked(confirmEveryMove);	

		boolean chatEnabled = defaultSharedPreferences.getBoolean("chatEnabled", true);
		((CheckBox)findViewById(R.id.option_chat)).setChecked(chatEnabled);

		boolean flipTopPieces = defaultSharedPreferences.getBoolean("flip_top_pieces", false);
		((CheckBox)findViewById(R.id.option_flip_pieces)).setChecked(flipTopPieces);

		boolean fullscreen = defaultSharedPreferences.getBoolean("fullscreen", false);
		final CheckBox cb = ((CheckBox)findViewById(R.id.option_fullscreen));
		// The check state is set before the listener is attached, so loading the saved value does
		// not trigger the status bar toggle a second time.
		cb.setChecked(fullscreen);

		// Toggling fullscreen takes effect on screen immediately, but the choice is stored only
		// when saveAllValues runs on exit.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(checked)
					GameUtil.hideStatusBar(activity);
				else
					GameUtil.showStatusBar(activity);

			}
		});
	}

	private void setupBoardAndPiecesSpinner(){

		Spinner board = (Spinner) findViewById(R.id.board_spinner);
		Spinner pieces = (Spinner) findViewById(R.id.pieces_spinner);

		// Label size and dropdown text size: with 480 px, labelTextSize = 480/28 = 17 and
		// dropDownTextSize = 480/58 = 8, both computed as ints first.
		final float labelTextSize = mWidth/28;
		final float dropDownTextSize = mWidth/58;

		((TextView)findViewById(R.id.pieces_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
		((TextView)findViewById(R.id.board_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);

		ViewGroup.LayoutParams layoutParams = board.getLayoutParams();
		layoutParams.height = mWidth/8;
		// Each spinner is 480/2.5 = 192 px wide and 480/8 = 60 px high at a 480 px width.
		layoutParams.width = (int) (mWidth/2.5f);
		board.setLayoutParams(layoutParams);

		layoutParams = pieces.getLayoutParams();
		layoutParams.height = mWidth/8;
		layoutParams.width = (int) (mWidth/2.5f);
		pieces.setLayoutParams(layoutParams);

		String[] boardArray = new String[3];
		String[] piecesArray = new String[3];

		boardArray[0] = getString(R.string.standard);
		boardArray[1] = getString(R.string.black_n_white);
		boardArray[2] = getString(R.string.marble);

		piecesArray[0] = getString(R.string.standard);
		piecesArray[1] = getString(R.string.wood);
		piecesArray[2] = getString(R.string.metallic);

		ArrayAdapter<String> adapterBoard = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, boardArray);
		adapterBoard.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		board.setAdapter(adapterBoard);
		// Stored values are 1-based while spinner positions are 0-based, so the default of 1
		// selects position 0.
		board.setSelection(defaultSharedPreferences.getInt("board", 1) - 1);

		ArrayAdapter<String> adapterPieces = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, piecesArray);
		adapterPieces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pieces.setAdapter(adapterPieces);
		pieces.setSelection(defaultSharedPreferences.getInt("pieces", 1) - 1);

		pieces.setOnItemSelectedListener(new OnItemSelectedListener () {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected view can be null, so the text size is adjusted only when one is
				// supplied.
				if (view != null) { 
					TextView tv = (TextView)view;
					// Without a unit argument setTextSize uses scaled pixels, so dropDownTextSize is
					// applied as sp here, unlike the px labels above.
					tv.setTextSize(dropDownTextSize);
				}

				ImageView topLeft = (ImageView) findViewById(R.id.top_left);
				ImageView topRight = (ImageView) findViewById(R.id.top_right);
				ImageView bottomLeft = (ImageView) findViewById(R.id.bottom_left);
				ImageView bottomRight = (ImageView) findViewById(R.id.bottom_right);

				// Position n selects the drawables ending in n+1 and stores n+1; for example,
				// position 1 shows the "_2" pawn, queen and king images and saves 2.
				if(position == 0){
					topLeft.setImageDrawable(getResources().getDrawable(R.drawable.black_pawn_1));
					topRight.setImageDrawable(getResources().getDrawable(R.drawable.white_pawn_1));
					bottomLeft.setImageDrawable(getResources().getDrawable(R.drawable.white_queen_1));
					bottomRight.setImageDrawable(getResources().getDrawable(R.drawable.black_king_1));

					// Stored as soon as it is picked, independently of saveAllValues.
					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("pieces", 1);
					ed.commit();
				}
				else if(position == 1){
					topLeft.setImageDrawable(getResources().getDrawable(R.drawable.black_pawn_2));
					topRight.setImageDrawable(getResources().getDrawable(R.drawable.white_pawn_2));
					bottomLeft.setImageDrawable(getResources().getDrawable(R.drawable.white_queen_2));
					bottomRight.setImageDrawable(getResources().getDrawable(R.drawable.black_king_2));

					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("pieces", 2);
					ed.commit();
				}
				else if(position == 2){
					topLeft.setImageDrawable(getResources().getDrawable(R.drawable.black_pawn_3));
					topRight.setImageDrawable(getResources().getDrawable(R.drawable.white_pawn_3));
					bottomLeft.setImageDrawable(getResources().getDrawable(R.drawable.white_queen_3));
					bottomRight.setImageDrawable(getResources().getDrawable(R.drawable.black_king_3));

					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("pieces", 3);
					ed.commit();
				}
			}
		});

		board.setOnItemSelectedListener(new OnItemSelectedListener () {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Child 0 of the spinner is the view showing the current selection, which is
				// resized to match the dropdown text when it is laid out.
				TextView t = (TextView) parent.getChildAt(0);
				if (t != null) {
					t.setTextSize(dropDownTextSize);
				}

				ImageView topLeft = (ImageView) findViewById(R.id.top_left);
				ImageView topRight = (ImageView) findViewById(R.id.top_right);
				ImageView bottomLeft = (ImageView) findViewById(R.id.bottom_left);
				ImageView bottomRight = (ImageView) findViewById(R.id.bottom_right);

				// The board choice changes only the square backgrounds, light on the
				// top-left/bottom-right diagonal and dark on the other, so the piece images set by
				// the other listener stay on top of them.
				if(position == 0){
					topLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_1));
					topRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_1));
					bottomLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_1));
					bottomRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_1));

					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("board", 1);
					ed.commit();
				}
				else if(position == 1){
					topLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_2));
					topRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_2));
					bottomLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_2));
					bottomRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_2));

					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("board", 2);
					ed.commit();
				}
				else if(position == 2){
					topLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_3));
					topRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_3));
					bottomLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.bs_3));
					bottomRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ws_3));

					Editor ed = defaultSharedPreferences.edit();
					ed.putInt("board", 3);
					ed.commit();
				}

			}

		});
	}

	/**
	 * Resizes every ImageView in the small preview table to one eighth of the display width, the
	 * size of a square on a full eight-column board.
	 */
	private void setupSquares(){
		View v = findViewById(R.id.table_chess_small);

		Context c = getApplicationContext();
		float scale = c.getResources().getDisplayMetrics().density;		

		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();

		// eight squares per row
		int squaresSize = screenWidth >> 3;		
		// With a 480 px display, squaresSize is 480 >> 3 = 60 px; at density 1.5 the max size
		// becomes 60/1.5 = 40.
		int size = (int) (squaresSize / scale);

		TableLayout tl = (TableLayout) v;
		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow tr = (TableRow) tl.getChildAt(i);
			for(int j = 0; j < tr.getChildCount(); j++){
				// Only ImageView children are resized; any other view in a row keeps its layout.
				if(tr.getChildAt(j) instanceof ImageView){
					ImageView iv = (ImageView)tr.getChildAt(j);

					// TableRow.LayoutParams is required because the image views are children of a
					// TableRow.
					LayoutParams params = new LayoutParams(squaresSize, squaresSize);
					iv.setLayoutParams(params);
					iv.setMaxHeight(size);
					iv.setMaxWidth(size);
				}
			}

		}	
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);	

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_back_settings){
			// Same save-then-finish path as the hardware back key.
			saveAllValues();
			finish();
		}
		else if(v.getId() == R.id.button_get_full_version){
			// Saves first so checkbox changes survive if the store page opens on top of this
			// screen.
			saveAllValues();

			Intent getFullVersion = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cc.chess.full"));
			// startActivity throws when no app handles the store URI, so the failure is caught,
			// logged and shown as a toast instead of ending the screen.
			try{
				startActivity(getFullVersion);	
			}

			catch(Exception e){
				Logger.log("No android market found");
				Toast.makeText(OptionsActivity.this, getString(R.string.no_android_market), Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId() == R.id.ok_promotion_button){
			EditText promotionCode = (EditText)findViewById(R.id.promotion_code);
			// Input is trimmed and lower-cased before the comparison, so surrounding spaces and
			// letter case do not matter.
			String promotionCodeString = promotionCode.getText().toString().trim().toLowerCase();
			if(promotionCodeString.equals("appoftheday")){
				Toast.makeText(OptionsActivity.this, getString(R.string.promotion_code_success), Toast.LENGTH_SHORT).show();
				Editor ed = defaultSharedPreferences.edit();
				// Turning "showads" off is what keeps the promotion box hidden on later visits;
				// the container is also hidden right away.
				ed.putBoolean("showads", false);
				ed.commit();
				OptionsActivity.this.findViewById(R.id.promotion_code_container).setVisibility(View.GONE);
			}
			else{
				Toast.makeText(OptionsActivity.this, getString(R.string.promotion_code_wrong), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
