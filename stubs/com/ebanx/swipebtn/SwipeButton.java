package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for swipe-button's SwipeButton (not served by any registry): a knob at the left that
 * follows the finger. A finger that moves right across at least 80% of the button's width and
 * lifts reports onActive once; the knob then goes back, ready for the next swipe.
 */
public class SwipeButton extends RelativeLayout {

    private static final float ACTIVE_FRACTION = 0.8f;

    private View knob;
    private OnActiveListener onActiveListener;
    private float downX;

    public SwipeButton(Context context) {
        super(context);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        knob = new View(context);
        knob.setBackgroundColor(Color.WHITE);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(knob, new LayoutParams(size, LayoutParams.MATCH_PARENT));
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Keeps a scrolling or sliding parent from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                knob.setTranslationX(Math.max(0, Math.min(event.getX() - downX, getWidth() - knob.getWidth())));
                return true;
            case MotionEvent.ACTION_UP:
                knob.setTranslationX(0);
                if (event.getX() - downX >= ACTIVE_FRACTION * getWidth() && onActiveListener != null) {
                    onActiveListener.onActive();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                knob.setTranslationX(0);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
