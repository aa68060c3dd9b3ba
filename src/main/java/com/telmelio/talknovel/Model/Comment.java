/*
 * Maps rows of the comments table, each holding text tied to a Content row; Content.comment finds
 * a comment by that content id, and deleting the content removes it through the cascade.
 */
package com.telmelio.talknovel.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "comments")
public class Comment extends Model {
    @Column(name = "content", onDelete = Column.ForeignKeyAction.CASCADE)
    public Content content;
    @Column(name = "body")
    public String body;

    public Comment() {}
    public Comment(String text) {this.body = text;}

    public static List<Comment> findAll(){
        return new Select().from(Comment.class).execute();
    }
}
