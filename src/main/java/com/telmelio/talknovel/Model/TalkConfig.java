/*
 * Stores display settings for one talk and the id of the character shown as self. Each visibility
 * setting is an int where 0 means visible and 1 means hidden, and the is methods turn it into a
 * boolean. The setters change only the field, so a caller must save for the change to persist.
 */
package com.telmelio.talknovel.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "talk_configs")
public class TalkConfig extends Model {
    /**
     * For each setting, 0 shows and 1 hides; new configs start with all three visible.
     */
    public static final int SELF_IMAGE_VISIBLE = 0;
    public static final int SELF_IMAGE_HIDE = 1;
    public static final int LOOKED_VISIBLE = 0;
    public static final int LOOKED_HIDE = 1;
    public static final int TIME_VISIBLE = 0;
    public static final int TIME_HIDE = 1;
    @Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE)
    public Talk talk;
    @Column(name = "self")
    public Long self;
    @Column(name = "is_self_image_visible")
    public int is_self_image_visible = SELF_IMAGE_VISIBLE;
    @Column(name = "is_looked_visible")
    public int is_looked_visible = LOOKED_VISIBLE;
    @Column(name = "is_time_visible")
    public int is_time_visible = TIME_VISIBLE;

    /**
     * Adopts the character as self when no self is set or the stored self's row is missing and it
     * is TYPE_OWN; that path saves immediately.
     */
    public boolean isSelf(Character character){
        if((self == null || !Character.existsById(self)) && character.type == Character.TYPE_OWN) {
            self = character.getId();
            save();
        }
        // Example: with self null, a TYPE_OWN character with id 5 is stored and the method returns
        // true; a TYPE_CHARACTER with id 7 then returns false.
        return character.getId().equals(self);
    }

    public void setSelfImageVisible(int value) {
        this.is_self_image_visible = value;
    }
    public boolean isSelfImageVisible() {
        // Any value other than SELF_IMAGE_VISIBLE counts as hidden.
        return this.is_self_image_visible == SELF_IMAGE_VISIBLE;
    }

    public void setLookedVisible(int value) {
        this.is_looked_visible = value;
    }
    public boolean isLookedVisible() {
        return this.is_looked_visible == LOOKED_VISIBLE;
    }

    public void setTimeVisible(int value) {
        this.is_time_visible = value;
    }
    public boolean isTimeVisible() {
        return this.is_time_visible == TIME_VISIBLE;
    }
}
