/*
 * Shows the signed-in user's status text and the comments left on it, with both kept live from
 * Firebase Realtime Database. onCreate reads the user's email from the local SQLite auth table and
 * stores it as the name through AuthHelper. It then derives the keys "<NAME>ABOUT" and
 * "<NAME>COMMENTS" from the upper-cased name and attaches a listener to each. onDestroy detaches
 * both listeners. onResume and onPause append ONLINE and OFFLINE to "<NAME>STATUS".
 */
package com.renvatro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renvatro.data.AuthContract;
import com.renvatro.data.AuthDbHelper;

import java.util.ArrayList;

/**
 * The list, its adapter and the banner are kept in fields because the comment listener updates
 * them after onCreate returns.
 */
public class Status extends AppCompatActivity {

    public ListView comments = null;
    public CommentAdapter commentAdapter = null;
    public TextView banner = null;
    /** The two listeners onCreate attaches, with their nodes; onDestroy detaches them. */
    DatabaseReference ref = null, user_comments = null;
    /**
     * Each listener is paired with the reference above it.
     */
    ChildEventListener childEventListener = null, commentListener = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        Toolbar toolbar = findViewById(R.id.toolbar5);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Fetch name
        AuthDbHelper dbHelper = new AuthDbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                AuthContract.AuthEntry._ID,
                AuthContract.AuthEntry.EMAIL,
                AuthContract.AuthEntry.PASSWORD,
                AuthContract.AuthEntry.TIME
        };
        // Stays empty if the table has no rows or the query throws, since the catch below ignores
        // the exception.
        String nam = "";
        Cursor cursor = db.query(AuthContract.AuthEntry.TABLE_NAME, projection, null, null, null, null, null);
        try {
            int emailColumnIndex = cursor.getColumnIndex(AuthContract.AuthEntry.EMAIL);
            int passColumnIndex = cursor.getColumnIndex(AuthContract.AuthEntry.PASSWORD);
            int timeColumnIndex = cursor.getColumnIndex(AuthContract.AuthEntry.TIME);
            // Every row is visited and each overwrites nam, so the email of the last row returned
            // is the one kept.
            while (cursor.moveToNext()){
                nam = cursor.getString(emailColumnIndex);
                cursor.getString(passColumnIndex);
                cursor.getString(timeColumnIndex);
            }

        } catch (Exception e){

        } finally {
            // Runs even after an exception, so the cursor and helper are not left open.
            cursor.close();
            dbHelper.close();
        }

        //Here the code for setting user name happens.
        AuthHelper nameSetter = new AuthHelper();
        // The name is set through one AuthHelper and read back through a separate instance below.
        nameSetter.setName(nam);

        final AuthHelper authHelper = new AuthHelper();
        // Upper-cased once so every key built from it uses the same spelling.
        final String me = authHelper.getName().toUpperCase();
        //  Here the code for setting user status happens.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        ref = database.getReference().child(me + "ABOUT");
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                TextView textStat = findViewById(R.id.actual_status);
                // Each child under the ABOUT node replaces the text, so the child delivered last
                // is the one shown.
                textStat.setText(dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        ref.addChildEventListener(childEventListener);

        ImageView edit = findViewById(R.id.edit_status);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Status.this, AddStatus.class));
            }
        });

        comments = findViewById(R.id.comments);
        ArrayList<Comment> comments1 = new ArrayList<>();
        commentAdapter = new CommentAdapter(this, comments1);
        comments.setAdapter(commentAdapter);
        // Taps on a name in ChatFragment.names are refused with a toast. Taps on the user's own
        // name do nothing. Any other name opens ChatArea with that name as the NAME extra.
        comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = view.findViewById(R.id.commenter);
                if (ChatFragment.names.contains(tv.getText().toString()))
                    Toast.makeText(Status.this, "You cannot chat with this user!", Toast.LENGTH_SHORT).show();
                else if (!tv.getText().toString().equals(me)) {
                    Intent intent = new Intent(Status.this, ChatArea.class);
                    intent.putExtra("NAME", tv.getText().toString());
                    startActivity(intent);
                }
            }
        });
        banner = findViewById(R.id.status_banner);

        //comment box

        RelativeLayout comment = findViewById(R.id.submit_my_comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Status.this, AddComment.class);
                // The name is passed trimmed and upper-cased, matching the key spelling used for
                // this user's nodes.
                intent.putExtra("NN", authHelper.getName().toUpperCase().trim());
                startActivity(intent);
            }
        });

        // me is already upper case, so this second call leaves the key unchanged.
        user_comments = database.getReference().child(me.toUpperCase() + "COMMENTS");
        commentListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each comment child is mapped onto Comment. When the first one arrives, the
                // empty-state banner is swapped for the list.
                Comment newComment = dataSnapshot.getValue(Comment.class);
                comments.setVisibility(View.VISIBLE);
                banner.setVisibility(View.GONE);
                commentAdapter.add(newComment);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        user_comments.addChildEventListener(commentListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners hold references to this activity's views, so they are detached here to
        // stop callbacks after the activity is gone.
        ref.removeEventListener(childEventListener);
        user_comments.removeEventListener(commentListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuthHelper cred = new AuthHelper();
        DatabaseReference myStatus = FirebaseDatabase.getInstance().getReference().child(cred.getName().toUpperCase() + "STATUS");
        // push() adds a new child each time rather than overwriting one, so the node gains one
        // entry per resume or pause.
        myStatus.push().setValue("ONLINE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthHelper cred = new AuthHelper();
        DatabaseReference myStatus = FirebaseDatabase.getInstance().getReference().child(cred.getName().toUpperCase() + "STATUS");
        myStatus.push().setValue("OFFLINE");
    }
}
