package com.renvatro;

/**
 * A comment on a status, stored under "<NN>COMMENTS", "<NN>NEW_COMMENTS" and, as a status-update
 * marker, "<CONTACT>NEWALLCOMMENTS". The name is stored as "name" for orderByChild("name").
 */
public class Comment {
    private String name;
    private String time;
    private String comment;

    public Comment() {
    }

    public Comment(String name, String time, String comment) {
        this.name = name;
        this.time = time;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getComment() {
        return comment;
    }
}
