/*
 * Tracks whether a finger has gone down since the last upward scroll, and exposes that through
 * getTouchedDown. Touch handling sets the flag, scroll handling clears it, and both then defer to
 * the stock WebView behaviour.
 */
package jp.co.welrovan.uranatte.fortuneteller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class CustomWebView  extends WebView {
    private boolean touchedDown;    //タッチ開始でtrue、上方向へのオーバースクロールでfalse
    public CustomWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getTouchedDown() {
        return this.touchedDown;
    }

    /**
     * Passes the script string to evaluateJavascript; the callback is empty, so any value the
     * script returns is discarded.
     */
    public void runJavascript(String function){
        evaluateJavascript(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN sets the flag; move and up events leave it unchanged.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchedDown = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,int maxOverScrollX, int maxOverScrollY,boolean isTouchEvent) {
        // A negative deltaY means scrolling toward the top. The flag is cleared before delegating,
        // whether or not super then reports clamping.
        if(deltaY < 0 ) {
            this.touchedDown = false;
        }
        return super.overScrollBy( deltaX,  deltaY, scrollX, scrollY,
                scrollRangeX,  scrollRangeY, maxOverScrollX,  maxOverScrollY, isTouchEvent);
    }

}
