/*
 * Runs one conversation screen between the signed-in user, read from the local users table, and a
 * peer whose name comes in the NAME extra or from AuthHelper.userName. onCreate builds realtime
 * database paths from both upper-cased names. It attaches listeners that fill the message list,
 * set the peer's online dot and keep both profile picture links, and it wires the send, photo,
 * emoji and info controls. A send writes the message to both conversation nodes, republishes
 * contact entries in both users' chat lists and reorders the static ChatFragment lists in memory.
 * onResume and onPause push ONLINE and OFFLINE markers, and onDestroy detaches the listeners, so
 * it relies on onCreate having run.
 */
package com.renvatro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;
import br.com.instachat.emojilibrary.model.layout.EmojiEditText;
import br.com.instachat.emojilibrary.model.layout.EmojiKeyboardLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renvatro.data.AuthDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ChatArea extends EmojiCompatActivity {

    /**
     * Set to the formatted send time on each send tap, even when the text is empty; it is static,
     * so every instance shares it.
     */
    public static String time = null;
    public DatabaseReference myMessages,myChats,peerChats,peerContacts;
    public DatabaseReference  peerNewChats2;
    public DatabaseReference peerNewChats,peerStatus;
    DatabaseReference peerMessages,myStatus = null;
    FirebaseStorage mFirebaseStorage;
    EmojiEditText editText = null;
    StorageReference mStorageReference;
    /**
     * temp and tempUser hold the peer's full name, and user and imgUser the signed-in name. nn is
     * the peer's part before the first @. url and url2 hold the latest profile picture link of the
     * peer and of the signed-in user, and stay null until a child arrives.
     */
    String imgUser=null,tempUser = null,user = null,nn=null,url = null,url2 = null;
    Toolbar toolbar = null;
    /**
     * True between onResume and onPause.
     */
    public static boolean running = false;
    private static final int RC_PHOTO_PICKER = 2;
    /**
     * emojiState is 0 while the soft keyboard mode is active and 1 while the emoji panel shows.
     */
    int emojiState=0,j=0;
    /** The listeners onCreate attaches, with peerPictures and myPictures; onDestroy detaches them. */
    DatabaseReference peerPictures = null, myPictures = null;
    ChildEventListener statusListener, messageListener, peerPictureListener, myPictureListener;


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.chat_area);
        // A non-null NAME extra also replaces the static AuthHelper.userName, so reopening this
        // screen without the extra reuses the last peer.
        final String name = getIntent().getStringExtra("NAME");
        final String temp;
        if(name != null)
        {
            AuthHelper.userName = name;
            temp = name;
        }
        else
        {
            temp = AuthHelper.userName;
        }
        tempUser = temp;
        // temp must be non-null and hold at least one token, or the tokenizer throws. For a peer
        // named bob@mail, n and nn become BOB; a name without @ is used whole.
        final StringTokenizer stringTokenizer = new StringTokenizer(temp,"@");
        final String n = stringTokenizer.nextToken().toUpperCase();
        nn = n.toUpperCase();
        toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = findViewById(R.id.toolText);
        textView.setText(n);
        RelativeLayout infoBlock = findViewById(R.id.info_block);
        infoBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChatArea.this,StatusActivity.class);
                String statusName = n.toUpperCase();
                statusName = statusName.trim().toUpperCase();
                i.putExtra("NAME",statusName);
                startActivity(i);
            }
        });
        SQLiteDatabase sqLiteDatabase = null;
        final AuthDbHelper mDbHelper  = new AuthDbHelper(this);
        sqLiteDatabase = mDbHelper.getReadableDatabase();
        String[] projections = {"_id","email","password"
                ,"time"};
        // Every row of users is read, but only email is kept; password and time are read and
        // thrown away.
        Cursor cursor = sqLiteDatabase.query("users",projections,null,null,null,
                null,null);
        // Stays empty if the table has no rows or the read fails, because the catch swallows
        // errors; user then becomes an empty string.
        String nam = "";
        try{
            int nameCol = cursor.getColumnIndex("email");
            int passwordcol = cursor.getColumnIndex("password");
            int timecol = cursor.getColumnIndex("time");
            // the last stored row holds the signed-in user
            while(cursor.moveToNext())
            {
                nam = cursor.getString(nameCol);
                cursor.getString(passwordcol);
                cursor.getString(timecol);
            }
        }catch(Exception e){}
        finally {
            cursor.close();
            mDbHelper.close();
        }
        AuthHelper authHelper = new AuthHelper();
        authHelper.setName(nam);
        // user is the stored name trimmed and upper-cased. Every node key below is plain
        // concatenation: user ALICE and peer BOB give ALICEBOB for myMessages and ALICECHATS for
        // myChats.
        user = authHelper.getName().trim().toUpperCase();
        final MessageAdapter messageAdapter = new MessageAdapter(this,new ArrayList<Message>());
        ListView listView = findViewById(R.id.chats);
        listView.setAdapter(messageAdapter);
        final FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        myMessages = mFirebaseDatabase.getReference().child(user + n);
        myChats = mFirebaseDatabase.getReference().child(user.toUpperCase() + "CHATS");

        // Peer-side nodes that each send appends contact entries to, plus the peer's status node
        // that is watched below.
        peerContacts = mFirebaseDatabase.getReference().child(n.toUpperCase().trim() + "DATABASE");
        peerChats = mFirebaseDatabase.getReference().child(n.toUpperCase() + "CHATS");
        peerNewChats = mFirebaseDatabase.getReference().child(n.toUpperCase() + "NEW_CHATS");
        peerNewChats2 = mFirebaseDatabase.getReference().child(n.toUpperCase() + "NEW_CHATS2");
        peerStatus = mFirebaseDatabase.getReference().child(n.toUpperCase() + "STATUS");
        mFirebaseStorage = FirebaseStorage.getInstance();
        mStorageReference = mFirebaseStorage.getReference().child("chat_photos");
        final LinearLayout linearLayout = findViewById(R.id.bottompanel);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each child in the peer's STATUS node is a marker. On attach every stored child is
        // replayed in key order, and push keys sort by creation, so the last marker pushed decides
        // whether the online dot shows. Any value other than ONLINE hides it.
        statusListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getValue() != null) {
                    if (dataSnapshot.getValue().toString().equals("ONLINE")) {
                        ImageView online = findViewById(R.id.online);
                        online.setVisibility(View.VISIBLE);
                    } else {
                        ImageView online = findViewById(R.id.online);
                        online.setVisibility(View.INVISIBLE);
                    }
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
        peerStatus.addChildEventListener(statusListener);


        final ImageView photoPicker = findViewById(R.id.msgimage);
        photoPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The result comes back to onActivityResult under RC_PHOTO_PICKER.
                startActivityForResult(Intent.createChooser(intent,"Select picture"),RC_PHOTO_PICKER);
            }
        });
        // The list reads only the peer-then-user node, BOBALICE in the example. The peer's screen
        // swaps the roles, so its myMessages is this same node, and each send here also writes to
        // it. Both sides therefore see the whole conversation in one node.
        peerMessages = mFirebaseDatabase.getReference().child(n + user);
        messageListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Message message = dataSnapshot.getValue(Message.class);
                messageAdapter.add(message);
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
        peerMessages.addChildEventListener(messageListener);
        imgUser = user;
        editText = findViewById(R.id.msgbox);
        EmojiKeyboardLayout emojiKeyboardHelper = new EmojiKeyboardLayout(this);
        emojiKeyboardHelper.prepareKeyboard(this, editText);
        final ImageView emoji = findViewById(R.id.emoji);
        final EmojiKeyboardLayout emojiKeyboard = findViewById(R.id.emojis);
        emojiState=0;
        // Returning false leaves the touch to the EditText so it still places the cursor.
        // Re-adding ALIGN_PARENT_BOTTOM pins the input panel back to the bottom once the emoji
        // panel is gone.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                imm.showSoftInput(editText,0);
                emojiKeyboard.setVisibility(View.GONE);
                emojiState=0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                linearLayout.setLayoutParams(params);
                return false;
            }
        });
        emoji.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View v) {
                // toggles between the soft keyboard and the emoji keyboard
                if (emojiState == 0) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    // Removing the bottom rule lets the input panel rise above the emoji panel;
                    // removeRule needs API 17, hence the annotation.
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    linearLayout.setLayoutParams(params);

                    emojiKeyboard.setVisibility(View.VISIBLE);
                    emojiState=1;
                }
                else{
                    emojiKeyboard.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    linearLayout.setLayoutParams(params);
                    emojiState=0;
                }
            }
        });
        ImageView send = findViewById(R.id.send);
        url = null;
        // Uses the whole upper-cased peer name, not the part before @ that the other peer nodes
        // use. Each added child replaces url, so the last stored picture wins.
        peerPictures = FirebaseDatabase.getInstance().getReference().child(temp.toUpperCase() + "PROFILEPIC");
        peerPictureListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                PicURL picURL = dataSnapshot.getValue(PicURL.class);
                url = picURL.getURL();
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

        peerPictures.addChildEventListener(peerPictureListener);
        url2 = null;
        // Same pattern for the signed-in user's picture, kept in url2 for the entry pushed to the
        // peer's lists.
        myPictures = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "PROFILEPIC");
        myPictureListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                PicURL picURL = dataSnapshot.getValue(PicURL.class);
                url2 = picURL.getURL();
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
        myPictures.addChildEventListener(myPictureListener);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time = time();
                // Text that is empty or only whitespace sends nothing; the trimmed text is what
                // gets stored.
                if(!TextUtils.isEmpty(editText.getText().toString().trim())) {
                    Message message = new Message(editText.getText().toString().trim(), user.toUpperCase(), null, time);
                    myMessages.push().setValue(message);
                        // When the signed-in name equals the peer's short name, user+n and n+user
                        // are the same node, so the second push is skipped and the message is not
                        // shown twice.
                        if (!imgUser.toUpperCase().equals(nn.toUpperCase())) {
                            peerMessages.push().setValue(message);
                        }
                    // fall back to the default profile picture
                    if (url == null) {
                        url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" +
                                "profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
                    }
                    // The entry for the signed-in user's own chat list; it keeps the peer's full
                    // name as given in temp.
                    Contact contact = new Contact(temp, url);
                    // The ChatFragment lists are static and may still be null if the chat list
                    // screen was never built.
                    if (ChatFragment.arrayList == null) {
                        ChatFragment.arrayList = new ArrayList<>();
                    }
                    if (ChatFragment.arrayList2 == null) {
                        ChatFragment.arrayList2 = new ArrayList<>();
                    }
                    if (ChatFragment.contactAdapter != null) {
                        // The first branch runs when any of these holds: the list is empty, the
                        // peer name equals the signed-in name, no row is selected, arrayList2
                        // lacks temp, or no row was tapped to open this chat (onPause clears
                        // isClicked).
                        if (ChatFragment.arrayList.isEmpty() || contact.getName().equals(user.toUpperCase())
                                || ChatFragment.itemNumber < 0 || !ChatFragment.arrayList2.contains(temp)
                                || !ChatFragment.isClicked) {
                            // Removes every existing row with the same name. i-- keeps the index
                            // on the element that slid into the freed slot, so neighbouring
                            // duplicates are not skipped. Each removal also records the name in
                            // arrayList2, and the fresh contact is then appended at the end.
                            for (int i = 0; i < ChatFragment.arrayList.size(); i++) {
                                Contact contact1 = ChatFragment.arrayList.get(i);
                                if (contact1.getName().equals(contact.getName())){
                                    ChatFragment.arrayList.remove(i);
                                    i--;
                                    ChatFragment.contactAdapter.notifyDataSetChanged();
                                    ChatFragment.listView.setVisibility(View.VISIBLE);
                                    ChatFragment.textView.setVisibility(View.GONE);
                                    ChatFragment.arrayList2.add(contact.getName().toUpperCase().trim());

                                }
                            }
                            ChatFragment.contactAdapter.add(contact);
                            ChatFragment.contactAdapter.notifyDataSetChanged();
                        } else {
                            // move the opened chat to the top of the list
                            ChatFragment.arrayList.remove(ChatFragment.itemNumber);
                            ChatFragment.contactAdapter.notifyDataSetChanged();
                            if (url == null) {
                                contact.setImage("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" +
                                        "profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                            }
                            // itemNumber is reset to 0 so it still points at the moved row on the
                            // next send.
                            ChatFragment.contactAdapter.insert(contact, 0);
                            ChatFragment.itemNumber = 0;
                            ChatFragment.contactAdapter.notifyDataSetChanged();
                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                            // One-shot read that removes every child of the signed-in user's CHATS
                            // node whose name equals the upper-cased peer name; the same query
                            // runs again below after either branch.
                            Query query = ref.child(user.toUpperCase() + "CHATS").orderByChild("name").equalTo(temp.toUpperCase());
                            query.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot entry : dataSnapshot.getChildren()) {
                                        entry.getRef().removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                                }
                            });
                        }
                        // drop the old entries for this chat before the new one is pushed
                        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                        // This runs only when the chat list adapter exists; the pushes further
                        // down run either way.
                        Query query = ref.child(user.toUpperCase() + "CHATS").orderByChild("name").equalTo(temp.toUpperCase());
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot entry : dataSnapshot.getChildren()) {
                                    entry.getRef().removeValue();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                            }
                        });
                    }
                    
                    // The signed-in user's own picture for the entry the peer sees, with the same
                    // default when none has arrived.
                    if (url2 == null) {
                        url2 = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" +
                                "profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
                    }
                    Contact contact1 = new Contact(user.toUpperCase(), url2);
                    // push never overwrites, so each send adds one child to the four peer nodes
                    // and one to myChats.
                    peerChats.push().setValue(contact1);
                    peerNewChats.push().setValue(contact1);
                    peerNewChats2.push().setValue(contact1);
                    peerContacts.push().setValue(contact1);
                    myChats.push().setValue(contact);

                    editText.setText("");


                }
            }
        });
    }
    public String time()
    {
        // Formats the current time as a 12-hour clock with a marker in the default locale: 2:05 pm
        // gives 02:05 PM. Dots are stripped after upper-casing, so a marker written as p.m. also
        // ends as PM.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date();
        String time = simpleDateFormat.format(date).toUpperCase().replaceAll("\\.","");

        return time;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode,resultCode,intent);
        // Any other request code, or a cancelled pick, is ignored.
        if(requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK)
        {
            Uri uri = intent.getData();
            // The stored object sits in chat_photos and is named after the last path segment of
            // the picked URI.
            final StorageReference photoRef = mStorageReference.child(uri.getLastPathSegment());
            // The listener is bound to this activity and is dropped when it stops, so an upload
            // that finishes later writes no message.
            photoRef.putFile(uri).addOnSuccessListener(ChatArea.this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    String data = taskSnapshot.getDownloadUrl().toString();
                    // Image messages carry the download link in place of text and have no time.
                    // The same self-chat check as for text sends prevents a double write.
                    myMessages.push().setValue(new Message(null,imgUser,data,null));
                    if(!imgUser.toUpperCase().equals(nn.toUpperCase()))
                    {
                        peerMessages.push().setValue(new Message(null,imgUser,data,null));
                    }
                    // Unlike a text send, only the signed-in user's chat list gets an entry, with
                    // no picture and the peer's name as received.
                    Contact contact = new Contact(tempUser,null);
                    myChats.push().setValue(contact);
                    editText.setText("");
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        // Detaches the four listeners attached in onCreate; these references are set only once
        // onCreate has run.
        super.onDestroy();
        peerStatus.removeEventListener(statusListener);
        peerMessages.removeEventListener(messageListener);
        peerPictures.removeEventListener(peerPictureListener);
        myPictures.removeEventListener(myPictureListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume appends an ONLINE child to the signed-in user's STATUS node, the node the
        // peer's status listener watches. The node gains one child per resume and per pause.
        running = true;
        myStatus = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "STATUS");
        myStatus.push().setValue("ONLINE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        // Clearing isClicked makes the next send from a reopened chat take the first branch of the
        // chat list update.
        ChatFragment.isClicked = false;
        myStatus = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "STATUS");
        myStatus.push().setValue("OFFLINE");
    }
}
