/*
 * Shows a static help screen for the online chess server, with two localized paragraphs that each
 * end in a tappable web link. It also offers an options menu whose single item opens ChatActivity,
 * passing along the username this screen received in its launching intent. The class implements
 * the server callback interface but handles only incoming chat messages. Those are forwarded to
 * the shared ChatManager when the "chatEnabled" preference, which OptionsActivity writes, is on.
 * Every other callback has an empty body, so those events are ignored while this screen is the
 * callback target.
 */
package cc.chess.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.communication.FICSCommunicationCallback;
import cc.chess.fics.communication.GameEnded;
import cc.chess.fics.communication.Style12Data;
import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.manager.ChatManager;

import java.util.List;

/**
 * Acts as a FICSCommunicationCallback so server events arriving while help is shown still reach
 * chat; all non-chat notifications are dropped.
 */
public class FICSHelpActivity extends Activity implements FICSCommunicationCallback {

	/**
	 * Read from the intent's "username" extra in onCreate; it is null if the extra was not
	 * supplied, and it is forwarded unchanged to the chat screen and to ChatManager.
	 */
	private String username;

	private static final int MENU_CHAT = Menu.FIRST;	

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this has to stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help_fics);

		Intent intent = getIntent();
		this.username = intent.getStringExtra("username");

		TextView more_help = (TextView) findViewById(R.id.fics_more_help);
		// The string resource is concatenated with an anchor tag and parsed as HTML; the
		// LinkMovementMethod set next is what makes the rendered link respond to taps.
		more_help.setText(Html.fromHtml(getString(R.string.more_help) + " <a href=\"http://www.freechess.org/Help/\">http://www.freechess.org/Help/</a>"));
		more_help.setMovementMethod(LinkMovementMethod.getInstance());

		TextView rating_explanation = (TextView) findViewById(R.id.fics_help_rating_explanation);
		// Same construction as the paragraph above: localized text plus an HTML anchor, made
		// clickable by the movement method.
		rating_explanation.setText(Html.fromHtml(getString(R.string.rating_explanation) + " <a href=\"http://www.freechess.org/Help/HelpFiles/glicko.html\">http://www.freechess.org/Help/HelpFiles/glicko.html</a>"));
		rating_explanation.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {					

		// The item id MENU_CHAT is the value onOptionsItemSelected switches on, so the two must
		// stay in step.
		menu.add(0, MENU_CHAT, 0, this.getString(R.string.chat)).setIcon(R.drawable.ic_menu_start_conversation);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CHAT:
			Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
			// Uses the same "username" extra key this screen read its own name from.
			chat.putExtra("username", this.username);
			startActivity(chat);

			break;
		default:
			break;
		}

		// Returns true for every item, including unknown ids, so all selections are reported as
		// handled.
		return true;
	}

	@Override
	public void passwordChanged() {
	}

	@Override
	public void connectedToFICS() {
	}

	@Override
	public void loggedIn(String username, String password) {
	}

	@Override
	public void userAlreadyLoggedIn() {
	}

	@Override
	public void newGameWithUserRank(String rank) {
	}

	@Override
	public void ratingHistory(List<String> ratings) {
	}

	@Override
	public void noRatingHistoryForType() {
	}

	@Override
	public void playerList(List<FICSPlayer> players) {
	}

	@Override
	public void incorrectUserName() {
	}

	@Override
	public void invalidPassword() {
	}

	@Override
	public void fingerData(FingerData fingerData) {
	}

	@Override
	public void blockSet() {
	}

	@Override
	public void userNotLoggedIn() {
	}

	@Override
	public void alreadyRegistered(String username) {
	}

	@Override
	public void chatUserNotLoggedIn() {
	}

	@Override
	public void chatMessage(String[] message) {
		// Defaults to true when the key has never been saved, so chat stays on until the user
		// unchecks it in OptionsActivity.
		boolean chatEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chatEnabled", true);
		if(!chatEnabled)
			return;
		// The application context is handed over rather than the activity, so ChatManager does not
		// keep a reference to this screen.
		ChatManager.getInstance().messageReceived(message, username, getApplicationContext());	
	}

	@Override
	public void userBanned() {
	}

	@Override
	public void communicationError() {
	}

	@Override
	public void newObserveMove(Style12Data style12Data) {
	}

	@Override
	public void viewableGames(List<ViewableGame> viewableGames) {
	}

	@Override
	public void historyForUser(List<HistoryItem> historyItems) {
	}

	@Override
	public void gameOffers(List<GameOffer> gameOffers) {
	}

	@Override
	public void matchOffer(String username) {
	}

	@Override
	public void matchOfferDeclinedWithCounterProposal(String proposal) {
	}

	@Override
	public void matchOfferWithdrawn() {
	}

	@Override
	public void seekNotAvailable() {
	}

	@Override
	public void newGameMove(Style12Data style12Data) {
	}

	@Override
	public void opponantSays(String[] response) {
	}

	@Override
	public void drawRequested() {
	}

	@Override
	public void abortRequested() {
	}

	@Override
	public void drawDeclined() {
	}

	@Override
	public void abortDeclined() {
	}

	@Override
	public void matchOfferDeclined() {
	}

	@Override
	public void matchOfferAccepted() {
	}

	@Override
	public void gameEnded(GameEnded gameEnded) {
	}

}
