package com.telmelio.talknovel;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.telmelio.talknovel.Adapter.ContentAdapter;
import com.telmelio.talknovel.Model.Content;

import java.util.List;

/**
 * Renumbers the contents of a talk, in list order, PRIORITY_WIDTH apart, so that inserts find room
 * again; the talk on screen is read again when it ends.
 */
public class PriorityUpdateTask extends AsyncTask<Void, Void, Void> {
    private static final int PRIORITY_WIDTH = 1000;
    private Context context;
    private List<Content> contents;

    public PriorityUpdateTask(Context context, List<Content> contents) {
        this.context = context;
        this.contents = contents;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Numbering starts at PRIORITY_WIDTH rather than 0, leaving room above the first item.
        // Three contents get 1000, 2000 and 3000.
        int priority = PRIORITY_WIDTH;
        for (Content content : contents) {
            content.order_num = priority;
            // Each content is saved on its own. If the task stops part way, only the earlier items
            // are renumbered.
            content.save();
            priority += PRIORITY_WIDTH;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // context must be an Activity whose content_list_view holds a ContentAdapter; otherwise
        // the casts throw.
        ListView listView = ((Activity) context).findViewById(R.id.content_list_view);
        ((ContentAdapter) listView.getAdapter()).refresh();
    }
}
