/*
 * App-wide singleton that shows centred toasts and remembers the latest one so it can be
 * cancelled. init must supply a context before showToast is called.
 */
package cc.chess.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {
    private Toast previous;
    private Context context=null;
    private static ToastManager instance = new ToastManager();
    public static ToastManager getInstance(){
        return instance;
    }

    private ToastManager(){
    }

    public void init(Context context){
        this.context=context;
    }

    public void cancelPreviousToast(){
        if (previous!=null) {
            previous.cancel();
        }
    }

    public void showToast(String message,int duration,int x,int y){
        if (message==null)
            return ;

        Toast toast = Toast.makeText(context,message,duration);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // Only the latest toast is kept, so earlier ones can no longer be cancelled through this
        // class.
        previous=toast;
    }
}
