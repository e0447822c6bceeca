/*
 * Screen listing blocked users, built from a copy of ChatFragment.names taken when it is created.
 * Its list, adapter and empty banner are static so BlockAdapter can remove names and refresh the
 * view from its unblock buttons. onResume and onPause push presence entries under the user's
 * STATUS key.
 */
package com.renvatro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashSet;

public class BlockList extends AppCompatActivity {
    /**
     * Static so BlockAdapter can edit it; replaced with a fresh copy each time onCreate runs.
     */
    static ArrayList<String> arrayList = null;
    static BlockAdapter blockAdapter = null;
    /**
     * The banner shown only while the list is empty.
     */
    static TextView tv = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        Toolbar myToolbar = findViewById(R.id.toolbar3);
        setSupportActionBar(myToolbar);
        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.blocked_list);


        // Copied rather than wrapped, so later changes to ChatFragment.names do not show here
        // until the screen is created again.
        arrayList = new ArrayList<String>();

        HashSet<String> names = ChatFragment.names;

        for (String t : names) {
            arrayList.add(t);
        }
        blockAdapter = new BlockAdapter(this, arrayList);

        listView.setAdapter(blockAdapter);

        tv = findViewById(R.id.block_banner);
        // Initial banner state; BlockAdapter updates it after each unblock.
        if (arrayList.isEmpty())
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);
    }


    /**
     * Each call pushes a new ONLINE child under the user's STATUS key.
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
}
