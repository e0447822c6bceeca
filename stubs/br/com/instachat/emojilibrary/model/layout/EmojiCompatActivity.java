/*
 * Stand-in for br.com.instachat:emoji-library (not served here), with the members the app calls:
 * an activity that keeps the edit text its emoji keyboard types into.
 */
package br.com.instachat.emojilibrary.model.layout;

import android.support.v7.app.AppCompatActivity;

public class EmojiCompatActivity extends AppCompatActivity {
    EmojiEditText emojiEditText;
}
