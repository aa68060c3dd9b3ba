package com.telmelio.imageutil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CapturableAdapter extends BaseAdapter implements Capturable {

    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Keeps the last view returned for each position; execute() uses it only while it is on screen
     * at that position.
     */
    private HashMap<Integer, View> viewCollection = new HashMap<>();
    private AdapterView<?> parent;

    public CapturableAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private boolean isPrepare = false;
    private int from = -1;
    private int to = -1;

    abstract protected View abstractGetView(int i, View view, ViewGroup viewGroup);

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        View view = abstractGetView(i, convertView, viewGroup);
        parent = (AdapterView<?>) viewGroup;

        // Only the start row is highlighted; the end row is never marked.
        if (isPrepare && i == from) {
            view.setBackgroundColor(Color.rgb(150, 150, 150));
        }

        // Recycled views are stored under their new position, so older entries can point at a view
        // now showing another row.
        viewCollection.put(i, view);

        return view;
    }

    @Override
    public void prepare() {
        // Resets the range so a previous selection cannot leak into a new one.
        from = to = -1;
        isPrepare = true;
        notifyDataSetChanged();
    }

    @Override
    public void cancel() {
        isPrepare = false;
        notifyDataSetChanged();
    }

    @Override
    public void to(int i) {
        to = i;
        notifyDataSetChanged();
    }

    @Override
    public void from(int i) {
        from = i;
        notifyDataSetChanged();
    }

    @Override
    public boolean isPrepare() {
        return isPrepare;
    }

    @Override
    public List<View> execute() {

        List<View> views = new ArrayList<>();

        // With from or to still -1, or to below from, the loop yields an empty list.
        for (int i = from; i <= to; i++) {
            View view = viewCollection.get(i);
            // A row off screen may never have been drawn, or its view may show another or an older
            // row, so it is drawn again at the width of the rows on screen.
            if (view == null || parent.getPositionForView(view) != i) {
                view = getView(i, null, parent);
                layoutOffScreen(view, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            }
            views.add(view);
        }

        // Ends selection mode without a redraw, so the start highlight stays until cancel() is
        // called.
        isPrepare = false;

        System.out.println("from: " + from);
        System.out.println("to:" + to);
        System.out.println("view count:" + views.size());
        return views;
    }

    private void layoutOffScreen(View view, int width) {
        do {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // Runs the row's own layout listeners as a window would, until they ask for no more
            // layout.
            view.getViewTreeObserver().dispatchOnGlobalLayout();
        } while (view.isLayoutRequested());
    }
}
