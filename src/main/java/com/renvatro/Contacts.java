/*
 * A fragment that lists the signed-in user's contacts from Firebase and opens a chat for the
 * contact that is tapped. onCreateView creates a fresh adapter and sets, then attaches two
 * listeners. One is on the user's "BLOCKS" node and records each blocked name in
 * ChatFragment.names and contactHash. The other is on the "DATABASE" node; it adds each contact
 * other than the user to the list and replaces any entry with the same name. Before a tap starts
 * ChatArea, the shown name is checked against ChatFragment.names. onDestroyView clears
 * Contact.ACTIVA and detaches both listeners.
 */
package com.renvatro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class Contacts extends Fragment {
    AppCompatActivity acti;
    public static HashSet<String> names = null;
    /**
     * Static, and replaced on every onCreateView, so other classes see the adapter and sets of the
     * most recently created view.
     */
    public static ContactsAdapter contactAdapter = null;
    /**
     * Collects the upper-cased names of both the contacts and the blocked users.
     */
    static HashSet<String> contactHash = null;
    DatabaseReference mBlock = null;
    /** Read in onCreateView; onDestroyView detaches the listeners attached there. */
    DatabaseReference mDatabaseReference = null;
    ChildEventListener blockListener = null, contactListener = null;
    Contact cont = null;
    ListView list = null;
    String t2 = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity or the cast throws.
        acti = (AppCompatActivity) context;
        // The static Contact.ACTIVA and Contact.ac are set here, again in onStart and again in
        // onCreateView, so they point at this activity after re-attachment.
        Contact.ACTIVA = true;
        Contact.ac = acti;
    }

    @Override
    public void onStart() {
        super.onStart();
        Contact.ACTIVA = true;
        Contact.ac = acti;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        list = rootView.findViewById(R.id.listview);
        Contact.ACTIVA = true;
        Contact.ac = acti;
        contactHash = new HashSet<>();
        final TextView nocontact =  rootView.findViewById(R.id.no_contact);
        // The list stays hidden and the "no contact" text stays shown until the first contact
        // arrives.
        list.setVisibility(View.GONE);
        nocontact.setVisibility(View.VISIBLE);
        names= new HashSet<>();
        final ArrayList<Contact> contacts = new ArrayList<>();
        final ArrayList<String> online = new ArrayList<>();
        contactAdapter = new ContactsAdapter(acti, contacts);
        list.setAdapter(contactAdapter);
        AuthHelper authHelper = new AuthHelper();
        final String me = authHelper.getName().trim().toUpperCase();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference().child(me+"DATABASE");
        mBlock = mFirebaseDatabase.getReference().child(me+"BLOCKS");

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView contactName = view.findViewById(R.id.contact);
                // The part before any '@' is trimmed and upper-cased before it is compared with
                // the blocked names.
                StringTokenizer tokens = new StringTokenizer(contactName.getText().toString().toUpperCase(), "@");
                String shownName = tokens.nextToken().trim().toUpperCase();
                // Blocked users cannot be chatted with
                if (ChatFragment.names.contains(shownName)) {
                    Toast.makeText(acti, "You cannot chat with this user!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(acti, ChatArea.class);
                    // ChatArea receives the full row text as NAME, not the shortened name.
                    intent.putExtra("NAME", contactName.getText());
                    startActivity(intent);
                }
            }
        });
        t2 = me.toUpperCase();
        blockListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Contact contact = dataSnapshot.getValue(Contact.class);
                // ChatFragment.names must already exist, because this only adds to it.
                ChatFragment.names.add(contact.getName());
                contactHash.add(contact.getName().toUpperCase());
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
        mBlock.addChildEventListener(blockListener);

        contactListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Contact contact = dataSnapshot.getValue(Contact.class);
                // Entries that have no name, or whose name matches the user's, are skipped, so
                // users never list themselves.
                if (contact.getName() != null && !contact.getName().toUpperCase().equals(me.toUpperCase())) {
                    contactHash.add(contact.getName().toUpperCase());
                    // An earlier entry with exactly the same name is removed before the new one is
                    // added, so a contact that is sent again replaces the old row. Each replaced
                    // name is also recorded in online.
                    for(int i=0;i<contacts.size();i++){
                        Contact con = contacts.get(i);
                        if(con.getName().equals(contact.getName())){
                            contacts.remove(i);
                            contactAdapter.notifyDataSetChanged();
                            online.add(contact.getName().toUpperCase().trim());
                        }
                    }
                    // Appends to the backing contacts list. The first contact swaps the "no
                    // contact" text for the list.
                    contactAdapter.add(contact);
                    contactAdapter.notifyDataSetChanged();
                    list.setVisibility(View.VISIBLE);
                    nocontact.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        mDatabaseReference.addChildEventListener(contactListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Contact.ACTIVA = false;
        // Both listeners are detached so they stop touching the views of the destroyed layout. The
        // references come from onCreateView, which runs before this.
        mBlock.removeEventListener(blockListener);
        mDatabaseReference.removeEventListener(contactListener);
    }
}
