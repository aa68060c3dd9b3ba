// Stand-in for ActiveAndroid's Model, written for this app: a row of the table named by the
// subclass's @Table, with an Id primary key that is null until the first save.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    final void setId(Long id) {
        this.id = id;
    }

    /** Inserts the row on the first call, then updates it. */
    public final void save() {
        // This stub's save returns nothing; ActiveAndroid's returns the row id.
        try {
            if (id == null) {
                id = ActiveAndroid.database().insertOrThrow(
                        ActiveAndroid.tableName(getClass()), null, ActiveAndroid.values(this));
            } else {
                ActiveAndroid.database().update(ActiveAndroid.tableName(getClass()),
                        ActiveAndroid.values(this), "Id = ?", new String[]{id.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void delete() {
        ActiveAndroid.database().delete(ActiveAndroid.tableName(getClass()),
                "Id = ?", new String[]{String.valueOf(id)});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }
}
