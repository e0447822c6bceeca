/*
 * Binds Contact items to contact rows and shows the full upper-cased name, the profile picture and
 * an online indicator. Each bind attaches a ChildEventListener to the contact's STATUS node. When
 * an added child's value is "ONLINE" the indicator is shown; otherwise it is hidden. The row's tag
 * holds the reference and listener pair, so rebinding a recycled row first detaches the old
 * listener, and a previous contact's status cannot change the indicator of the new one.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    ContactsAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, 0, contacts);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final Contact contact = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.contact, parent, false);
        }
        TextView nameTextView = convertView.findViewById(R.id.contact);
        String email = null;
        if (contact != null) {
            email = contact.getName().toUpperCase();
        }
        final CircleImageView img = convertView.findViewById(R.id.propic);
        // Glide uses Contact.ac and scales the picture to 50 by 50 pixels.
        if(contact.getImage()!=null)
            Glide.with(Contact.ac)
                    .load(contact.getImage())
                    .override(50, 50)
                    .into(img);
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // A recycled row's listener, kept in its tag, is detached and its indicator reset before
        // the row is bound to this contact.
        Pair<DatabaseReference, ChildEventListener> bound = (Pair<DatabaseReference, ChildEventListener>) convertView.getTag();
        if (bound != null)
            bound.first.removeEventListener(bound.second);
        // The indicator starts hidden on every bind until the new listener reports a value.
        convertView.findViewById(R.id.new_msg).setVisibility(View.GONE);
        // For example, contact "ANN@X" is watched at "ANN@XSTATUS".
        DatabaseReference statusRef = firebaseDatabase.getReference().child(contact.getName().toUpperCase()+"STATUS");
        final View finalConvertView = convertView;
        // Shows the indicator while the contact is online
        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                ImageView active_user = finalConvertView.findViewById(R.id.new_msg);
                // Only a child value equal to the string "ONLINE" shows the indicator. Any other
                // value, or a null one, hides it. Later changes to an existing child do not update
                // it, because onChildChanged is empty.
                if(dataSnapshot.getValue()!=null && dataSnapshot.getValue().equals("ONLINE")){
                    active_user.setVisibility(View.VISIBLE);
                } else {
                    active_user.setVisibility(View.GONE);
                }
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
        // The listener is attached first and then saved in the tag, where the next bind of this
        // row finds it and removes it.
        statusRef.addChildEventListener(childEventListener);
        convertView.setTag(Pair.create(statusRef, childEventListener));
        LinearLayout l = convertView.findViewById(R.id.top);
        l.setVisibility(View.VISIBLE);
        // The full name, including the part after '@', is shown in upper case.
        nameTextView.setText(email.toUpperCase());

        // Return the completed view to render on screen
        return convertView;
    }
}
