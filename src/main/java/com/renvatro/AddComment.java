/*
 * Lets the signed-in user write a comment, switching between the soft keyboard and an emoji panel,
 * and stores it in Firebase under keys built from the name passed in the "NN" extra. onCreate
 * wires three listeners that share emojiState: touching the text box brings back the soft
 * keyboard, the emoji icon flips the panel, and the submit button writes the comment and closes
 * the screen. onResume and onPause push ONLINE or OFFLINE under the user's STATUS key, and time()
 * supplies the comment's clock stamp.
 */
package com.renvatro;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;
import br.com.instachat.emojilibrary.model.layout.EmojiEditText;
import br.com.instachat.emojilibrary.model.layout.EmojiKeyboardLayout;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddComment extends EmojiCompatActivity {
    /**
     * 0 means the emoji panel is hidden and the submit button shown; 1 means the reverse. The
     * touch and emoji listeners must both set it so the two views stay in step.
     */
    int emojiState = 0;
    int counter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        // Used only as the prefix of the COMMENTS and NEW_COMMENTS keys the comment is written to.
        final String name = getIntent().getStringExtra("NN");

        Toolbar toolbar = findViewById(R.id.toolbar6);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        // The action bar exists here because setSupportActionBar installed the toolbar on the line
        // above.
        actionbar.setDisplayHomeAsUpEnabled(true);

        final EmojiEditText editText = findViewById(R.id.comment_box);
        EmojiKeyboardLayout emojiKeyboardHelper = new EmojiKeyboardLayout(this);
        emojiKeyboardHelper.prepareKeyboard(this, editText);

        final AuthHelper authHelper = new AuthHelper();
        final EmojiKeyboardLayout emojiKeyboard = findViewById(R.id.comment_emoji_keyboard);
        final ImageView emoji = findViewById(R.id.comment_emoji);
        final RelativeLayout submitComment = findViewById(R.id.submit_comment);
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Returning true consumes the touch, so the box's own handling does not run; this listener
        // gives back the focusability that submit removes and closes the emoji panel.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                emojiKeyboard.setVisibility(View.GONE);
                emojiState = 0;
                submitComment.setVisibility(View.VISIBLE);
                imm.showSoftInput(editText, 0);
                return true;
            }
        });

        emoji.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View view) {
                if (emojiState == 0) {
                    emojiKeyboard.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    emojiState = 1;
                    submitComment.setVisibility(View.GONE);
                }
                else {
                    emojiKeyboard.setVisibility(View.GONE);
                    emojiState = 0;
                    submitComment.setVisibility(View.VISIBLE);
                }
            }
        });

        submitComment.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Focus is dropped on both paths, so after the empty-comment toast the user must touch
            // the box again, which restores it through the touch listener.
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);

            String text = editText.getText().toString();
            // Whitespace-only input such as "   " trims to empty, shows the toast and keeps the
            // screen open.
            if (!TextUtils.isEmpty(text.trim())) {
                // Calls toUpperCase on the shared static name in AuthHelper, so that name must
                // already have been set.
                Comment comment = new Comment(authHelper.getName().toUpperCase(), time(), text);

                // push() creates a new uniquely keyed child, so each submission adds the same
                // Comment as a new entry to both lists rather than overwriting one.
                DatabaseReference db = FirebaseDatabase.getInstance().getReference().child(name + "COMMENTS");
                db.push().setValue(comment);
                DatabaseReference db2 = FirebaseDatabase.getInstance().getReference().child(name + "NEW_COMMENTS");
                db2.push().setValue(comment);
                // Closes the screen straight after issuing the writes, without waiting for them to
                // finish.
                AddComment.this.finish();
            }
            else
                Toast.makeText(AddComment.this, "Comment cannot be empty", Toast.LENGTH_SHORT).show();
        }
    });
        // Opens the soft keyboard as soon as the screen is built.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
}
    /**
     * Each resume pushes a new child, so the STATUS list grows with ONLINE and OFFLINE entries
     * instead of holding one value.
     */
    protected void onResume() {
        super.onResume();
        AuthHelper authHelper = new AuthHelper();
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(authHelper.getName().toUpperCase() + "STATUS");
        mDatabaseReference.push().setValue("ONLINE");
    }

    protected void onPause() {
        super.onPause();
        AuthHelper authHelper = new AuthHelper();
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(authHelper.getName().toUpperCase() + "STATUS");
        mDatabaseReference.push().setValue("OFFLINE");
    }

    /**
     * Formats the current time as 12-hour clock in the default locale, then uppercases it and
     * strips dots: 14:05 formatted as "02:05 p.m." becomes "02:05 PM".
     */
    public String time() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime.toUpperCase().replaceAll("\\.", "");
    }
}
