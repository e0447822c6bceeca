package com.renvatro;

/**
 * The download address of a profile picture, stored under "<ME>PROFILEPIC".
 */
public class PicURL {
    private String URL;

    public PicURL() {
    }

    public PicURL(String URL) {
        this.URL = URL;
    }

    public String getURL() {
        return URL;
    }
}
