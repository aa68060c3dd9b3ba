/*
 * Maps rows of the contents table, each tied to a talk and a speaking character and placed within
 * the talk by order_num. A comment and a picture are found by querying their tables for this
 * content's id. hasComment and hasPicture run those same queries again just to test whether a row
 * exists.
 */
package com.telmelio.talknovel.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "contents")
public class Content extends Model {
    @Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE)
    public Talk talk;
    @Column(name = "character", onDelete = Column.ForeignKeyAction.CASCADE)
    public Character character;
    @Column(name = "order_num")
    public int order_num;
    @Column(name = "looked")
    public int looked;
    @Column(name = "created")
    public String created;
    /**
     * Not a column, so it is not stored and starts false on every loaded row.
     */
    public boolean isUpInsert = false;
    public String created() {
        try {
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public Comment comment() {
        return new Select()
        .from(Comment.class)
        .where("content = ?", this.getId())
        .executeSingle();
    }
    public Picture picture() {
        return new Select()
               .from(Picture.class)
               .where("content = ?", this.getId())
               .executeSingle();
    }
    /**
     * looked is read as a flag: any value above zero counts as looked, zero or a negative value
     * does not.
     */
    public boolean isLooked(){
        return this.looked > 0;
    }

    // talk_id
    public static List<Content> findByTalkOrderByOrderNum(Talk talk){
        // Sorting by order_num ascending puts the talk's contents in their display order, lowest
        // number first.
        return new Select().from(Content.class)
                .and("talk = ?", talk.getId())
                .orderBy("order_num ASC")
                .execute();
    }

    public boolean hasComment(){
        return comment() != null;
    }

    public boolean hasPicture(){
        return picture() != null;
    }
}
