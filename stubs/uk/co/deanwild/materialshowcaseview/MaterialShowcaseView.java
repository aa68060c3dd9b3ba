// Stand-in for the uk.co.deanwild.materialshowcaseview library's MaterialShowcaseView class,
// written for this app: a full-window dim overlay outlining a target view, with a text hint.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final Activity activity;
    private final TextView contentView;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private View target;
    private boolean dismissOnTouch;
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(3 * density);
        stroke.setColor(Color.WHITE);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        contentView.setGravity(Gravity.CENTER);
        int pad = (int) (24 * density);
        contentView.setPadding(pad, pad, pad, pad);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = textParams.bottomMargin = (int) (48 * density);
        addView(contentView, textParams);
    }

    /** Adds this overlay to the activity's window; {@code onDismissed} runs after a dismissing touch. */
    void show(Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] loc = new int[2];
        boolean targetInTopHalf = false;
        if (target != null) {
            target.getLocationInWindow(loc);
            targetInTopHalf = loc[1] + target.getHeight() / 2 < decor.getHeight() / 2;
        }
        // Put the text in the half of the screen that does not hold the target.
        ((LayoutParams) contentView.getLayoutParams()).gravity = targetInTopHalf ? Gravity.BOTTOM : Gravity.TOP;
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This stub dims the whole window, the target included, and outlines the target with a
        // white rectangle; the library cuts a clear hole over the target, a circle by default.
        canvas.drawColor(0xCC000000);
        if (target != null && target.getWindowToken() != null) {
            int[] targetLoc = new int[2];
            int[] ownLoc = new int[2];
            target.getLocationInWindow(targetLoc);
            getLocationInWindow(ownLoc);
            float left = targetLoc[0] - ownLoc[0];
            float top = targetLoc[1] - ownLoc[1];
            float margin = 4 * density;
            canvas.drawRect(left - margin, top - margin,
                    left + target.getWidth() + margin, top + target.getHeight() + margin, stroke);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted touch with dismissOnTouch set removes this overlay, and the stub has no
        // dismiss button, unlike the library's setDismissText; without dismissOnTouch the overlay
        // stays up and swallows every touch.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        }
        return true; // the overlay swallows every touch
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
