/*
 * Shows a chess-server player's profile: ratings, time online, the last games played and one
 * rating chart per game type. It also lets the user change their own password or switch to another
 * player. The data arrives as a chain of server replies: onCreate asks for finger data, fingerData
 * fills the rating rows and asks for history, and historyForUser fills up to ten game rows and
 * starts the rating-history requests. Those requests run lightning, then blitz, then standard,
 * each reply moving lastRequestedHistoryType on to the next type. A ten-second background task
 * replaces any still-spinning progress indicator with its "none" view.
 */
package cc.chess.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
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
import cc.chess.helper.ChartHelper;
import cc.chess.manager.ChatManager;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Server replies arrive through the FICSCommunicationCallback methods below. Only fingerData,
 * historyForUser, ratingHistory, noRatingHistoryForType, passwordChanged and chatMessage do any
 * work; the other callbacks are empty.
 */
public class ProfileActivity extends Activity implements View.OnClickListener, FICSCommunicationCallback
{
	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog and onPrepareDialog, so
	 * each must be distinct.
	 */
	private static final int DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE = 17;
	private static final int DIALOG_CHANGE_PLAYER = 18;
	private static final int DIALOG_CHANGE_PASSWORD = 450;
	/**
	 * Id of the single options-menu entry, checked in onOptionsItemSelected.
	 */
	private static final int MENU_CHAT = Menu.FIRST;
	/**
	 * Screen width in pixels, read once in onCreate and used only to size the header.
	 */
	private int mWidth;
	
	private FICSCommuntication ficsCommunication;
	private FICSHandler handler;
	private String username;
	private String password;
	/**
	 * New password held between sending the change request and the passwordChanged reply; password
	 * is replaced only when that reply comes.
	 */
	private String passwordToChangeTo;
	/**
	 * Text for the incorrect-input dialog, set just before showDialog and applied in
	 * onPrepareDialog, because onCreateDialog runs only once per id and the dialog is reused.
	 */
	private String incorrectPasswordChangeMessage;
	/**
	 * Rating type whose history reply is awaited: "lightning", "blitz" or "standard". The
	 * rating-history callbacks read it to know which chart a reply belongs to and which type to
	 * request next.
	 */
	private String lastRequestedHistoryType;
	
	/**
	 * Current ratings copied from the last finger data; null when the player has no rating of that
	 * type. Each is appended as the final point of its chart.
	 */
	private String lightningRating;
	private String blitzRating;
	private String standardRating;
	
	/**
	 * Becomes true once the life-online line has been shown. While it is true, later finger data
	 * does not set the time-online or life-online text again; changeProfilePlayer resets it.
	 */
	private boolean fingerDataHasBeenSet = false;
	/**
	 * Set by passwordChanged so the next opening of the password dialog empties its fields; every
	 * change attempt resets it to false.
	 */
	private boolean clearPasswordFields = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Ads are hidden only when the "showads" preference is explicitly false; it defaults to
		// true.
		if(!settings.getBoolean("showads", true))
		{
			AdView adView = (AdView)findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		// A null password hides the change-password button below, so changePassword is only
		// reachable when a password was passed in.
		password = intent.getStringExtra("password");		
		
		mWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		
		TextView header = (TextView)findViewById(R.id.profile_header);
		// Header text is 1/16 and header height 1/8 of the screen width; for example, 720 px gives
		// 45 px text in a 90 px row.
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidth/16);
		
		ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = mWidth/8;
        header.setLayoutParams(lp);
		
		TextView playerName = (TextView)findViewById(R.id.player_name);
		playerName.setText(username);
		
		Button changePassword = (Button)findViewById(R.id.button_change_password);
		changePassword.setOnClickListener(this);
		
		Button changePlayer = (Button)findViewById(R.id.button_change_player);
		changePlayer.setOnClickListener(this);
		
		if(password == null)
		{
			changePassword.setVisibility(View.GONE);
		}
		
		// Must run before getFingerData, since ficsCommunication stays null until
		// setFicsCommunication assigns it.
		setFicsCommunication();
		// Starts the reply chain: fingerData, then getHistory, then historyForUser, then the
		// rating-history requests.
		ficsCommunication.getFingerData(username);
		
		// Starts the ten-second timeout that ends any loading that has not finished.
		new CheckIfLoadedTask().execute(getApplicationContext());
		
