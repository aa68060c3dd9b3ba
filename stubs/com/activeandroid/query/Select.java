// Stand-in for ActiveAndroid's Select query builder, written for this app: conditions joined with
// AND (the first one may come from where() or and()), values bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Select {
    private Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    /**
     * from() returns this same builder here, whereas ActiveAndroid's from() returns a separate
     * From object carrying where, and and execute.
     */
    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        return and(clause, args);
    }

    public Select and(String clause, Object... args) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            this.args.add(String.valueOf(arg));
        }
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return executeSingle() != null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        return ActiveAndroid.query((Class<T>) type, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), orderBy, limit);
    }
}
