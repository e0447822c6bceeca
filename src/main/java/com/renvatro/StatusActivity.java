package com.renvatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.renvatro.data.AuthDbHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Another user's status screen, opened with extra NAME: their name, picture, status and the
 * comments on it, and a way to add a comment.
 */
public class StatusActivity extends AppCompatActivity {
    public static ListView comments = null;
    public static TextView banner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_detail);
        Toolbar toolbar = findViewById(R.id.toolbar7);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The name, as Status and ChatArea fetch it: the last row of the users table, so that a
        // start from a notification in a new process has it too.
        String signedIn = new AuthDbHelper(this).signedIn();
        if (signedIn != null) {
            new AuthHelper().setName(signedIn);
        }

        final String name = getIntent().getStringExtra("NAME").trim().toUpperCase();
        TextView nameView = findViewById(R.id.name);
        nameView.setText(name);
        final CircleImageView picture = findViewById(R.id.profile_pic);
        final TextView status = findViewById(R.id.actual_status);
        comments = findViewById(R.id.comments);
        banner = findViewById(R.id.status_banner);
        final SecondCAdapter adapter = new SecondCAdapter(this, new ArrayList<Comment>());
        comments.setAdapter(adapter);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference().child(name + "PROFILEPIC").addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Glide.with(StatusActivity.this).load(dataSnapshot.getValue(PicURL.class).getURL())
                        .dontAnimate().into(picture);
            }
        });
        database.getReference().child(name + "ABOUT").addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                status.setText(dataSnapshot.getValue().toString());
            }
        });
        database.getReference().child(name + "COMMENTS").addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                comments.setVisibility(View.VISIBLE);
                banner.setVisibility(View.GONE);
                adapter.add(dataSnapshot.getValue(Comment.class));
            }
        });

        RelativeLayout comment = findViewById(R.id.submit_my_comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StatusActivity.this, AddComment.class);
                intent.putExtra("NN", name);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuthHelper authHelper = new AuthHelper();
        FirebaseDatabase.getInstance().getReference().child(authHelper.getName().toUpperCase() + "STATUS").push().setValue("ONLINE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthHelper authHelper = new AuthHelper();
        FirebaseDatabase.getInstance().getReference().child(authHelper.getName().toUpperCase() + "STATUS").push().setValue("OFFLINE");
    }
}
