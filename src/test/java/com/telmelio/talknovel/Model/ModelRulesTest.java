/*
 * Exercises the app's model rules against the database under Robolectric. Small helpers insert
 * saved rows with only the fields each test needs, and ids() reduces rows to id sets so results
 * are compared without regard to order or instance identity. The tests cover the one TalkConfig
 * per talk, how a talk adopts its own character, finders that filter characters by work and type,
 * title clash checks, and deletes that reach dependent rows.
 */
package com.telmelio.talknovel.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static Work work(String title) {
        Work w = new Work();
        w.title = title;
        w.save();
        return w;
    }

    private static Talk talk(Work w, String title) {
        Talk t = new Talk();
        t.work = w;
        t.title = title;
        t.save();
        return t;
    }

    /**
     * Every helper character gets the name "c", so tests tell characters apart only by id and
     * type.
     */
    private static Character character(Work w, int type) {
        Character c = new Character("c", type);
        c.work = w;
        c.save();
        return c;
    }

    /**
     * A null comment leaves the content without a Comment row, as the picture's content needs in
     * the delete test.
     */
    private static Content content(Talk t, Character c, String comment) {
        Content x = new Content();
        x.talk = t;
        x.character = c;
        x.save();
        if (comment != null) {
            Comment m = new Comment(comment);
            m.content = x;
            m.save();
        }
        return x;
    }

    /**
     * Compares by id because each query builds new model instances, and Model does not override
     * equals.
     */
    private static Set<Long> ids(List<? extends Model> rows) {
        Set<Long> ids = new HashSet<>();
        for (Model m : rows) ids.add(m.getId());
        return ids;
    }

    private static Set<Long> ids(Model... rows) {
        // List.of rejects null elements, so a null row passed here throws instead of counting as
        // missing.
        return ids(List.of(rows));
    }

    private static <T extends Model> List<T> all(Class<T> type) {
        // With no condition, the select returns every row of the type's table.
        return new Select().from(type).execute();
    }

    @Test
    public void talkConfigIsMadeOnce() {
        Talk t = talk(work("w"), "t");
        TalkConfig config = t.talk_config();
        // The same id on the second call, and a single row below, show the config is looked up
        // rather than made again.
        assertEquals(config.getId(), t.talk_config().getId());
        assertEquals(1, all(TalkConfig.class).size());
    }

    @Test
    public void isSelfAdoptsOnlyAnOwnCharacterWhenNoneIsSetOrItIsGone() {
        Work w = work("w");
        Talk t = talk(w, "t");
        TalkConfig config = t.talk_config();
        Character other = character(w, Character.TYPE_CHARACTER);
        // A plain character is rejected and, as the null self shows, not adopted.
        assertFalse(config.isSelf(other));
        assertNull(t.talk_config().self);

        Character own = character(w, Character.TYPE_OWN);
        // The first own character is adopted and its id stored in self; a second own character is
        // then rejected because self is already set.
        assertTrue(config.isSelf(own));
        assertEquals(own.getId(), t.talk_config().self);
        Character next = character(w, Character.TYPE_OWN);
        assertFalse(config.isSelf(next));

        // Once the adopted row is deleted, isSelf treats self as unset and adopts the next own
        // character.
        own.delete();
        assertTrue(config.isSelf(next));
        assertEquals(next.getId(), t.talk_config().self);
    }

    @Test
    public void characterFindersFilterByTypeAndWork() {
        // made first so that the other work's rows take the ids 1..3, apart from the config's id
        Work another = work("a");
        character(another, Character.TYPE_OWN);
        character(another, Character.TYPE_NARRATOR);
        character(another, Character.TYPE_CHARACTER);
        Work w = work("w");
        Character self = character(w, Character.TYPE_OWN);
        Character narrator = character(w, Character.TYPE_NARRATOR);
        Character a = character(w, Character.TYPE_CHARACTER);
        Character b = character(w, Character.TYPE_CHARACTER);

        assertEquals(self.getId(), Character.findBySelfOnWork(w).getId());
        assertEquals(narrator.getId(), Character.findByNarratorOnWork(w).getId());
        // Each finder drops only the one excluded type, and the other work's three rows never
        // appear.
        assertEquals(ids(narrator, a, b), ids(Character.findByWorkExceptSelf(w)));
        assertEquals(ids(self, a, b), ids(Character.findByWorkExceptNarrator(w)));

        TalkConfig config = talk(w, "t").talk_config();
        assertTrue(config.isSelf(self));
        // With self adopted by the config, findByExceptSelfOnWork leaves out both self and the
        // narrator, keeping only the plain characters.
        assertEquals(ids(a, b), ids(Character.findByExceptSelfOnWork(w, config)));
    }

    @Test
    public void titlesAreUniqueExceptForTheEditedEntity() {
        Work first = work("A");
        Work second = work("B");
        assertTrue(Work.existsByTitle("B"));
        assertFalse(Work.existsByTitle("C"));
        // The edited work's own title "A" is no clash, while "B", held by the second work, is.
        assertFalse(Work.existsByTitleExceptEntity(first, "A"));
        assertTrue(Work.existsByTitleExceptEntity(first, "B"));

        Talk one = talk(first, "one");
        talk(first, "two");
        talk(second, "three");
        // Only talks of the given work are searched: "one" is in first, "three" only in second.
        assertTrue(Talk.existsByTitleExceptWork("one", first));
        assertFalse(Talk.existsByTitleExceptWork("three", first));
        // The edited talk's own title is no clash, a sibling talk's title is, and a title used
        // only in another work is not.
        assertFalse(Talk.existsByTitleExceptEntityAndWork(one, first, "one"));
        assertTrue(Talk.existsByTitleExceptEntityAndWork(one, first, "two"));
        assertFalse(Talk.existsByTitleExceptEntityAndWork(one, first, "three"));
    }

    @Test
    public void deletesCascadeToDependentRows() {
        Work w = work("w");
        Talk t = talk(w, "t");
        t.talk_config();
        Character c = character(w, Character.TYPE_OWN);
        Character other = character(w, Character.TYPE_CHARACTER);
        Image image = new Image(Uri.parse("content://x/1"));
        image.character = c;
        image.save();
        content(t, c, "said");
        Picture picture = new Picture(Uri.parse("content://x/2"));
        picture.content = content(t, c, null);
        picture.save();
        Content kept = content(t, other, "kept");

        // Deleting the own character takes its image, each content it spoke with that content's
        // comment and picture, and leaves the other character's content and comment.
        c.delete();
        assertNull(c.image());
        assertEquals(ids(kept), ids(t.contents()));
        assertEquals(ids(kept.comment()), ids(Comment.findAll()));
        assertTrue(all(Picture.class).isEmpty());

        // Deleting the work also clears rows two links away, such as the comments of contents of
        // its talks.
        w.delete();
        assertTrue(all(Talk.class).isEmpty());
        assertTrue(all(TalkConfig.class).isEmpty());
        assertTrue(all(Character.class).isEmpty());
        assertTrue(all(Content.class).isEmpty());
        assertTrue(Comment.findAll().isEmpty());
    }
}
