/*
 * Shows a two-button upgrade prompt without a title bar. One button opens the store page for the
 * full version, logging and toasting instead when no app can handle that link, and the other
 * simply closes the screen.
 */
package cc.chess.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import cc.chess.R;
import cc.chess.util.Logger;

public class UpgradeAppActivity extends Activity {

	private Button fullVersionButton;
	private Button noThanksButton;
	
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upgrade_view);
		
		fullVersionButton = (Button)findViewById(R.id.upgrade_button);
		noThanksButton = (Button)findViewById(R.id.dont_upgrade_button);
		
		fullVersionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent getFullVersion = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cc.chess.full"));
				// startActivity throws when no app can handle the store URI; that is caught so the
				// user gets a toast rather than a crash.
				try{
					startActivity(getFullVersion);	
				}
				catch(Exception e){
					Logger.log("No android market found");
					Toast.makeText(UpgradeAppActivity.this, getString(R.string.no_android_market), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		noThanksButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Declining only closes this screen; nothing is stored.
				finish();
			}
		});
	}
}
