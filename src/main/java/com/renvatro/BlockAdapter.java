/*
 * Renders each blocked name with an unblock button. Pressing it removes the name from
 * ChatFragment.names and from BlockList's static list, refreshes BlockList's adapter, shows the
 * empty banner when the list runs out, and deletes the matching entries from the user's BLOCKS
 * list in Firebase. It writes to BlockList's static fields, so it relies on BlockList.onCreate
 * having set them.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

class BlockAdapter extends ArrayAdapter<String> {
    Context context = null;
    BlockAdapter(Context context, ArrayList<String> blockedNames) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, blockedNames);
        this.context = context;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final String item = getItem(position);
        // Recycled rows are reused and only newly created rows are inflated.
        if (convertView == null)
            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.block_item, parent, false);

        TextView tv = convertView.findViewById(R.id.blocked_username);
        tv.setText(item);

        Button unblock = convertView.findViewById(R.id.unblock);
        // A new listener is set on every bind and captures this position's item, so a recycled row
        // never unblocks the name it showed before.
        unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.names.remove(item);
                final AuthHelper authHelper = new AuthHelper();
                // Uppercased and trimmed to match the key prefix used for the user's lists.
                final String me = authHelper.getName().toUpperCase().trim();
                BlockList.arrayList.remove(item);
                BlockList.blockAdapter.notifyDataSetChanged();
                if (BlockList.arrayList.isEmpty())
                    BlockList.tv.setVisibility(View.VISIBLE);
                else
                    BlockList.tv.setVisibility(View.GONE);

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                // Matches entries whose name field equals the uppercased item, so only entries
                // stored in uppercase are found and deleted.
                Query query = ref.child(me + "BLOCKS").orderByChild("name").equalTo(item.toUpperCase());

                query.addListenerForSingleValueEvent(new ValueEventListener() {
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
            }
        });
        return convertView;
    }
}
