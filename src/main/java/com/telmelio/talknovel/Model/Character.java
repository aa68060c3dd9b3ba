/*
 * Maps rows of the characters table to objects through ActiveAndroid and offers static queries
 * that pick out a work's characters by the type codes below. Each query builds a Select with
 * SQL-style conditions on the work and type columns. The overloads that take a Work pass its id to
 * the overloads that take a long. The image is found in the images table by this character's id,
 * and getImage passes the requested size on to that Image, so a character with no image yields
 * null.
 */
package com.telmelio.talknovel.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "characters")
public class Character extends Model {
    /**
     * Type codes stored in the type column; the queries below filter on them, and
     * TalkConfig.isSelf adopts only a TYPE_OWN character as self.
     */
    public static final int TYPE_OWN = 0;
    public static final int TYPE_CHARACTER = 1;
    public static final int TYPE_NARRATOR = 2;

    /**
     * Deleting the owning work row removes this character through the cascade.
     */
    @Column(name = "work", onDelete = Column.ForeignKeyAction.CASCADE)
    public Work work;
    @Column(name = "name")
    public String name;
    @Column(name = "type")
    public int type;
    @Column(name = "profile")
    public String profile;

    /**
     * Returns the single images row whose character column holds this id, or null when there is
     * none; it queries the database on every call.
     */
    public Image image() {
        return new Select()
                .from(Image.class)
                .where("character = ?", this.getId())
                .executeSingle();
    }

    /**
     * ActiveAndroid needs the no-argument constructor to build objects from rows.
     */
    public Character() {}
    public Character(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public static boolean existsById(long id) {
        return new Select().from(Character.class)
               .where("id = ?", id)
               .exists();
    }

    /**
     * Excludes the TalkConfig's self character, along with narrators.
     */
    public static List<Character> findByExceptSelfOnWork(Work work,TalkConfig talk_config) {
        // The three conditions are joined with AND: a character is returned only if it belongs to
        // the work, is not the one whose id is stored as talk_config.self, and is not a narrator.
        return new Select().from(Character.class)
                .where("Id != ?",talk_config.self)
                .and("work = ?",work.getId())
                .and("type != ?",TYPE_NARRATOR)
                .execute();
    }

    // work
    public static List<Character> findByWork(Work work){
        return findByWork(work.getId());
    }
    public static List<Character> findByWork(long work_id){
        return new Select().from(Character.class)
                .where("work = ?", work_id).execute();
    }

    /**
     * True when the work has at least one TYPE_OWN character; nothing here limits a work to one.
     */
    public static boolean existsBySelfOnWork(long work_id){
        return new Select().from(Character.class)
                .where("type = ?",TYPE_OWN)
                .and("work = ?", work_id).exists();
    }
    public static boolean existsBySelfOnWork(Work work) {
        return existsBySelfOnWork(work.getId());
    }

    /**
     * executeSingle yields one matching row, or null when the work has no TYPE_OWN character.
     */
    public static Character findBySelfOnWork(long work_id){
        return new Select().from(Character.class)
                .where("type = ?", TYPE_OWN)
                .and("work = ?", work_id)
                .executeSingle();
    }
    public static Character findBySelfOnWork(Work work){
        return findBySelfOnWork(work.getId());
    }
    public static boolean existsByNarratorOnWork(long work_id){
        return new Select().from(Character.class)
                .where("type = ?", TYPE_NARRATOR)
                .and("work = ?", work_id).exists();
    }
    public static boolean existsByNarratorOnWork(Work work){
        return existsByNarratorOnWork(work.getId());
    }
    /**
     * Yields one narrator row of the work, or null when the work has none.
     */
    public static Character findByNarratorOnWork(long work_id){
        return new Select().from(Character.class)
                .where("type = ?", TYPE_NARRATOR)
                .and("work = ?", work_id)
                .executeSingle();
    }
    public static Character findByNarratorOnWork(Work work){
        return findByNarratorOnWork(work.getId());
    }
    /**
     * Returns ordinary characters and narrators of the work, leaving out only TYPE_OWN rows.
     */
    public static List<Character> findByWorkExceptSelf(long work_id){
        return new Select().from(Character.class)
                .where("work = ?", work_id)
                .and("type != ?", TYPE_OWN)
                .execute();
    }
    public static List<Character> findByWorkExceptSelf(Work work){
        return findByWorkExceptSelf(work.getId());
    }
    /**
     * Returns own and ordinary characters of the work, leaving out narrators.
     */
    public static List<Character> findByWorkExceptNarrator(long work_id){
        return new Select().from(Character.class)
                .where("work = ?", work_id)
                .and("type != ?", TYPE_NARRATOR)
                .execute();
    }
    public static List<Character> findByWorkExceptNarrator(Work work){
        return findByWorkExceptNarrator(work.getId());
    }
    /**
     * Only TYPE_CHARACTER rows, so both the self character and narrators are left out.
     */
    public static List<Character> findByCharacterOnWork(long work_id){
        return new Select().from(Character.class)
                .where("work = ?", work_id)
                .and("type = ?", TYPE_CHARACTER)
                .execute();
    }
    public static List<Character> findByCharacterOnWork(Work work){
        return findByCharacterOnWork(work.getId());
    }

    /**
     * Returns null when the character has no image row; otherwise the image is decoded from its
     * stored uri, sampled toward the requested width and height.
     */
    public Bitmap getImage(Context context,int width, int height) {
        if(image() != null) {
            return image().getBitmap(context,width,height);
        } else {
            return null;
        }
    }

    public static List<Character> findAll(){
        return new Select().from(Character.class)
                .execute();
    }
}
