package com.renvatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.firebase.database.FirebaseDatabase;

/**
 * The main screen: the Profile, Chats and Contacts tabs. It starts the notification services.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // every tab stays loaded: AddStatus reads the contacts that the Contacts tab collects
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new CategoryAdapter(getSupportFragmentManager()));

        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, CommentService.class));
        startService(new Intent(this, AllCommentService.class));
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
