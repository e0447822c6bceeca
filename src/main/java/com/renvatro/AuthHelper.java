/*
 * Holds the signed-in user's name and a time value in static fields, so every new AuthHelper()
 * created across the app's screens sees the same values. Its instance methods also check sign-in
 * input, check network connectivity and toggle the soft keyboard.
 */
package com.renvatro;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthHelper extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances; setName stores it uppercased.
     */
    public static String name = null;
    public static String userName;
    private static String time = null;

    public static String getTime() {
        return time;
    }

    public static void setTime(String time) {
        AuthHelper.time = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns 0 when either field is empty, 1 when both are filled and the email has only letters,
     * digits and spaces, and 2 otherwise. Examples: "bob 1" with "x" gives 1, "bob@mail" with "x"
     * gives 2 because "@" is outside the class, "" with "x" gives 0.
     */
    public int validate(String userEmail, String userPassword) {

        int value = 2;

        Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(userEmail);
        boolean hasBadChar = m.find();

        if (!TextUtils.isEmpty(userEmail) && !TextUtils.isEmpty(userPassword)) {
            if (!hasBadChar && !TextUtils.isEmpty(userPassword)) {
                value = 1;
            }
        } else
            value = 0;
        return value;
    }

    /**
     * Returns 1 only for a connected Wi-Fi or mobile network; no network, a disconnected one, or a
     * connected network of another type all give 0.
     */
    public int getActiveNetworkInfo(ConnectivityManager connectivityManager) {
        int status = 0;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = 1;
            }
        }
        else {
            status = 0;
        }
        return status;
    }

    /**
     * SHOW_FORCED toggling flips the soft keyboard between shown and hidden rather than only
     * hiding it.
     */
    public void hideKeyBoard(InputMethodManager imm) {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Stored uppercased, so "bob" is kept as "BOB"; a null argument throws.
     */
    public void setName(String n) {
        name = n.toUpperCase();
    }

    public String getName() {
        return name;
    }
}