		//Init ads
		AdView adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
	} 
	
	/**
	 * Draws rating data into a fresh bitmap and puts it into the ImageView with the given id.
	 */
	private void drawChart(int id, Object[] data)
	{		 
		ImageView iView = (ImageView)findViewById(id);
		
		// The view and the bitmap get the same size, 80% by 50% of the display width, so the chart
		// fills its view; for example, 1080 px gives 864 by 540.
		float sw = getWindowManager().getDefaultDisplay().getWidth();
		TableRow.LayoutParams params = new TableRow.LayoutParams((int)(0.8*sw), (int)(0.5*sw));
		iView.setLayoutParams(params);
		
		//Now generate image
		Bitmap canvasBitmap = Bitmap.createBitmap((int)(0.8*sw), (int)(0.5*sw), Bitmap.Config.ARGB_8888); 
		ChartHelper chartHelper = new ChartHelper();
		Bitmap bitmap = chartHelper.paintChart(canvasBitmap, data);
		iView.setImageBitmap(bitmap);
	}

	@Override
	public void historyForUser(List<HistoryItem> historyItems) 
	{
		// Clears all ten rows first so rows from a previously shown player do not stay visible
		// when the new list is shorter.
		findViewById(R.id.history_progress).setVisibility(View.GONE);
		
		for(int i=1;(i<11);i++)
		{
			int id = getHistoryItem(i);
			int idDivider = getDivider(i);
			
			View historyItem = findViewById(id);
			if(historyItem != null)
			{
				historyItem.setVisibility(View.GONE);
			}
			
			View divider = findViewById(idDivider);
			if(divider != null)
			{
				divider.setVisibility(View.GONE);
			}
		}
		 
		// A list holding one item with a null user result is treated as "no games" rather than as
		// a game row.
		if(historyItems != null && historyItems.size() == 1 && historyItems.get(0).getUserResult() == null)
		{
			findViewById(R.id.history_online).setVisibility(View.GONE);
			findViewById(R.id.history_none).setVisibility(View.VISIBLE);
		}
		else
		{
			// Rows are numbered from 1 and filled in list order, one per history item.
			int count = 1; 
			for(HistoryItem historyItem : historyItems)
			{
				int id = getHistoryItem(count);
				int idDate  = getHistoryDate(count);
				int idResults  = getHistoryResult(count);
				int idPlayers = getHistoryPlayers(count);
				int idDivider = getDivider(count);
				
				findViewById(id).setVisibility(View.VISIBLE);
				findViewById(idDivider).setVisibility(View.VISIBLE);
				
				
				// Row tint by result: green for "+", red for "-", white otherwise, each with alpha
				// 0x11. For example, 0x11000000+0x0000ff00 gives 0x1100ff00.
				if(historyItem.getUserResult().equals("+"))
				{
					findViewById(id).setBackgroundColor(0x11000000+0x0000ff00);
				}
				else if(historyItem.getUserResult().equals("-"))
				{
					findViewById(id).setBackgroundColor(0x11000000+0x00ff0000);
				}
				else
				{
					//Others
					findViewById(id).setBackgroundColor(0x11000000+0x00ffffff);
				}
				//Expected format: 0-1 or 1-0 
				String resultsText = ""; 
				String playersText = "";
				// The result text is written from white's side. A win as white gives "1-0", and a
				// win as black gives "0-1". Any result other than "+", "-" or "=" leaves the text
				// empty.
				if(historyItem.getUserColor().equals("W"))
				{
					playersText = username + " - " + historyItem.getOpponentName();
					if(historyItem.getUserResult().equals("+"))
					{
						//White wins
						resultsText = "1-0";
					}
					else if(historyItem.getUserResult().equals("-"))
					{
						//Black wins
						resultsText = "0-1";
					}
				}
				else
				{
					playersText = historyItem.getOpponentName() + " - " + username;
					if(historyItem.getUserResult().equals("+"))
					{
						//Black wins
						resultsText = "0-1";
					}
					else if(historyItem.getUserResult().equals("-"))
					{
						//White wins
						resultsText = "1-0";
					}
				}
				
				// A draw overrides whatever the colour branch set.
				if(historyItem.getUserResult().equals("="))
				{
					//Draw
					resultsText = "1/2-1/2";
				}
				
				((TextView)findViewById(idResults)).setText(resultsText);
				((TextView)findViewById(idPlayers)).setText(playersText);
				
				// Uses the device locale's short date format.
				String dateFormatted = DateFormat.getDateFormat(this).format(historyItem.getDate());
				((TextView)findViewById(idDate)).setText(dateFormatted);
				
				count++;
			}
			findViewById(R.id.history_online).setVisibility(View.VISIBLE);
		}
			
		// All three chart containers are hidden here; each is shown again only when its own
		// history reply arrives with data.
		findViewById(R.id.blitz_rating_chart_container).setVisibility(View.GONE);
		findViewById(R.id.lightning_rating_chart_container).setVisibility(View.GONE);
		findViewById(R.id.standard_rating_chart_container).setVisibility(View.GONE);
		// The chain always starts with lightning. ratingHistory and noRatingHistoryForType then
		// request blitz and standard in turn.
		lastRequestedHistoryType = "lightning"; 
		ficsCommunication.getRatingHistoryData(username, lastRequestedHistoryType);
	}

	@Override
	public void onClick(View view) 
	{
		if(view.getId() == R.id.button_change_password)
		{
			// The isFinishing check keeps a dialog from being shown while the activity is closing.
			if(!isFinishing())
			{
				showDialog(DIALOG_CHANGE_PASSWORD);
			}			
		}
		else if(view.getId() == R.id.button_change_player)
		{
			if(!isFinishing())
			{
				showDialog(DIALOG_CHANGE_PLAYER);
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, MENU_CHAT, Menu.NONE, getString(R.string.chat));
        menuItem.setIcon(R.drawable.ic_menu_start_conversation);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(item.getItemId() == MENU_CHAT)
		{
			// Opens chat for the current username, which is the profile being viewed and may have
			// been changed through the change-player dialog.
			Intent chatActivity = new Intent(getApplicationContext(),ChatActivity.class);
			chatActivity.putExtra("username", username);
			startActivity(chatActivity);
		}
		// Returns true for every item, including ones other than the chat entry.
		return true;
	} 
	
	/**
	 * Runs before each showing of a managed dialog, so it can refresh a dialog that onCreateDialog
	 * built only once.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{
		if(id == DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE)
		{
			AlertDialog alert = (AlertDialog)dialog;
			// The message changes between attempts (empty fields, mismatch, wrong password), so it
			// must be reapplied on every showing.
			alert.setMessage(incorrectPasswordChangeMessage);
		}
		else if(id == DIALOG_CHANGE_PASSWORD)
		{
			//Empty all fields;
			if(clearPasswordFields)
			{
				AlertDialog alert = (AlertDialog)dialog;
				EditText oldPassword = (EditText)alert.findViewById(R.id.old_password);
				EditText newPassword1 = (EditText)alert.findViewById(R.id.new_password1);
				EditText newPassword2 = (EditText)alert.findViewById(R.id.new_password2);
		
				oldPassword.setText("");
				newPassword1.setText("");
				newPassword2.setText("");
			}	
		}
	}

	/**
	 * Same body as the three-argument overload: it refreshes the error message and clears the
	 * password fields after a confirmed change.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		if(id == DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE)
		{
			AlertDialog alert = (AlertDialog)dialog;
			alert.setMessage(incorrectPasswordChangeMessage);
		}
		else if(id == DIALOG_CHANGE_PASSWORD)
		{
			//Empty all fields;
			if(clearPasswordFields)
			{
				AlertDialog alert = (AlertDialog)dialog;
				EditText oldPassword = (EditText)alert.findViewById(R.id.old_password);
				EditText newPassword1 = (EditText)alert.findViewById(R.id.new_password1);
				EditText newPassword2 = (EditText)alert.findViewById(R.id.new_password2);
		
				oldPassword.setText("");
				newPassword1.setText("");
				newPassword2.setText("");
			}	
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;
		
		// Builds the password dialog from its own layout. The OK listener looks the fields up
		// again on the dialog, because this method runs once and the dialog is reused.
		if(id == DIALOG_CHANGE_PASSWORD)
		{
			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.dialog_change_password, null);	
			
			EditText oldPassword = (EditText)view.findViewById(R.id.old_password);
			EditText newPassword1 = (EditText)view.findViewById(R.id.new_password1);
			EditText newPassword2 = (EditText)view.findViewById(R.id.new_password2);
	
			oldPassword.setText("");
			newPassword1.setText("");
			newPassword2.setText("");
		
			alert = new AlertDialog.Builder(this)
		      .setTitle(getString(R.string.change_password))
		      .setCancelable(true)
		      .setView(view)
		      .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		      {
		          public void onClick(DialogInterface dialog, int whichButton) 
		          {
		        	  final AlertDialog alert = (AlertDialog)dialog;
		        	  
		        	  EditText oldPassword = (EditText)alert.findViewById(R.id.old_password);
		      		  EditText newPassword1 = (EditText)alert.findViewById(R.id.new_password1);
		      		  EditText newPassword2 = (EditText)alert.findViewById(R.id.new_password2);
		      
		      		  if(oldPassword != null && newPassword1 != null && newPassword2 != null)
		      		  {
		      			  // cancel is called only when changePassword accepted the input and sent
		      			  // the request.
		      			  if(changePassword(oldPassword.getText().toString(), newPassword1.getText().toString(), newPassword2.getText().toString()))
		      			  {
		      				dialog.cancel(); 
		      			  }		      			  
		      		  }
		          }
		      })
		      .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		      {
		          public void onClick(DialogInterface dialog, int whichButton) 
		          {
		              dialog.cancel();
		          }
		      }).create();
		}	
		else if(id == DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE)
		{
			alert = new AlertDialog.Builder(this)
		      .setTitle(getString(R.string.error_changing_password))
		      .setMessage(incorrectPasswordChangeMessage)
		      .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		      {
		          public void onClick(DialogInterface dialog, int whichButton) 
		          {
		              dialog.cancel();
		          }
		      }).create();
		}
		else if(id == DIALOG_CHANGE_PLAYER)
		{
			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.dialog_change_player, null);	

			EditText player = (EditText)view.findViewById(R.id.player_to_change_to);
			player.setText("");
			
			alert = new AlertDialog.Builder(this)
		      .setTitle(getString(R.string.change_player_profile))
		      .setCancelable(true)
		      .setView(view)
		      .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		      {
		          public void onClick(DialogInterface dialog, int whichButton) 
		          {
		        	  AlertDialog alert = (AlertDialog)dialog;
		        	  
		        	  EditText player = (EditText)alert.findViewById(R.id.player_to_change_to);

		        	  if(player != null)
		        	  {
		        		  String newPlayer = player.getText().toString();
		        		  changeProfilePlayer(newPlayer.trim());    
			    		 
			    		  dialog.cancel();
		        	  }
		          }
		      })
		      .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		      {
		          public void onClick(DialogInterface dialog, int whichButton) 
		          {
		              dialog.cancel();
		          }
		      }).create();
		}
		
		// Null is returned for any id not handled above.
		return alert;
	}
	
	/**
	 * Switches the profile to another player. Resetting fingerDataHasBeenSet lets the new player's
	 * online times appear, and the finger-data request restarts the whole chain of ratings,
	 * history and charts.
	 */
	private void changeProfilePlayer(String newPlayer)
	{
		username = newPlayer;
		fingerDataHasBeenSet = false;
		ficsCommunication.getFingerData(username);
	}
	
	/**
	 * Checks in order: any field blank after trimming, the two new entries not exactly equal, and
	 * the old entry not matching the stored password (checked only when one is known). For
	 * example, old "abc" with new "x1" and "x2" fails at the second check. Only input that passes
	 * all three returns true and sends the request.
	 */
	private boolean changePassword(String oldPassword, String newPassword1, String newPassword2)
	{
		boolean result = false;
		
		// Blank here means empty after trimming, so "  " counts as missing.
		if(oldPassword.trim().equals("") || newPassword1.trim().equals("") || newPassword2.trim().equals(""))
		{
			incorrectPasswordChangeMessage = getString(R.string.incorrect_input_password_empty_fields);
			
			if(!isFinishing())
			{
				showDialog(DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE);
			}
		}
		else if(!newPassword1.equals(newPassword2))
		{	
			incorrectPasswordChangeMessage = getString(R.string.incorrect_password_does_not_match);
			
			if(!isFinishing())
			{
				showDialog(DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE);
			}
		}
		else if(password != null && !password.equals(oldPassword))
		{
			incorrectPasswordChangeMessage = getString(R.string.incorrect_password);
			
			if(!isFinishing())
			{
				showDialog(DIALOG_INCORRECT_INPUT_PASSWORD_CHANGE);
			}
		}
		else
		{
			result = true;
			// The new password is only kept as pending; passwordChanged copies it into password
			// once the server confirms.
			passwordToChangeTo = newPassword1;
			ficsCommunication.changePassword(oldPassword, newPassword1);
		}
		// Reset on every attempt so only a later passwordChanged reply can trigger clearing.
		clearPasswordFields = false;
		return result;
	}
	
	@Override
    protected void onResume() 
    {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The status bar is hidden or shown on every resume, so a changed "fullscreen" preference
        // applies on return to this screen.
        boolean fullscreen = settings.getBoolean("fullscreen", false);
        
        if(fullscreen)
        {
        	GameUtil.hideStatusBar(this);
        }
        else
        {
        	GameUtil.showStatusBar(this);
        }
        // Fetches the communication object again with this activity's handler on every resume.
        setFicsCommunication();
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	/**
	 * The handler is created once per activity instance and reused. ficsCommunication is taken
	 * from FICSCommunicationImpl.getInstance with that handler on each call.
	 */
	private void setFicsCommunication()
    {
    	if(handler == null)
    	{
    		handler = new FICSHandler(this);
    	}
    	
    	ficsCommunication = FICSCommunicationImpl.getInstance(handler);
    }
	
	@Override
	public void blockSet() {
		
	}

	@Override
	public void abortRequested() {
		
	}

	@Override
	public void abortDeclined() {
		
	}

	@Override
	public void drawRequested() {
		
	}

	@Override
	public void drawDeclined() {
		
	}

	@Override
	public void gameOffers(List<GameOffer> offers) {
		
	}

	@Override
	public void matchOfferAccepted() {
		
	}

	@Override
	public void matchOfferDeclined() {
		
	}

	@Override
	public void matchOfferDeclinedWithCounterProposal(String proposal) {
		
	}

	@Override
	public void communicationError() {
		
	}

	@Override
	public void loggedIn(String userName, String password) {
		
	}

	@Override
	public void incorrectUserName() {
		
	}

	@Override
	public void invalidPassword() {
		
	}

	@Override
	public void alreadyRegistered(String userName) {
		
	}

	@Override
	public void gameEnded(GameEnded gameEnded) {
		
	}

	@Override
	public void matchOfferWithdrawn() {
		
	}

	@Override
	public void passwordChanged() 
	{
		// Confirms the change to the user, adopts the pending password so later old-password
		// checks compare against it, and marks the dialog fields for clearing.
		Toast.makeText(this, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
		password = passwordToChangeTo;
		clearPasswordFields = true;
	}

	@Override
	public void newGameMove(Style12Data style12Data) {
		
	}

	@Override
	public void newObserveMove(Style12Data style12Data) {
		
	}

	@Override
	public void opponantSays(String[] chatMessageLines) {
		
	}

	@Override
	public void seekNotAvailable() {
		
	}

	@Override
	public void chatUserNotLoggedIn() {
		
	}

	@Override
	public void newGameWithUserRank(String rank) {
		
	}

	@Override
	public void connectedToFICS() {
		
	}

	@Override
	public void matchOffer(String offer) {
		
	}

	@Override
	public void ratingHistory(List<String> ratings) 
	{
		// Appends the current rating from the finger data as the last chart point, draws the chart
		// for the awaited type, then requests the next type, with standard ending the chain. For
		// example, history [1500, 1520] with blitzRating "1540" draws three blitz points. The list
		// passed in is modified by the add.
		findViewById(R.id.rating_chart_progress).setVisibility(View.GONE);
		if(lastRequestedHistoryType != null)
		{
			if(lastRequestedHistoryType.equals("blitz"))
			{
				if(blitzRating != null)
				{
					ratings.add(blitzRating);
				}
				drawChart(R.id.blitz_rating_chart, ratings.toArray());
				lastRequestedHistoryType = "standard";
				// The next type is requested before this container is shown, so
				// lastRequestedHistoryType already names the next type when this method returns.
				ficsCommunication.getRatingHistoryData(username, lastRequestedHistoryType);
				findViewById(R.id.blitz_rating_chart_container).setVisibility(View.VISIBLE);
			}
			else if(lastRequestedHistoryType.equals("lightning"))
			{
				if(lightningRating != null)
				{
					ratings.add(lightningRating);
				}
				drawChart(R.id.lightning_rating_chart, ratings.toArray());
				lastRequestedHistoryType = "blitz";
				ficsCommunication.getRatingHistoryData(username, lastRequestedHistoryType);
				findViewById(R.id.lightning_rating_chart_container).setVisibility(View.VISIBLE);
			}
			else if(lastRequestedHistoryType.equals("standard"))
			{
				if(standardRating != null)
				{
					ratings.add(standardRating);
				}
				drawChart(R.id.standard_rating_chart, ratings.toArray());
				findViewById(R.id.standard_rating_chart_container).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void noRatingHistoryForType() 
	{
		// A type without history keeps its chart hidden and moves the chain on, in the same order
		// as ratingHistory.
		findViewById(R.id.rating_chart_progress).setVisibility(View.GONE);
		if(lastRequestedHistoryType != null && lastRequestedHistoryType.equals("lightning"))
		{
			findViewById(R.id.lightning_rating_chart_container).setVisibility(View.GONE);
			lastRequestedHistoryType = "blitz";
			ficsCommunication.getRatingHistoryData(username, lastRequestedHistoryType);
		}
		else if(lastRequestedHistoryType != null && lastRequestedHistoryType.equals("blitz"))
		{
			findViewById(R.id.blitz_rating_chart_container).setVisibility(View.GONE);
			lastRequestedHistoryType = "standard";
			ficsCommunication.getRatingHistoryData(username, lastRequestedHistoryType);
		}
		else if(lastRequestedHistoryType != null && lastRequestedHistoryType.equals("standard"))
		{
			findViewById(R.id.standard_rating_chart_container).setVisibility(View.GONE);
		}
	}

	@Override
	public void fingerData(FingerData fingerData) 
	{
		// Resets the online lines and stored ratings so values from a previously shown player do
		// not stay visible or get appended to the new player's charts.
		Logger.log("Got finger data");
		
		findViewById(R.id.rating_none).setVisibility(View.GONE);
		TextView lifeOnline = (TextView)findViewById(R.id.life_online);
		TextView timeOnline = (TextView)findViewById(R.id.time_online);
		lifeOnline.setVisibility(View.GONE);
		timeOnline.setVisibility(View.GONE);
		lightningRating = null;
		blitzRating = null;
		standardRating = null;
		
		TextView playerName = (TextView)findViewById(R.id.player_name);
		playerName.setText(username);
		
		//Set time online
		try
		{
			StringBuffer message = new StringBuffer();
			String totalDaysOnline = fingerData.getTotalDaysOnline();
			String totalHoursOnline = fingerData.getTotalHoursOnline();
			String totalMinutesOnline = fingerData.getTotalMinutesOnline();
			// Joins the present parts with ", " and uses the singular string when a value is 1 or
			// less. For example, days "2", hours "1" and minutes "" give "2" with the days string,
			// ", ", then "1" with the hour string. A value that is not a number throws into the
			// catch below, which hides the line.
			if(totalDaysOnline != null && totalDaysOnline.length() > 0)
			{
				if(Integer.parseInt(totalDaysOnline) > 1)
				{
					message.append(totalDaysOnline + " " + getString(R.string.days));
				}
				else
				{
					message.append(totalDaysOnline + " " + getString(R.string.day));
				}

				if((totalHoursOnline != null && totalHoursOnline.length() > 0) || (totalMinutesOnline != null && totalMinutesOnline.length() > 0))
				{
					message.append(", ");
				}
			}
			if(totalHoursOnline != null && totalHoursOnline.length() > 0)
			{
				if(Integer.parseInt(totalHoursOnline) > 1)
				{
					message.append(totalHoursOnline + " " + getString(R.string.hours));
				}
				else
				{
					message.append(totalHoursOnline + " " + getString(R.string.hour));
				}

				if(totalMinutesOnline != null && totalMinutesOnline.length() > 0)
				{
					message.append(", ");
				}
			}
			if(totalMinutesOnline != null && totalMinutesOnline.length() > 0)
			{
				if(Integer.parseInt(totalMinutesOnline) > 1)
				{
					message.append(totalMinutesOnline + " " + getString(R.string.minutes));
				}
				else
				{
					message.append(totalMinutesOnline + " " + getString(R.string.minute));
				}
			}

			// Both online lines were hidden at the top, so a call made while fingerDataHasBeenSet
			// is true leaves them hidden.
			if(totalDaysOnline == null && totalHoursOnline == null && totalMinutesOnline == null)
			{
				timeOnline.setVisibility(View.GONE);
			}
			else if(!fingerDataHasBeenSet && !message.toString().equals(""))
			{
				timeOnline.setText(getString(R.string.time_online) + " " + message.toString());
				timeOnline.setVisibility(View.VISIBLE);	
			}
		}
		catch(Exception e)
		{
			//Ignore. Some players do not have this information!
			timeOnline.setVisibility(View.GONE);
		}
		
		//Set life online
		try
		{
			if(fingerData.getTotalLifeOnlineSince() == null)
			{
				lifeOnline.setVisibility(View.GONE);
			}
			else
			{
				String since = DateFormat.getDateFormat(this).format(fingerData.getTotalLifeOnlineSince());
				if(!fingerDataHasBeenSet)
				{
					lifeOnline.setText(getString(R.string.life_online) + " " + fingerData.getTotalLifeOnline() + "% " + getString(R.string.since) + " " + since);
					lifeOnline.setVisibility(View.VISIBLE);
					// The flag is set only when the life-online line is shown; a player without a
					// since-date leaves it false.
					fingerDataHasBeenSet = true;
				}
			}
		}
		catch(Exception e)
		{
			//Ignore. Some players do not have this information!
			lifeOnline.setVisibility(View.GONE);
		}	
		
		findViewById(R.id.rating_progress).setVisibility(View.GONE);
		// With none of the three ratings present, the whole rating table is replaced by the "none"
		// view.
		if(fingerData.getBlitzRating() == null && fingerData.getLightningRating() == null && fingerData.getStandardRating() == null)
		{
			findViewById(R.id.rating_container).setVisibility(View.GONE);
			findViewById(R.id.rating_none).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.rating_none).setVisibility(View.GONE);
			findViewById(R.id.rating_container).setVisibility(View.VISIBLE);
			
			if(fingerData.getBlitzRating() != null)
			{
				blitzRating = fingerData.getBlitzRating();
				((TextView)findViewById(R.id.blitz_rating)).setText(fingerData.getBlitzRating());
				((TextView)findViewById(R.id.blitz_wins)).setText(fingerData.getBlitzWins());
				((TextView)findViewById(R.id.blitz_draws)).setText(fingerData.getBlitzDraw());
				((TextView)findViewById(R.id.blitz_losses)).setText(fingerData.getBlitzLosses());		
				findViewById(R.id.blitz_rating_container).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.blitz_rating_container).setVisibility(View.GONE);
			}
			
			if(fingerData.getStandardRating() != null)
			{
				standardRating = fingerData.getStandardRating();
				((TextView)findViewById(R.id.standard_rating)).setText(fingerData.getStandardRating());
				((TextView)findViewById(R.id.standard_wins)).setText(fingerData.getStandardWins());
				((TextView)findViewById(R.id.standard_draws)).setText(fingerData.getStandardDraw());
				((TextView)findViewById(R.id.standard_losses)).setText(fingerData.getStandardLosses());		
				findViewById(R.id.standard_rating_container).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.standard_rating_container).setVisibility(View.GONE);
			}
			
			if(fingerData.getLightningRating() != null)
			{
				lightningRating = fingerData.getLightningRating();
				((TextView)findViewById(R.id.lightning_rating)).setText(fingerData.getLightningRating());
				((TextView)findViewById(R.id.lightning_wins)).setText(fingerData.getLightningWins());
				((TextView)findViewById(R.id.lightning_draws)).setText(fingerData.getLightningDraw());
				((TextView)findViewById(R.id.lightning_losses)).setText(fingerData.getLightningLosses());
				findViewById(R.id.lightning_rating_container).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.lightning_rating_container).setVisibility(View.GONE);
			}
		}

		//Fetch history
		findViewById(R.id.history_none).setVisibility(View.GONE);
		// Continues the chain; historyForUser then starts the rating-history requests.
		ficsCommunication.getHistory(username);
	}

	/**
	 * Timeout for the first load: it sleeps ten seconds in the background, then on the UI thread
	 * swaps any progress indicator still shown for its "none" view. It looks only at the history
	 * and rating indicators, not the chart one.
	 */
	private class CheckIfLoadedTask extends AsyncTask<Object, Void, Object[]> 
	{
		@Override
		protected Object[] doInBackground(Object... params) {
			//Interrupt loading of data after 10 seconds
			Logger.log("doInBackground");
			try {
				Thread.sleep(10*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The result carries no data; only the delay matters.
			return new Object[0];
		}
		@Override
		protected void onPostExecute(Object[] result) {
			Logger.log("onPostExecute");
			//Interrupt if not fetched already
			if(findViewById(R.id.history_progress).isShown())
			{
				findViewById(R.id.history_progress).setVisibility(View.GONE);
				findViewById(R.id.history_online).setVisibility(View.GONE);
				findViewById(R.id.history_none).setVisibility(View.VISIBLE);
			}
			if(findViewById(R.id.rating_progress).isShown())
			{
				findViewById(R.id.rating_progress).setVisibility(View.GONE);
				findViewById(R.id.rating_container).setVisibility(View.GONE);
				findViewById(R.id.rating_none).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void viewableGames(List<ViewableGame> viewableGames) {
		
	}

	@Override
	public void userBanned() {
		
	}

	@Override
	public void playerList(List<FICSPlayer> players)
	{
		
	}

	@Override
	public void userAlreadyLoggedIn() {
		
	}

	@Override
	public void userNotLoggedIn() {
		
	}

	@Override
	public void chatMessage(String[] chatMessageLines) 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Incoming chat is dropped only when "chatEnabled" is explicitly false; it defaults to
		// true.
		if(!settings.getBoolean("chatEnabled", true))
		{
			return;
		}		
		
		// Hands the lines to ChatManager together with the profile username and the application
		// context.
		ChatManager.getInstance().messageReceived(chatMessageLines, username, getApplicationContext());	
	}
	
	/**
	 * Maps a row number to its divider view id: 1 to 9 each give their own divider, 10 gives
	 * divider9, and anything else gives 0.
	 */
	private int getDivider(int index)
	{
		switch (index)
        {
            case 1:
                return R.id.divider1;
            case 2:
                return R.id.divider2;
            case 3:
                return R.id.divider3;
            case 4:
                return R.id.divider4;
            case 5:
                return R.id.divider5;    
            case 6:
                return R.id.divider6;
            case 7:
                return R.id.divider7;
            case 8:
                return R.id.divider8;
            case 9:
                 return R.id.divider9;
            case 10:
                 return R.id.divider9;
            default:
                return 0;
        }
	}
	
	/**
	 * Maps a row number from 1 to 10 to the view id holding that row's players text, and 0
	 * otherwise.
	 */
	private int getHistoryPlayers(int index)
	{
		switch (index)
        {
            case 1:
                return R.id.history_players_1;
            case 2:
                return R.id.history_players_2;
            case 3:
                return R.id.history_players_3;
            case 4:
                return R.id.history_players_4;
            case 5:
                return R.id.history_players_5;    
            case 6:
                return R.id.history_players_6;
            case 7:
                return R.id.history_players_7;
            case 8:
                return R.id.history_players_8;
            case 9:
                return R.id.history_players_9;
            case 10:
                return R.id.history_players_10;
            default:
                return 0;
        }
	}

	/**
	 * Maps a row number from 1 to 10 to the view id holding that row's result text, and 0
	 * otherwise.
	 */
	private int getHistoryResult(int index)
	{
		switch (index)
        {
            case 1:
                return R.id.history_result_1;
            case 2:
                return R.id.history_result_2;
            case 3:
                return R.id.history_result_3;
            case 4:
                return R.id.history_result_4;
            case 5:
                return R.id.history_result_5;    
            case 6:
                return R.id.history_result_6;
            case 7:
                return R.id.history_result_7;
            case 8:
                return R.id.history_result_8;
            case 9:
                return R.id.history_result_9;
            case 10:
                return R.id.history_result_10;
            default:
                return 0;
        }
	}

	/**
	 * Maps a row number from 1 to 10 to the view id holding that row's date, and 0 otherwise.
	 */
	private int getHistoryDate(int index)
	{
		switch (index)
        {
            case 1:
                return R.id.history_ended_1;
            case 2:
                return R.id.history_ended_2;
            case 3:
                return R.id.history_ended_3;
            case 4:
                return R.id.history_ended_4;
            case 5:
                return R.id.history_ended_5;    
            case 6:
                return R.id.history_ended_6;
            case 7:
                return R.id.history_ended_7;
            case 8:
                return R.id.history_ended_8;
            case 9:
                return R.id.history_ended_9;
            case 10:
                return R.id.history_ended_10;
            default:
                return 0;
        }
	}
	
	/**
	 * Maps a row number from 1 to 10 to the id of that whole row, which is tinted and shown or
	 * hidden, and 0 otherwise.
	 */
	private int getHistoryItem(int index)
	{
		switch (index)
        {
            case 1:
                return R.id.history_item1;
            case 2:
                return R.id.history_item2;
            case 3:
                return R.id.history_item3;
            case 4:
                return R.id.history_item4;
            case 5:
                return R.id.history_item5;    
            case 6:
                return R.id.history_item6;
            case 7:
                return R.id.history_item7;
            case 8:
                return R.id.history_item8;
            case 9:
                return R.id.history_item9;
            case 10:
                return R.id.history_item10;
            default:
                return 0;
        }
	}
}
