/*
 * Maps rows of the works table, reaches a work's talks and characters through their work column,
 * and offers static queries that list works by order_num and check whether a title is taken.
 */
package com.telmelio.talknovel.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "works")
public class Work extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "order_num")
    public int order_num;

    public List<Talk> talks() {
        return getMany(Talk.class, "work");
    }

    public List<Character> characters() {
        return getMany(Character.class, "work");
    }

    /**
     * Unlike talks, which leaves the order to the database, this sorts the work's talks by
     * order_num ascending.
     */
    public List<Talk> talksByOrderNum() {
      return new Select().from(Talk.class)
             .where("work = ?",getId())
             .orderBy("order_num ASC")
             .execute();
    }

    // search
    public static List<Work> findByOrderNum() {
        return new Select().from(Work.class).orderBy("order_num ASC").execute();
    }

    // validation
    public static boolean existsByTitle(String title) {
        return new Select().from(Work.class).where("title = ?", title).exists();
    }

    /**
     * Skips the work being edited, so keeping its own title does not count as a clash.
     */
    public static boolean existsByTitleExceptEntity(Work work, String title) {
        return new Select().from(Work.class).where("title = ?", title).and("id != ?",work.getId()).exists();
    }

    public static List<Work> findAll() {
        return new Select().from(Work.class).execute();
    }
}
