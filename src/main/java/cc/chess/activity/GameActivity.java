/*
 * Runs a two-player chess game on one device, where both sides are humans who move by tapping
 * squares. Taps reach onClick, which selects a piece, shows its targets and hands a chosen target
 * to movePiece. A valid move goes to doAfterMove at once or, for a pawn reaching the last rank,
 * after the promotion dialog. doAfterMove applies the move to the shared game and redraws, then
 * DoAfterMoveTask picks the message, records captures and saves the game as PGN. onCreate restores
 * saved PGN, and the lifecycle methods save or clear it, add up play time and hold a screen wake
 * lock while visible.
 */
package cc.chess.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.core.Game;
import cc.chess.core.Move;
import cc.chess.core.PGNUtils;
import cc.chess.core.Piece;
import cc.chess.core.Player;
import cc.chess.core.Square;
import cc.chess.opening.OpeningHandler;
import cc.chess.state.GameStateHandler;
import cc.chess.util.AdMobFullScreenAdHelper;
import cc.chess.util.GameUtil;
import cc.chess.util.Logger;
import cc.chess.util.MovesAdapter2;
import cc.chess.util.ToastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

/**
 * Board square views and the undo and restart buttons all use this activity as their click
 * listener, so every tap arrives at onClick.
 */
public class GameActivity extends ChessGameActivity
		implements View.OnClickListener {

	/**
	 * Implement state saving using this
	 */
	protected GameStateHandler gameStateHandler;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.one_player_menu, menu);
		// SEND_PGN is the menu ID for sending the PGN and must match the case in
		// onOptionsItemSelected.
		menu.add(0, SEND_PGN, 0, getString(R.string.send_pgn))
		.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.settings_one_player_menu_item:
			Intent intent = new Intent(getApplicationContext(), OptionsActivity.class);
			intent.putExtra("twoPlayers", true);
			startActivity(intent);
			break;
		case SEND_PGN:							
			// The PGN player names are the localized word for player with 1 or 2 appended and no
			// space, unlike the on-screen labels, which have a space.
			String name1 = getString(R.string.player) + "1";
			String name2 = getString(R.string.player) + "2";
			String pgn = PGNUtils.toPGN(game, name1, name2, false);							
			GameUtil.sendGameAsPGN(pgn, this);
			break;
		}				
		// Both handled cases still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		initApplication();

		this.twoPlayers = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game);		

		movesAdapter = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));	

		this.imageViews = new Vector<ImageView>();

		// Both clocks are hidden, and nothing in this activity runs a per-player timer.
		findViewById(R.id.white_player_time).setVisibility(View.GONE);
		findViewById(R.id.black_player_time).setVisibility(View.GONE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);				
		// The lock is only created here; onResume acquires it and onPause releases it, with
		// wakeLockAccuired recording whether it is held.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"cc.chess:DoNotDimScreen");	

		this.gameStateHandler = new GameStateHandler(this);

		Button undoButton = (Button) findViewById(R.id.button_undo);
		undoButton.setOnClickListener(this);

		Button restartButton = (Button) findViewById(R.id.button_restart);
		restartButton.setOnClickListener(this);

		Button optionsButton = (Button) findViewById(R.id.button_options);
		optionsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				openOptionsMenu();				
			}
		});

		// The hint button is hidden; setUpPlayers gives neither side an engine.
		findViewById(R.id.button_hint).setVisibility(View.GONE);		

		this.showPossibleMoves = (getDefaultSharedPrefs().
				getBoolean("show_possible_moves", true));		

		// A cleanStart extra of true skips the saved game and wipes it below; without the extra a
		// saved two-player game is resumed.
		boolean cleanStart = getIntent().getBooleanExtra("cleanStart", false);

		String pgn = null;		
		if (!cleanStart)
		{
			pgn = this.gameStateHandler.getPGNTwoPlayer();	
		}

		if (pgn != null && !cleanStart)
		{
			try
			{
				restoreGame(pgn);
				cleanStart = false;
			} 
			catch (Exception e)
			{
				// A saved PGN that fails to restore falls back to a fresh game plus a message, and
				// cleanStart is set so the bad state is cleared instead of failing again on the
				// next start.
				showShortMessage(getString(R.string.failed_to_load_saved_game)); 
				game = new Game();
				setUpViews(-1, -1, -1, -1);

				// The saved state could not be loaded, so it is discarded below
				cleanStart = true;
			} 		 			
		}		
		else
		{					
			game = new Game();
			setUpViews(-1, -1, -1, -1);
		}			

		if (cleanStart)
		{
			// state_level_started2 stamps when this game began; restart writes the same key.
			this.gameStateHandler.clearTwoPlayerState();				

			SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();			
			editor.putLong("state_level_started2", System.currentTimeMillis());			
			editor.commit();
		}			

		// Players are set up only after game holds its final object, since every branch above may
		// replace it.
		setUpPlayers();							

		if (OpeningHandler.isInited())
		{
			OpeningHandler.getInstance().reset();
		}	

		setPlayerNames();

		// A null bundle means a first creation rather than a recreation, so loadAdMobAd does not
		// run again after the activity is recreated.
		if(bundle == null)
		{
			loadAdMobAd();
		}			 	 

		adjustLayoutSizes();	
		
		if (showAds)
		{
			AdView adView = (AdView) findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
		}
	}		

	@Override
	protected void onStop() 
	{		
		super.onStop();		
	}	

	@Override
	public void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{						
			// Back finishes the activity, and the key event is still passed on to the superclass
			// afterwards.
			finish();
		}		

		return super.onKeyDown(keyCode, event);
	}

	private void setUpPlayers()
	{
		// Both engines are null, so no side is played by the program and every move comes from a
		// tap.
		Player whitePlayer = this.game.getPlayer(true);	
		whitePlayer.setName("Player1");
		whitePlayer.setEngine(null);		

		Player blackPlayer = this.game.getPlayer(false);	
		blackPlayer.setName("Player2");
		blackPlayer.setEngine(null);				 			
	}	

	private void setPlayerNames() 
	{
		TextView blackName = (TextView) findViewById(R.id.black_player_name);			
		TextView whiteName = (TextView) findViewById(R.id.white_player_name);

		String player1 = getString(R.string.player) + " 1";
		String player2 = getString(R.string.player) + " 2";

		// The labels swap with board orientation: viewed from black, the white name view shows
		// player 2 and the black one shows player 1.
		if (this.viewFromWhite)
		{		
			whiteName.setText(player1);
			blackName.setText(player2);
		}
		else
		{
			whiteName.setText(player2);
			blackName.setText(player1);			
		}				
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		// Every square view is made visible again on each start.
		for (ImageView v : this.imageViews)
			v.setVisibility(View.VISIBLE);
	}	

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();						
	}

	public void onClick(View iv)
	{		
		Logger.log("onClick(" + iv + ")");		

		// A toast still on screen is cancelled so this tap's feedback is not queued behind it.
		ToastManager.getInstance().cancelPreviousToast();

		if (iv.getId() == R.id.button_undo)
		{	
			// Undo steps the game back one move, resets opening matching, redraws pieces, drops
			// the last row of the move list and the last taken piece, then repaints the
			// highlights.
			game.goPrevious();		

			if (this.openingHandler != null)
			{
				this.openingHandler.reset();
			}

			this.setUpPiecesOnBoard();
			this.movesAdapter.removeLatestMove();
			this.setCorrectBackground(this.lastView); 	   		
			removeFromTakenPiecesForUndoLatest();   	   		
			updateTakenPiecesInUI(this); 

			// Undoing the move that ended the game reopens it, so the ended flag is cleared.
			this.gameEnded = false;

			if (this.lastMoveFrom != null)
				this.setCorrectBackground(this.lastMoveFrom);
			if (this.lastMoveTo != null)
				this.setCorrectBackground(this.lastMoveTo);

			this.lastMoveTo   = null;
			this.lastMoveFrom = null;    	

			// After goPrevious this is the move before the undone one, or null at the start
			// position, in which case no square is highlighted.
			Move lastMove = this.game.getCurrentMove();				

			deselectPossibleMoves();							

			if (lastMove != null)
			{
				ImageView toView = null;
				ImageView fromView = null;

				// Maps a board square to its view index: from white, index is (7 - rank) * 8 +
				// file, so rank 0 file 0 gives 56; from black, rank * 8 + (7 - file), so the same
				// square gives 7.
				if (this.viewFromWhite)
				{
					toView = this.imageViews.get((((7 - lastMove.getTo().getRank()) * 8) 
							+ lastMove.getTo().getFile()));
					fromView = this.imageViews.get((((7 - lastMove.getFrom().getRank()) * 8) 
							+ lastMove.getFrom().getFile()));
				}
				else
				{
					toView = this.imageViews.get(((lastMove.getTo().getRank() * 8) 
							+ (7 - lastMove.getTo().getFile())));
					fromView = this.imageViews.get(((lastMove.getFrom().getRank() * 8) 
							+ (7 - lastMove.getFrom().getFile())));					
				}

				this.setLastMoveBackground(toView);
				this.setLastMoveBackground(fromView);

				this.lastMoveTo   = toView;
				this.lastMoveFrom = fromView;
			}
		}
		else if (iv.getId() == R.id.button_restart)
		{									
			// Restart only asks for confirmation once a move exists; a current move index of -1
			// means none has been played.
			if (this.game.getCurrentMoveIndex() > -1 && !this.isFinishing())
				showDialog(DIALOG_RESTART);    
		}
		else if (iv instanceof ImageView)
		{						
			if (gameEnded)
			{
				// Messages are throttled: one appears only if MESSAGE_TIME has passed since
				// lastMessage.
				if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME)
				{
					showShortMessage(getString(R.string.game_ended) + " - " + gameEndedReason);
				}

				return;
			}

			// The view's tag holds its board coordinates, x as file and y as rank.
			SquareView view = ((SquareView) iv.getTag());
			Logger.log("x=" + view.x);
			Logger.log("y=" + view.y);

			// Four cases follow: select a piece of the side to move, tap the selected piece again
			// to deselect it, tap another own piece to switch the selection, or treat the tap as a
			// target square.
			if (!pieceSelected && this.game.getBoard().getPieceAt(view.x, view.y) != null)
			{
				if ((this.game.getBoard().getPieceAt(view.x, view.y).isWhite()
							&& this.game.getBoard().isWhiteActive())
							|| (!this.game.getBoard().getPieceAt(view.x, view.y).isWhite() 
									&& !this.game.getBoard().isWhiteActive()))
				{			
					iv.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics, 
																			getApplicationContext()));
					this.pieceSelectedX = view.x;
					this.pieceSelectedY = view.y;
					pieceSelected = true;
					lastView = (ImageView) iv;		

					showPossibleMoves();		
				}
				else if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME)
				{
					if (this.game.getBoard().isWhiteActive())
						showShortMessage(getString(R.string.play_with_white_pieces));
					else
						showShortMessage(getString(R.string.play_with_black_pieces));
				}
			}				
			else if (pieceSelected && view.x == this.pieceSelectedX
					&& view.y == this.pieceSelectedY && this.game.getBoard().getPieceAt(view.x, view.y) 
					!= null)
			{								
				// Tapping the selected piece again deselects it and restores the last-move
				// highlight.
				ImageView lastView = (ImageView) iv;
				setCorrectBackground(lastView); 

				pieceSelected = false;
				pieceSelectedX = -1;
				pieceSelectedY = -1;		
				this.lastView = lastView;						

				deselectPossibleMoves();	
				setLastMove(false);	
			}
			else if (pieceSelected && this.game.getBoard().getPieceAt(view.x, view.y) 
					!= null 
					&& ((this.game.getBoard().getPieceAt(view.x, view.y).isWhite() 
							&& this.game.getBoard().isWhiteActive())
							|| (!this.game.getBoard().getPieceAt(view.x, view.y).isWhite() 
									&& !this.game.getBoard().isWhiteActive())))
			{								
				// The new piece is highlighted and the old selection's background is restored
				// before its targets are recomputed.
				iv.setBackgroundDrawable(GameUtil.getSelectedBackground(selectedBoardGraphics, 
																		getApplicationContext()));
				setCorrectBackground(this.lastView);	

				this.pieceSelectedX = view.x;
				this.pieceSelectedY = view.y;
				this.lastView = (ImageView) iv;

				deselectPossibleMoves();	
				setLastMove(false);		
				showPossibleMoves();
			}					
			else if (pieceSelected)
			{    				
				// Any other square, empty or holding an opponent's piece, is tried as the move
				// target.
				boolean moveDone = movePiece(this.pieceSelectedX, this.pieceSelectedY,
																view.x, view.y, (ImageView) iv);				
				if (moveDone)
				{
					deselectPossibleMoves();

					// The previous move's highlights are cleared before the new source and target
					// get them.
					if (this.lastMoveFrom != null)
						setCorrectBackground(this.lastMoveFrom);
					if (this.lastMoveTo != null)
						setCorrectBackground(this.lastMoveTo);    					

					this.lastMoveFrom = this.lastView;    					
					this.lastMoveTo   = (ImageView) iv;    	

					setLastMoveBackground(this.lastView);
					setLastMoveBackground((ImageView) iv);
				}
				else
				{						
					deselectPossibleMoves();

					setLastMove(false);
					// An illegal target is coloured at once; if the async executor rejects the
					// task, the failure is only logged.
					iv.setBackgroundColor(GameUtil.illegalMove);    			
					try
					{
						new ShowIllegalMoveTask().execute((ImageView) iv);
					}
					catch (RejectedExecutionException e)
					{
						Logger.log("Could not color illegal move.");
					}

					setCorrectBackground(lastView);
				}
				// The selection ends after every attempt; for a promotion the move is still
				// pending in the dialog.
				pieceSelected = false;
			}
		}	
	}

	/**
	 * Stamps the time of the latest completed move; called from onPostExecute for each move.
	 */
	private void registerMove()
	{
		SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
		editor.putLong("state_level_last2", System.currentTimeMillis());
		editor.commit();
	}	

	/**
	 * Returns whether the move from (x1, y1) to (x2, y2) is valid; a valid move either runs
	 * doAfterMove now or waits for the promotion dialog, and an invalid one only shows a throttled
	 * message.
	 */
	private boolean movePiece(int x1, int y1, int x2, int y2, ImageView target)
	{				
		Piece pieceOnTarget = this.game.getBoard().getPieceAt(x2, y2);
		boolean checkImpossibilityToMate = true;

		// availableTargets is refreshed for the source square before checkIfMoveValid is asked
		// about the target.
		availableTargets = this.game.getBoard().getValidTargets(Square.valueOf(x1, y1));
		boolean validMove = checkIfMoveValid(x2, y2);		

		Square from = Square.valueOf(x1, y1);
		Square to   = Square.valueOf(x2, y2);

		// otherPersonsColor is 0 when white is to move and 1 when black is.
		int otherPersonsColor = this.game.getBoard().isWhiteActive() ? 0 : 1; 

		if (validMove)
		{    				
			Piece piece  = this.game.getBoard().getPieceAt(from);
			final Move m = new Move(this.game.getBoard().getPieceAt(from),
					from, to,
					this.game.getBoard().getPieceAt(to));

			// Ranks are 0-based, so a valid move by a white pawn from rank 6, say from e7, or by a
			// black pawn from rank 1 must land on the last rank and needs a piece choice.
			boolean requiresPromotionChoice = 
					(piece == Piece.WHITE_PAWN && m.getFrom().getRank() == 6) ||
					(piece == Piece.BLACK_PAWN && m.getFrom().getRank() == 1);	

			if (requiresPromotionChoice)
			{    	    				
				// The source and target views and the move's arguments are stored in fields
				// because the dialog's click handler finishes the move later.
				this.secondLastView = this.lastView;
				this.lastView = target;

				this.promotionParamPieceOnTarget = pieceOnTarget;
				this.promotionParamMove = m;    				
				this.promotionParamCheckImpossibilityToMate = false;
				this.promotionParamOtherPersonsColor = otherPersonsColor;    				

				if (!this.isFinishing())
					showDialog(DIALOG_PROMOTION_PIECE_ID); // Will trigger doAfterMove() later    			
			}
			else
			{					
				doAfterMove(pieceOnTarget, 
							checkImpossibilityToMate, m, otherPersonsColor);
			}
		}
		else
		{
			if (System.currentTimeMillis() - lastMessage > MESSAGE_TIME)    			
				showShortMessage(getString(R.string.invalid_move));            
		}       	

		return validMove;		
	}

	/**
	 * Applies the move to the game, updates its SAN, takes the captured piece from
	 * checkForEnPassant, redraws, gives optional sound and a 50 ms vibration, then runs
	 * DoAfterMoveTask for messages, captures and saving.
	 */
	private void doAfterMove(Piece pieceOnTarget, boolean checkImpossibilityToMate, Move move, int otherPersonsColor)
	{    			

		this.game.moveFromCurrent(move);
		updateLatestMoveSANNotation();		
		// checkForEnPassant returns the piece to record as captured; it receives the piece that
		// was on the target before the move.
		Piece piece = this.checkForEnPassant(pieceOnTarget);				     		
		this.setUpPiecesOnBoard();   		

		if (soundEnabled)
			GameUtil.playMoveSound(getApplicationContext());
		if (vibrateWhenDone)
		{
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);    			
			vibrator.vibrate(50);
		}

		try
		{ 
			DoAfterMoveTask doAfterMoveTask = new DoAfterMoveTask();
			Context context = getApplicationContext();
			// Argument order matters: doInBackground reads index 1 as the Context and index 2 as
			// the captured piece. Index 0 (otherPersonsColor) and index 3 are not read.
			doAfterMoveTask.execute(otherPersonsColor, context,		
					piece, checkImpossibilityToMate);
		}
		catch (RejectedExecutionException e)
		{
			Logger.log("Could not show message.");
		}  		
	}

	/**
	 * Saves the two-player PGN only while no result token is present; a PGN containing 1-0, 0-1 or
	 * 1/2-1/2 is not written.
	 */
	private void saveGameState()
	{	
		String pgn = PGNUtils.toPGN(game, null, null, false);
		if (pgn.contains("1-0") || pgn.contains("0-1") || pgn.contains("1/2-1/2"))
		{
			// Do nothing
		}
		else
		{
			this.gameStateHandler.saveGameStateTwoPlayer(pgn);
		}		
	}

	/**
	 * With showDialog, Android calls this once per id and reuses the dialog, so the handlers read
	 * current fields such as promotionParamMove instead of values captured at creation.
	 */
	protected Dialog onCreateDialog(int id)
	{				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;

		switch(id)
		{
		case DIALOG_PROMOTION_PIECE_ID:
		{
			// Pawn promotion
			final CharSequence[] items = {getString(R.string.queen), 	 getString(R.string.rook), 
					getString(R.string.bishop), getString(R.string.knight)};
			builder.setTitle(getString(R.string.promotion_piece));
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					Piece promotion = null;
					// The move is not applied yet, so the active side is still the promoting side;
					// items 0 to 3 map to queen, rook, bishop and knight of that colour.
					if (game.getBoard().isWhiteActive())
					{
						if (item == 0)
							promotion = Piece.WHITE_QUEEN;
						else if (item == 1)
							promotion = Piece.WHITE_ROOK;
						else if (item == 2)
							promotion = Piece.WHITE_BISHOP;
						else if (item == 3)
							promotion = Piece.WHITE_KNIGHT;
					}
					else
					{
						if (item == 0)
							promotion = Piece.BLACK_QUEEN;
						else if (item == 1)
							promotion = Piece.BLACK_ROOK;
						else if (item == 2)
							promotion = Piece.BLACK_BISHOP;
						else if (item == 3)
							promotion = Piece.BLACK_KNIGHT;						
					}			        	

					// The pawn's source square is emptied and the last-move highlights are set to
					// source and target before the promoted move is applied.
					secondLastView.setImageDrawable(null);				
					lastMoveFrom = secondLastView;
					lastMoveTo = lastView;
					setLastMoveBackground(secondLastView);
					promotionParamMove.setPromotion(promotion);					
					doAfterMove(promotionParamPieceOnTarget, promotionParamCheckImpossibilityToMate, 
							promotionParamMove,    				
							promotionParamOtherPersonsColor);
				}
			});
			dialog = builder.create();	
			// The dialog cannot be cancelled, so a piece must be chosen; otherwise the pending
			// move would never reach doAfterMove.
			dialog.setCancelable(false);
			break;
		}			
		case DIALOG_RESTART:
		{    			
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.restart_game))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {             

					dialog.cancel();
					
					// With ads on, the full-screen ad is shown before the board is reset.
					if (showAds)
						AdMobFullScreenAdHelper.showAd();
					
					restart();     		    			 	

					// Clear state 					
					new Thread()
					{	    			
						public void run()
						{						
							gameStateHandler.clearTwoPlayerState();
						}
					}.start();    		    			 	
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {    		                  
					dialog.cancel();
				}
			})
			.create();			

			break;
		}	    	
		}    		    	

		return dialog;
	}    

	/**
	 * Resets the activity to a fresh game: new Game, cleared flags and taken pieces, a new move
	 * list on the same layout, restored backgrounds, cleared saved state, rebuilt views and a new
	 * start timestamp.
	 */
	private void restart()
	{    	
		initApplication();

		this.game = new Game();

		this.gameTimeStart = System.currentTimeMillis();

		this.gameFinishedOnce 	   = false;
		this.takenWhitePieces      = null;
		this.takenBlackPieces      = null;
		this.gameEnded             = false;
		this.pieceSelected         = false;
		this.gameEndedReason       = null;
		// The adapter is rebuilt on the same moves_list layout and then cleared of its rows.
		this.movesAdapter          = new MovesAdapter2(this, (LinearLayout) findViewById(R.id.moves_list));
		this.movesAdapter.clearMoves();

		if (this.lastMoveFrom != null)
			this.setCorrectBackground(this.lastMoveFrom);
		if (this.lastMoveTo != null)
			this.setCorrectBackground(this.lastMoveTo);
		if (this.lastView != null)
			this.setCorrectBackground(this.lastView);

		this.lastMoveTo   = null;
		this.lastMoveFrom = null;    		

		this.deselectPossibleMoves();			
		this.gameStateHandler.clearTwoPlayerState();
		this.setUpViews(-1, -1, -1, -1);	
		
		if (this.openingHandler != null)
		{
			this.openingHandler.reset();
		}

		SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
		editor.putLong("state_level_started2", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Works out the message and capture for the last move off the UI thread, then in onPostExecute
	 * shows them, records the capture and saves the game.
	 */
	private class DoAfterMoveTask extends AsyncTask<Object, Void, Object[]>
	{		
		protected Object[] doInBackground(Object... params)
		{				
			String output = null;				

			Context context = (Context) params[1];
			Piece take = (Piece) params[2];
			Game.State state = game.getState();			


			// A matching opening takes precedence: when a name is found, the end-of-game and check
			// tests below are skipped for this move.
			String name = OpeningHandler.getInstance().getMatchingOpeningByName(game);

			if (name == null || name.trim().equals(""))
			{				
				// Each drawing or mating state both sets the message and ends the game with a
				// reason.
				if (state == Game.State.DRAWN_BY_TRIPLE_REPETITION)
				{
					output   = getString(R.string.threefold_rep_complete);
					gameEnded(getString(R.string.threfold_repetition), false);
				}
				else if (state == Game.State.DRAWN_BY_50_MOVE_RULE)
				{
					output   = getString(R.string.draw_fifty_move);
					gameEnded(getString(R.string.fifty_move), false);
				}
				else if (state == Game.State.STALEMATE)
				{
					output   = getString(R.string.stale_mate);
					gameEnded(getString(R.string.stale_mate), false);
				}
				else if (state == Game.State.WHITE_MATES || state == Game.State.BLACK_MATES)
				{				
					output = getString(R.string.mate);					
					gameEnded(getString(R.string.mate), false);						
				}
				else if (game.getBoard().isDrawByImpossibilityOfCheckmate())
				{
					output = getString(R.string.insufficient_to_mate);
					gameEnded(getString(R.string.insufficient_to_mate), false);
				}
				else if (game.getBoard().isInCheck(false) || game.getBoard().isInCheck(true))
				{
					output = getString(R.string.check);					
				}		    		
			}				    		
			else if (getDefaultSharedPrefs().getBoolean("show_opening_toasts", true))
			{    			
				output = getString(R.string.opening) + " - " + name;    			
			}


			// The result order is context, message, captured piece, and onPostExecute reads it by
			// those indexes.
			return new Object[] {context, output, take};							
		}

		protected void onPostExecute(Object[] result)
		{
			Context context = (Context) result[0];
			String output   = (String) result[1];
			Piece take      = (Piece) result[2];

			if (output != null)				
				showShortMessage(output);

			// A capture is recorded with the index of the move that made it.
			if (take != null)
				addToTakenPieces(take, context, game.getCurrentMoveIndex());

			// The move time is stamped and the PGN saved only after the game state has been
			// evaluated.
			registerMove();
			saveGameState(); 	    	
		}    	    	    	
	}	

	@Override
	public void onResume()
	{   	
		// The fullscreen preference decides the status bar on every resume, so a change made in
		// settings applies on return.
		boolean showFullScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false);		

		if (showFullScreen)
			GameUtil.hideStatusBar(this);
		else
			GameUtil.showStatusBar(this);    	

		this.soundEnabled   = getDefaultSharedPrefs().getBoolean("sound", false);
		this.vibrateWhenDone = getDefaultSharedPrefs().getBoolean("vibrate", false);
		this.prevent_lock_screen = true;

		int newPieceSet = getDefaultSharedPrefs().getInt("pieces", 1);    	
		int newBoardSet = getDefaultSharedPrefs().getInt("board", 1);          

		PieceSet pieces = getPieceSet(newPieceSet);    	
		BoardGraphics board = getBoard(newBoardSet);

		boolean redraw = false;

		// Piece sets and boards are compared by identity; a different object for either forces a
		// full redraw instead of only redrawing pieces.
		if (pieces != this.selectedPieceSet)
		{
			selectedPieceSet = pieces;
			redraw = true;
		}

		if (board != this.selectedBoardGraphics)
		{
			selectedBoardGraphics = board;
			redraw = true;
		}

		// The lock is acquired only if not already held; an exception from acquire is logged.
		if (this.prevent_lock_screen && !wakeLockAccuired)		
		{
			try
			{
				wl.acquire();
			}
			catch (Exception e)
			{
				Log.e("ERROR", "Could not accuire wake lock");
			}
			wakeLockAccuired = true;
		}

		// Play time is measured from this resume; onPause adds the elapsed span to timePlayed.
		if (!this.gameEnded)
			this.gameTimeStart = System.currentTimeMillis();        

		this.showPossibleMoves = (getDefaultSharedPrefs().
                getBoolean("show_possible_moves", true));

		boolean viewFromWhiteSetting = getDefaultSharedPrefs().getBoolean("view_from_white", true);

		if (this.viewFromWhite != viewFromWhiteSetting)
		{
			redraw = true;
		}	    	

		int lastFromFile = -1, lastFromRank = -1, lastToFile = -1, lastToRank = -1;    	
		// The last move's file and rank are read from the view tags before a redraw; -1 in all
		// four, as used for a new game, means no last move.
		if (this.lastMoveFrom != null && this.lastMoveTo != null)
		{			
			this.setCorrectBackground(this.lastMoveFrom);
			this.setCorrectBackground(this.lastMoveTo);

			lastFromFile = ((SquareView) this.lastMoveFrom.getTag()).x;
			lastToFile = ((SquareView) this.lastMoveTo.getTag()).x;

			lastFromRank = ((SquareView) this.lastMoveFrom.getTag()).y;
			lastToRank = ((SquareView) this.lastMoveTo.getTag()).y;
		}    	

		if (redraw)
			setUpViews(lastFromFile, lastFromRank, lastToFile, lastToRank);    	    
		else
			setUpPiecesOnBoard();          

		setPlayerNames();
		setLastMove(false);
		// Any selection is dropped, since views may have been rebuilt.
		pieceSelected = false;	

		super.onResume();	 	    	
	}  

	@Override
	public void onPause()
	{
		super.onPause();

		if (wakeLockAccuired)
		{
			wl.release();
			wakeLockAccuired = false;
		}   

		if (!this.gameEnded)
		{
			// For example, pausing 90 seconds after onResume adds 90000 ms to the stored
			// timePlayed.
			long gameTimeNow = System.currentTimeMillis() - this.gameTimeStart;    	

			SharedPreferences.Editor editor = getDefaultSharedPrefs().edit();
			editor.putLong("timePlayed", getDefaultSharedPrefs().getLong("timePlayed", 0) + gameTimeNow);
			editor.commit();
		}		

		// A game with moves that has not ended is saved; an empty or ended game has its saved
		// state cleared.
		if (this.movesAdapter != null && this.movesAdapter.getCount() > 0 && !this.gameEnded)
		{
			saveGameState();
		}
		else
		{   
			this.gameStateHandler.clearTwoPlayerState();
		} 
	}  

	@Override
	public void onDestroy()
	{		
		super.onDestroy();    	    	    	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Unlike onPause, when there are no moves and the game has not ended, the saved state is
		// left as it is.
		if (this.movesAdapter != null && this.movesAdapter.getCount() > 0 && !this.gameEnded)
		{
			saveGameState();
		}
		else if (this.gameEnded)
		{   
			this.gameStateHandler.clearTwoPlayerState();
		}		

		super.onSaveInstanceState(outState);
	}    


}
