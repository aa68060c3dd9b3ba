/*
 * Checks that starting MainActivity under Robolectric goes straight to ContentActivity for the
 * first stored Talk, and that starting it again reuses that talk instead of adding rows. launch()
 * fully sets up a fresh MainActivity and returns the intent it started; the second intent is then
 * used to open ContentActivity and compare the shown title.
 */
package com.telmelio.talknovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.Work;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheSameTalkOnEveryStart() {
        Intent first = launch();
        assertEquals(ContentActivity.class.getName(), first.getComponent().getClassName());
        // 0L comes back when the extra is absent, so a missing id fails against the stored talk's
        // id.
        long talkId = first.getLongExtra("com.telmelio.anotherworld.TalkListActivity.TALK_ID", 0L);
        assertEquals(Talk.findAll().get(0).getId().longValue(), talkId);

        Intent second = launch();
        assertEquals(talkId, second.getLongExtra("com.telmelio.anotherworld.TalkListActivity.TALK_ID", 0L));
        // Exactly one Talk and one Work after two starts shows that the second start created
        // nothing new.
        assertEquals(1, Talk.findAll().size());
        assertEquals(1, Work.findAll().size());

        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, second).setup().get();
        assertEquals(Talk.findAll().get(0).title,
                ((android.widget.TextView) content.findViewById(R.id.talk_name)).getText().toString());
    }
}
