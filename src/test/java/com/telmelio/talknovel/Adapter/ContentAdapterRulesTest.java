/*
 * Robolectric tests of ContentAdapter's neighbour priorities and capture range, plus the sampling
 * done by ImageFactory.decodeResource. Each adapter test builds its own work, talk and narrator,
 * with contents at the given order numbers, and an adapter over those contents read back sorted by
 * order number.
 */
package com.telmelio.talknovel.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Content;
import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.Work;
import com.telmelio.talknovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentAdapterRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Orders may be passed in any sequence, because the adapter's list comes from the order-number
     * query: 30, 10, 20 is held as 10, 20, 30.
     */
    private ContentAdapter adapter(int... orders) {
        Work w = new Work();
        w.save();
        Talk t = new Talk();
        t.work = w;
        t.save();
        Character narrator = new Character("n", Character.TYPE_NARRATOR);
        narrator.work = w;
        narrator.save();
        for (int order : orders) {
            Content c = new Content();
            c.talk = t;
            c.character = narrator;
            c.order_num = order;
            c.save();
        }
        ContentAdapter adapter = new ContentAdapter(context);
        adapter.setTalk(t);
        adapter.setList(Content.findByTalkOrderByOrderNum(t));
        return adapter;
    }

    @Test
    public void neighbourPrioritiesAreZeroAtTheEnds() {
        ContentAdapter adapter = adapter(30, 10, 20);
        List<Content> list = adapter.getList();
        // For the list 10, 20, 30, the first row has no previous row and the last has no next, and
        // both report 0; the middle row sees 10 before it and 30 after it.
        assertEquals(0, adapter.getPrevPriority(list.get(0)));
        assertEquals(10, adapter.getPrevPriority(list.get(1)));
        assertEquals(30, adapter.getNextPriority(list.get(1)));
        assertEquals(0, adapter.getNextPriority(list.get(2)));
    }

    @Test
    public void captureRangeNeedsAnEndNotAboveTheStart() {
        ContentAdapter adapter = adapter(1, 2, 3);
        ListView parent = new ListView(context);
        parent.layout(0, 0, 320, 480);
        // Each row is drawn once against a parent 320 pixels wide before any capture.
        for (int i = 0; i < 3; i++) adapter.getView(i, null, parent);

        adapter.prepare();
        // An end row above the start row, here 2 then 1, captures nothing.
        adapter.from(2);
        adapter.to(1);
        assertTrue(adapter.execute().isEmpty());

        adapter.prepare();
        adapter.from(0);
        adapter.to(2);
        // the rows are not on the list, so each is drawn again at the list's width
        List<View> rows = adapter.execute();
        assertEquals(3, rows.size());
        for (View row : rows) assertEquals(320, row.getWidth());

        // no end chosen yet: the old end 2 must not survive prepare()
        adapter.prepare();
        adapter.from(1);
        assertTrue(adapter.execute().isEmpty());
    }

    @Test
    public void decodeResourceSamplesDownOnlyWhenLargerThanAsked() {
        // header_400 decodes at 400x100. Asking for 100x25 allows sampling down but keeps the
        // width at least the requested 100, while 800x200 is larger than the source and leaves it
        // at full size.
        Bitmap sampled = ImageFactory.decodeResource(context, R.drawable.header_400, 100, 25);
        assertTrue(sampled.getWidth() < 400 && sampled.getWidth() >= 100);
        Bitmap full = ImageFactory.decodeResource(context, R.drawable.header_400, 800, 200);
        assertEquals(400, full.getWidth());
        assertEquals(100, full.getHeight());
    }
}
