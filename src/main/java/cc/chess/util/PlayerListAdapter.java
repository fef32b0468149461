/*
 * Supplies one row per player for a list view, showing the name plus a status word, and handles
 * raw touches on each row itself to detect a tap. All rows share lastViewDownAction and lastY, so
 * the touch state follows one gesture at a time across the whole list.
 */
package cc.chess.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.chess.R;
import cc.chess.fics.data.FICSPlayer;

import java.util.List;

public class PlayerListAdapter extends BaseAdapter {
    private PlayerListListener listener;
    private Context context;
    private List<FICSPlayer> playerList;
    private View lastViewDownAction=null;
    private int lastY=0;

    public PlayerListAdapter( Context context, PlayerListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPlayerList(List<FICSPlayer> playerList) {
        this.playerList = playerList;
    }

    @Override
    public int getCount() {
        // Before any list is set, the adapter reports itself as empty.
        if (playerList==null) {
            return 0;
        }else
            return playerList.size();
    }

    @Override
    public Object getItem(int position) {
        return playerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final FICSPlayer onlinePlayer =playerList.get(position);

        View result;
        // A recycled row is reused as is; the text, tag and touch listener are set again either
        // way, so the row shows the current player.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            result = inflater.inflate(R.layout.player_list_item, null);
        }else{
            result = view;
        }
        String playingString="";
        // A null status or a single space adds nothing, "." adds the inactive text, and any other
        // value adds the playing text.
        if (onlinePlayer.getCurrentState()!=null && !onlinePlayer.getCurrentState().equals(" ")){
            if (onlinePlayer.getCurrentState().equals("."))
                playingString= context.getString(R.string.inactive);
            else
                playingString= context.getString(R.string.playing);
        }
        ((TextView) result.findViewById(R.id.fics_player_name)).setText(
                onlinePlayer.getName()+" "+playingString);
        // The touch handler uses the position stored here to find the player when a press ends.
        result.setTag(position);
        result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing down remembers the row and its y position, then highlights it.
                if (event.getAction()==MotionEvent.ACTION_DOWN){
                    lastViewDownAction=v;
                    lastY= (int) event.getY();
                    lastViewDownAction.setBackgroundColor(Constants.SELECT_COLOR);//select_color
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    // A release on the same row that was pressed reports that player's name, read
                    // from the current list. A release anywhere else only clears the old
                    // highlight.
                    if(lastViewDownAction!=null && lastViewDownAction==v){
                        lastViewDownAction.setBackgroundColor(Color.BLACK);
                        int tag = (int) lastViewDownAction.getTag();
                        listener.playerPressed(playerList.get( tag).getName());
                    }else if (lastViewDownAction!=null){
                        lastViewDownAction.setBackgroundColor(Color.TRANSPARENT);
                    }
                }else{
                    // Any other action, such as a move, cancels the press once the finger drifts
                    // more than 10 pixels vertically. For example, down at y=100 and then y=115
                    // gives 15, so the highlight clears and the later release reports nothing.
                    if(Math.abs(lastY-event.getY())>10){
                        if (lastViewDownAction!=null)
                            lastViewDownAction.setBackgroundColor(Color.TRANSPARENT);
                        lastViewDownAction=null;
                    }
                }
                return true;
            }
        });
        return result;
    }
}
