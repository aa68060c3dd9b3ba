/*
 * A ListView that turns item taps into a capture range while in capture mode, then hands that
 * range to a progress-dialog task that saves it as one image. prepare(config) must come first: it
 * stores the config, clears the long-click listener and puts the adapter into selection mode. The
 * first tap sets the start row. A later tap below it sets the end row and runs execute(), a tap on
 * the same row ends the mode, and a tap above it only shows a hint. cancel() resets the adapter,
 * the start row and the long-click listener.
 */
package com.telmelio.imageutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class CapturableListView extends ListView {

    private boolean isPrepareCapture = false;
    private int from = -1;
    private AdapterView.OnItemLongClickListener longClickListener;
    private CaptureConfig config;

    public CapturableListView(Context context) {
        super(context);
    }

    public CapturableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only a CapturableAdapter is accepted, since prepare(), execute() and cancel() cast the
        // adapter to it.
        if (!(adapter instanceof CapturableAdapter)) {
            throw new RuntimeException("adapter is not CapturableAdapter instance");
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        // Stored so the listener can be restored when capture ends, since prepare() clears it on the
        // parent.
        longClickListener = listener;
        super.setOnItemLongClickListener(listener);
    }

    @Override
    public boolean performItemClick(View view, int i, long l) {

        if (isPrepareCapture) {
            Capturable adapter = (CapturableAdapter) getAdapter();
            if (from == -1) {
                Toast.makeText(getContext(), "現在タップしたところから次にタップしたところまでが保存されます\n同じ場所をタップすると解除できます", Toast.LENGTH_LONG).show();
                from = i;
                adapter.from(i);
            } else if (from != -1) {
                if (i > from) {
                    adapter.to(i);

                    this.execute(config);
                    isPrepareCapture = false;
                    return false;
                } else if (i == from) {
                    cancel();
                } else {
                    Toast.makeText(getContext(), "最初に選択したところより下を選んでください", Toast.LENGTH_SHORT).show();
                }
            }
            // While selecting, every tap is consumed here and super is not called, so item click
            // listeners do not fire.
            return false;
        }
        return super.performItemClick(view, i, l);
    }

    public void prepare(CaptureConfig config) {
        // Cleared through super so the stored listener survives and is restored by cancel().
        super.setOnItemLongClickListener(null);
        this.config = config;

        CapturableAdapter adapter = (CapturableAdapter) getAdapter();
        adapter.prepare();
        isPrepareCapture = true;
    }

    public void execute(CaptureConfig config) {
        ListViewCaptureTaskProgressDialog dialog = new ListViewCaptureTaskProgressDialog(getContext(), (Capturable) getAdapter());

        dialog.setSaveFileDir(config.getSaveDir());
        dialog.setSaveFileName(config.getFilename());

        if(config.hasBackgroundColor()) {
            dialog.setBackgroundColor(config.getBackgroundColor());
        }

        if(config.hasScaleWidth()) {
            dialog.setScaleWidth(config.getScaleWidth());
        }

        if(config.hasHeader()) {
            dialog.addHeader(config.getHeader());
        }

        dialog.execute();

        // AsyncTask.execute() runs onPreExecute() before it returns, so the rows are already
        // captured when cancel() ends selection here.
        cancel();
    }

    public void cancel() {
        Capturable adapter = (CapturableAdapter) getAdapter();
        adapter.cancel();
        isPrepareCapture = false;
        from = -1;
        // This goes through the override, so the stored listener is also kept for the next
        // capture.
        setOnItemLongClickListener(longClickListener);
    }

    public boolean isPrepare() {
        return isPrepareCapture;
    }

}
