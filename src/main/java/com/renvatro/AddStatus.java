/*
 * Lets the signed-in user post a new status text, with the same soft-keyboard and emoji-panel
 * switching as the comment screen. On submit it clears the user's ABOUT, COMMENTS and NEW_COMMENTS
 * lists, writes the status into ABOUT once that list is cleared, and pushes a "YES" marker Comment
 * into each known contact's NEWALLCOMMENTS list, the list AllCommentService listens to. All
 * Firebase reads and writes are asynchronous and the screen closes right after issuing them.
 * onResume and onPause push presence entries under the user's STATUS key, using the name cached in
 * onCreate.
 */
package com.renvatro;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;
import br.com.instachat.emojilibrary.model.layout.EmojiEditText;
import br.com.instachat.emojilibrary.model.layout.EmojiKeyboardLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;

public class AddStatus extends EmojiCompatActivity {
    /**
     * Kept as a field so the listeners created in onCreate and the focus calls can reach it.
     */
    EmojiEditText editText = null;
    /**
     * 0 means the emoji panel is hidden and the update button shown; 1 means the reverse.
     */
    int emojiState = 0;
    int counter = 0;
    /**
     * Cached from AuthHelper in onCreate, which the lifecycle runs before onResume and onPause
     * read it.
     */
    String name = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_status);

        Toolbar toolbar = findViewById(R.id.toolbar4);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        editText = findViewById(R.id.status_box);
        EmojiKeyboardLayout emojiKeyboardHelper = new EmojiKeyboardLayout(this);
        emojiKeyboardHelper.prepareKeyboard(this, editText);

        final AuthHelper authHelper = new AuthHelper();
        final EmojiKeyboardLayout emojiKeyboard = findViewById(R.id.status_emoji_keyboard);
        final ImageView emoji = findViewById(R.id.status_emoji);
        final RelativeLayout updateStatus = findViewById(R.id.submit_status);
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        name = authHelper.getName();

        updateStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);

                // Read after focus is removed; both the empty check and the push in the ABOUT
                // callback use this value.
                String status = editText.getText().toString();
                if (!TextUtils.isEmpty(status.trim())) {

                    // Every child of "<ME>ABOUT" is deleted when this read returns, and only then
                    // is the new status pushed, so the read never sees and deletes it. The clears
                    // run asynchronously, and nothing here waits for them before the screen closes.
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                    Query aboutQuery = ref.child(authHelper.getName().toUpperCase() + "ABOUT");

                    aboutQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot entry: dataSnapshot.getChildren()) {
                                entry.getRef().removeValue();
                            }
                            DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(authHelper.getName().toUpperCase() + "ABOUT");
                            mDatabaseReference.push().setValue(status);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                        }
                    });

                    // Comments on the old status are discarded with it; this read runs
                    // independently of the ABOUT read, so the order of the clears is not fixed.
                    Query commentsQuery = ref.child(authHelper.getName().toUpperCase() + "COMMENTS");

                    commentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot entry: dataSnapshot.getChildren()) {
                                entry.getRef().removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                        }
                    });

                    // Cleared the same way, so the new status starts with no pending new-comment
                    // entries.
                    Query newCommentsQuery = ref.child(authHelper.getName().toUpperCase() + "NEW_COMMENTS");

                    newCommentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot entry: dataSnapshot.getChildren()) {
                                entry.getRef().removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                        }
                    });

                    /**Update allComments for all contacts*/

                    ArrayList<String> contacts = new ArrayList<>();
                    // Shared static set filled by the Contacts screen; it is copied into a list
                    // before iterating, and when empty no contact gets a marker.
                    HashSet<String> hash = Contacts.contactHash;

                    if (!Contacts.contactHash.isEmpty()) {
                        for (String t : hash) {
                            contacts.add(t);
                        }

                        for (int i = 0; i < contacts.size(); i++) {
                            Comment comment;
                            // The marker carries no time and the text "YES"; its trimmed,
                            // uppercased author name is what AllCommentService reads to build the
                            // notification and to find the entries to delete.
                            comment = new Comment(authHelper.getName().toUpperCase().trim(), null, "YES");
                            // Key is the uppercased contact name plus NEWALLCOMMENTS, so contact
                            // "bob" gets an entry under "BOBNEWALLCOMMENTS".
                            FirebaseDatabase.getInstance().getReference().child(contacts.get(i).toUpperCase() + "NEWALLCOMMENTS").push().setValue(comment);
                        }
                    }
                    // Closes without waiting for any of the reads, deletes or pushes above.
                    AddStatus.this.finish();
                }
                else
                    Toast.makeText(AddStatus.this, "Status cannot be empty", Toast.LENGTH_SHORT).show();

                // Runs on both branches, so the keyboard is hidden whether the status was sent or
                // rejected as empty.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        // Consumes the touch, restores the focusability that the update button clears, closes the
        // emoji panel and shows the update button again.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                emojiKeyboard.setVisibility(View.GONE);
                emojiState = 0;
                updateStatus.setVisibility(View.VISIBLE);
                imm.showSoftInput(editText, 0);
                return true;
            }
        });

        emoji.setOnClickListener(new View.OnClickListener() {

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View view) {
                // Showing the panel hides the soft keyboard and the update button; hiding it
                // brings the update button back but leaves the keyboard closed.
                if (emojiState == 0) {
                    emojiKeyboard.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    emojiState = 1;
                updateStatus.setVisibility(View.GONE);
                }
                else {
                    emojiKeyboard.setVisibility(View.GONE);
                    emojiState = 0;
                    updateStatus.setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens the soft keyboard as soon as the screen is built.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    protected void onResume() {
        super.onResume();
        // Each call pushes a new ONLINE child instead of replacing a single value.
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(name.toUpperCase() + "STATUS");
        mDatabaseReference.push().setValue("ONLINE");
    }

    protected void onPause() {
        super.onPause();
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(name.toUpperCase() + "STATUS");
        mDatabaseReference.push().setValue("OFFLINE");
    }
}
