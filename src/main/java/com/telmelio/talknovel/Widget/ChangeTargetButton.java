/*
 * An image button that flips a chat target between narration and the other speaker, swapping its
 * 30x30 icon and reporting each new target to a listener. All three constructors run initialize,
 * so the icons and a listener exist before any call. The state starts at TARGET_OTHER with the
 * chat icon and changes only through changeTarget.
 */
package com.telmelio.talknovel.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.R;

public class ChangeTargetButton extends AppCompatImageButton{
    public static final int TARGET_DISABLED = 0;
    public static final int TARGET_OWN = 1;
    public static final int TARGET_OTHER = 2;
    public static final int TARGET_NARRATION = 3;
    /**
     * Only TARGET_OTHER and TARGET_NARRATION are ever stored here, since changeTarget is the only
     * code that assigns this field.
     */
    private int currentTarget = TARGET_OTHER;

    private Bitmap down;
    private Bitmap right;
    private Bitmap left;

    public ChangeTargetButton(Context context){
        super(context);
        initialize(context);
    }

    public ChangeTargetButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ChangeTargetButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context){
        down = ImageFactory.decodeResource(context, R.drawable.narrator_mode, 30, 30);
        right = ImageFactory.decodeResource(context, R.drawable.ic_action_chat, 30, 30);
        left = ImageFactory.decodeResource(context, R.drawable.left, 30, 30);
        setImageBitmap(right);
        // This do-nothing listener lets changeTarget call invoke even if setListener is never
        // used.
        listener = new Listener() {
            @Override
            public void invoke(int target) {

            }
        };
    }
    public void setListener(Listener listener){
        this.listener = listener;
    }
    public boolean isTarget(int target){
        return currentTarget == target;
    }
    /**
     * From TARGET_NARRATION it moves to TARGET_OTHER with the chat icon, and from TARGET_OTHER
     * back with the narrator icon. The listener gets the new value after the icon changes. Any
     * other stored value is left as is, with no callback.
     */
    public void changeTarget(){
        if(currentTarget == TARGET_NARRATION){
            currentTarget = TARGET_OTHER;
            setImageBitmap(right);
            listener.invoke(TARGET_OTHER);
        }
        else if(currentTarget == TARGET_OTHER){
            currentTarget = TARGET_NARRATION;
            setImageBitmap(down);
            listener.invoke(TARGET_NARRATION);
        }
    }
    public int getTarget(){
        return currentTarget;
    }
    private Listener listener;
    public interface Listener{
        void invoke(int target);
    }
}
