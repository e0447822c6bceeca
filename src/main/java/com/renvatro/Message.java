package com.renvatro;

/**
 * A chat message: text, or a photo address in photoUrl, from the sender "name".
 */
public class Message {
    private String text;
    private String name;
    private String photoUrl;
    private String time;

    public Message() {
    }

    public Message(String text, String name, String photoUrl, String time) {
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getTime() {
        return time;
    }
}
