/*
 * Keeps the game's moves as numbered rows and redraws them as text views in a horizontal strip.
 * Each row holds a white move and, once it is played, a black move, separated by a space. addMove
 * and removeLatestMove edit the last row and then rerender every row. lastRowCompleted tracks
 * whether that row already has both moves. The container's parent must be a HorizontalScrollView,
 * which is scrolled to the end after each redraw.
 */
package cc.chess.util;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.chess.R;

import java.util.ArrayList;
import java.util.List;

public class MovesAdapter2{
    /**
     * True when the list is empty or the last row has both moves; in that case the next move opens
     * a new row.
     */
    private boolean lastRowCompleted=true;
    private ArrayList<String> moves=new ArrayList<>();
    private Context mContext;
    private LinearLayout container;





    public MovesAdapter2(Context ctx, LinearLayout container) {
        mContext = ctx;
        this.container=container;
    }

    public int getCount() {
        return moves.size();
    }

    public List<String> getMoves(){
        return moves;
    }

    /**
     * Undoing a full row keeps its white half, so ["e4 e5"] becomes ["e4"]. Undoing a half row
     * drops it, so ["e4 e5", "Nf3"] becomes ["e4 e5"]. The flag flips either way, and on an empty
     * list nothing changes but the views are still redrawn.
     */
    public void removeLatestMove(){
        if (moves.size()>0) {
            String m = moves.remove(moves.size() - 1);
            if (lastRowCompleted) {
                String firstMove = m.split(" ")[0];
                moves.add(firstMove);
            }
            lastRowCompleted = !lastRowCompleted;
        }
        renderMoves();
    }

    /**
     * With ["e4"] and the flag false, adding "e5" replaces the last row with "e4 e5" and sets the
     * flag to true.
     */
    public void addMove(String m) {
        if (lastRowCompleted){
            moves.add(m);
            lastRowCompleted=false;
        }else{
            String firstMove =moves.remove(moves.size()-1);
            moves.add(firstMove+" "+m);
            lastRowCompleted=true;
        }
        renderMoves();
    }

    /**
     * Removes only the views; the moves list is left as it is.
     */
    public void clearMoves() {
        container.removeAllViews();
    }

    private void renderMoves(){
        clearMoves();

        int i=0;
        while (i<moves.size()){
            int row=i;
            i++;

            TextView t = new TextView(mContext);
            // i was incremented first, so labels are 1-based: row 0 shows " 1.".
            t.setText(" "+i+".");
            t.setClickable(false);

            t.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            t.setTextColor(mContext.getResources().getColor(R.color.move_list_index));
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(lparams);
            container.addView(t);

            String move =moves.get(row);
            String[] parts= move.split(" ");

            TextView whiteMoveView = null;
            // Only the last row's newest move is highlighted: its white move when it stands alone,
            // otherwise its black move.
            if (row==moves.size()-1 && parts.length==1){
                whiteMoveView = createMoveView(prettify(parts[0]),true);
            }else
                whiteMoveView = createMoveView(prettify(parts[0]),false);
            container.addView(whiteMoveView);

            if (parts.length>1) {
                TextView blackMoveView;
                if (row==moves.size()-1)
                    blackMoveView = createMoveView(prettify(parts[1]+" "),true);
                else
                    blackMoveView=createMoveView(prettify(parts[1]+" "),false);
                container.addView(blackMoveView);
            }
        }
        // The cast throws ClassCastException if the container's parent is not a
        // HorizontalScrollView.
        final HorizontalScrollView scrollView= (HorizontalScrollView) container.getParent();
        scrollView.setSmoothScrollingEnabled(false);
        // Scrolling is posted so that it runs after the new views are laid out. Smooth scrolling
        // is off for the jump and switched back on afterwards.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
                scrollView.setSmoothScrollingEnabled(true);
            }
        });

    }

    private TextView createMoveView(String text,boolean latestMove) {

        TextView out;
        out = new TextView(mContext);
        out.setText(" "+text);
        out.setClickable(true);
        out.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        if (latestMove)
            out.setTextColor(mContext.getResources().getColor(R.color.move_list_latest_move));
        else
            out.setTextColor(mContext.getResources().getColor(R.color.move_list_move));
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        out.setLayoutParams(lparams);
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return out;
    }

    /**
     * Swaps one piece letter for its chess symbol followed by U+FE0E, which asks for text rather
     * than emoji rendering. Letters are checked in the order N, Q, B, K, R and the first match
     * wins. So "Nf3" becomes the knight symbol plus "f3", while "e4" has no such letter and is
     * returned unchanged.
     */
    private String prettify(String move) {
        if (move.contains("N")){
            return StringUtils.substringBefore(move, "N")+"\u2658\ufe0e"+StringUtils.substringAfter(move, "N");
        }else if(move.contains("Q")){
            return StringUtils.substringBefore(move, "Q")+"\u2655\ufe0e"+StringUtils.substringAfter(move, "Q");
        }
        else if(move.contains("B")){
            return StringUtils.substringBefore(move, "B")+"\u2657\ufe0e"+StringUtils.substringAfter(move, "B");
        }
        else if(move.contains("K")){
            return StringUtils.substringBefore(move, "K")+"\u2654\ufe0e"+StringUtils.substringAfter(move, "K");
        }
        else if(move.contains("R")){
            return StringUtils.substringBefore(move, "R")+"\u2656\ufe0e"+StringUtils.substringAfter(move, "R");
        }else
            return move;

    }
}
