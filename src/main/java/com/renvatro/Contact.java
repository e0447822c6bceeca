package com.renvatro;

import android.support.v7.app.AppCompatActivity;

/**
 * A user in a contact, chat or block list. The name is stored as "name" for
 * orderByChild("name"). NEW marks a chat with unread messages in the Chats tab.
 */
public class Contact {
    /** Whether a contact list is showing; set by the fragments that show one. */
    public static boolean ACTIVA = false;
    /** The activity Glide loads contact pictures for. */
    public static AppCompatActivity ac = null;

    private String name;
    private String image;
    private boolean NEW;

    public Contact() {
    }

    public Contact(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isNEW() {
        return NEW;
    }

    public void setNEW(boolean NEW) {
        this.NEW = NEW;
    }
}
