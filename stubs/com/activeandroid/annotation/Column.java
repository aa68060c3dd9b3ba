// Stand-in for ActiveAndroid's @Column, written for this app: a model field stored in a column;
// a field of a model type is a foreign key to that model's table, with the given ON DELETE action.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    /**
     * Only two actions here; ActiveAndroid's enum also has SET_NULL, SET_DEFAULT and RESTRICT.
     */
    enum ForeignKeyAction {
        NO_ACTION, CASCADE
    }
}
