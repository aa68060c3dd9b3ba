/*
 * Maps rows of the talks table, each belonging to a work and ordered within it by order_num, and
 * reaches its contents and its settings row through queries on their talk column.
 */
package com.telmelio.talknovel.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "talks")
public class Talk extends Model {
    @Column(name = "work", onDelete = Column.ForeignKeyAction.CASCADE)
    public Work work;
    @Column(name = "title")
    public String title;
    @Column(name = "order_num")
    public int order_num;

    /**
     * The first time a talk has no settings row, this creates and saves one with the self image
     * visible, so later calls find that row instead of making another.
     */
    public TalkConfig talk_config() {
        TalkConfig result = new Select().from(TalkConfig.class).where("talk = ?", getId()).executeSingle();
        if(result == null) {
            result = new TalkConfig();
            result.talk = this;
            result.is_self_image_visible = TalkConfig.SELF_IMAGE_VISIBLE;
            result.save();
        }
        return result;
    }

    public List<Content> contents() {
        return getMany(Content.class, "talk");
    }

    /**
     * True when a talk of the given work already has this title; talks of other works are not
     * checked.
     */
    public static boolean existsByTitleExceptWork(String title,Work work) {
        return new Select().from(Talk.class).where("title = ?", title).and("work = ?", work.getId()).exists();
    }

    /**
     * Same title check within the work, but skips the talk being edited so it can keep its own
     * title.
     */
    public static boolean existsByTitleExceptEntityAndWork(Talk talk, Work work, String title) {
        return new Select().from(Talk.class).where("title = ?", title).and("work = ?", work.getId()).and("id != ?", talk.getId()).exists();
    }

    public static List<Talk> findAll(){
        // Highest ids come first.
        return new Select().from(Talk.class).orderBy("id DESC").execute();
    }
}
