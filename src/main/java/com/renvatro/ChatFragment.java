package com.renvatro;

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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * The Chats tab: recent chats from "<ME>CHATS", newest on top, with a "new" tag on those that have
 * entries under "<ME>NEW_CHATS2". ChatArea moves the chat it sends in through the statics.
 */
public class ChatFragment extends Fragment {
    public static ArrayList<Contact> arrayList = null;
    /** Upper-cased names already listed. */
    public static ArrayList<String> arrayList2 = null;
    public static ContactAdapter contactAdapter = null;
    /** The position last tapped. */
    public static int itemNumber = -1;
    public static boolean isClicked = false;
    public static ListView listView = null;
    /** Shown while there are no chats. */
    public static TextView textView = null;
    /** Upper-cased names of blocked users. */
    public static HashSet<String> names = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        Contact.ac = (AppCompatActivity) getActivity();
        listView = rootView.findViewById(R.id.listview);
        textView = rootView.findViewById(R.id.no_contact);
        textView.setText("No chats yet");
        listView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        arrayList = new ArrayList<>();
        arrayList2 = new ArrayList<>();
        contactAdapter = new ContactAdapter(getActivity(), arrayList);
        listView.setAdapter(contactAdapter);
        final HashSet<String> unread = new HashSet<>();
        final String me = new AuthHelper().getName().trim().toUpperCase();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        database.getReference().child(me + "CHATS").addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Contact contact = dataSnapshot.getValue(Contact.class);
                String name = contact.getName().toUpperCase().trim();
                // an earlier row of the same chat gives way to the newer one, on top
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    if (arrayList.get(i).getName().toUpperCase().trim().equals(name)) {
                        arrayList.remove(i);
                    }
                }
                contact.setNEW(unread.contains(name));
                contactAdapter.insert(contact, 0);
                if (!arrayList2.contains(name)) {
                    arrayList2.add(name);
                }
                listView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
            }
        });

        database.getReference().child(me + "NEW_CHATS2").addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String name = dataSnapshot.getValue(Contact.class).getName().toUpperCase().trim();
                unread.add(name);
                for (Contact contact : arrayList) {
                    if (contact.getName().toUpperCase().trim().equals(name)) {
                        contact.setNEW(true);
                    }
                }
                contactAdapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = arrayList.get(position);
                String name = contact.getName().toUpperCase().trim();
                StringTokenizer tokens = new StringTokenizer(name, "@");
                if (names.contains(tokens.nextToken().trim())) {
                    Toast.makeText(getActivity(), "You cannot chat with this user!", Toast.LENGTH_SHORT).show();
                    return;
                }
                itemNumber = position;
                isClicked = true;
                unread.remove(name);
                contact.setNEW(false);
                contactAdapter.notifyDataSetChanged();
                Query seen = database.getReference().child(me + "NEW_CHATS2").orderByChild("name").equalTo(name);
                seen.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot entry : dataSnapshot.getChildren()) {
                            entry.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
                Intent intent = new Intent(getActivity(), ChatArea.class);
                intent.putExtra("NAME", contact.getName());
                startActivity(intent);
            }
        });
        return rootView;
    }
}
