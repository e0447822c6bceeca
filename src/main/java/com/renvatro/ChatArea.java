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

    public static String time = null;
    public DatabaseReference mDatabaseReference,mDatabaseReference2,mDatabaseReference3,mDatabaseReference9;
    public DatabaseReference  mDatabaseReference10;
    public DatabaseReference mDatabaseReference4,mDatabaseReference5;
    DatabaseReference nDatabaseReference,mDatabaseReference6 = null;
    FirebaseStorage mFirebaseStorage;
    EmojiEditText editText = null;
    StorageReference mStorageReference;
    String imgUser=null,tempUser = null,user = null,nn=null,url = null,url2 = null;
    Toolbar toolbar = null;
    public static boolean running = false;
    private static final int RC_PHOTO_PICKER = 2;
    int i=0,j=0;
    /** The listeners onCreate attaches, with pp and pp2; onDestroy detaches them. */
    DatabaseReference pp = null, pp2 = null;
    ChildEventListener mChildEventListene, mChildEventListener, childEventListener, childEventListener2;


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.chat_area);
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
        final StringTokenizer stringTokenizer = new StringTokenizer(temp,"@");
        final String n = stringTokenizer.nextToken().toUpperCase();
        nn = n.toUpperCase();
        toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View view  = findViewById(R.id.rootView);
        TextView textView = findViewById(R.id.toolText);
        textView.setText(n);
        RelativeLayout zoez  = findViewById(R.id.info_block);
        zoez.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChatArea.this,StatusActivity.class);
                String gg = n.toUpperCase();
                StringTokenizer stringTokenizer1 = new StringTokenizer(gg,"@");
                gg = gg.trim().toUpperCase();
                i.putExtra("NAME",gg);
                startActivity(i);
            }
        });
        SQLiteDatabase sqLiteDatabase = null;
        final AuthDbHelper mDbHelper3  = new AuthDbHelper(this);
        sqLiteDatabase = mDbHelper3.getReadableDatabase();
        String[] projections = {"_id","email","password"
                ,"time"};
        Cursor cursor = sqLiteDatabase.query("users",projections,null,null,null,
                null,null);
        String nam = "";
        try{
            int nameCol = cursor.getColumnIndex("email");
            int passwordcol = cursor.getColumnIndex("password");
            int timecol = cursor.getColumnIndex("time");
            // the last stored row holds the signed-in user
            while(cursor.moveToNext())
            {
                nam = cursor.getString(nameCol);
                String pass = cursor.getString(passwordcol);
                String time = cursor.getString(timecol);
            }
        }catch(Exception e){}
        finally {
            cursor.close();
            mDbHelper3.close();
        }
        AuthHelper authHelper = new AuthHelper();
        authHelper.setName(nam);
        user = authHelper.getName().trim().toUpperCase();
        final MessageAdapter messageAdapter = new MessageAdapter(this,new ArrayList<Message>());
        ListView listView = findViewById(R.id.chats);
        listView.setAdapter(messageAdapter);
        final FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference().child(user + n);
        mDatabaseReference2 = mFirebaseDatabase.getReference().child(user.toUpperCase() + "CHATS");

        mDatabaseReference9 = mFirebaseDatabase.getReference().child(n.toUpperCase().trim() + "DATABASE");
        mDatabaseReference3 = mFirebaseDatabase.getReference().child(n.toUpperCase() + "CHATS");
        mDatabaseReference4 = mFirebaseDatabase.getReference().child(n.toUpperCase() + "NEW_CHATS");
        mDatabaseReference10 = mFirebaseDatabase.getReference().child(n.toUpperCase() + "NEW_CHATS2");
        mDatabaseReference5 = mFirebaseDatabase.getReference().child(n.toUpperCase() + "STATUS");
        mFirebaseStorage = FirebaseStorage.getInstance();
        mStorageReference = mFirebaseStorage.getReference().child("chat_photos");
        final LinearLayout linearLayout = findViewById(R.id.bottompanel);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mChildEventListene = new ChildEventListener() {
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
        mDatabaseReference5.addChildEventListener(mChildEventListene);


        final ImageView photoPicker = findViewById(R.id.msgimage);
        photoPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Select picture"),RC_PHOTO_PICKER);
            }
        });
        nDatabaseReference = mFirebaseDatabase.getReference().child(n + user);
        mChildEventListener = new ChildEventListener() {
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
        nDatabaseReference.addChildEventListener(mChildEventListener);
        final String finalUser = user;
        imgUser = user;
        editText = findViewById(R.id.msgbox);
        EmojiKeyboardLayout emojiKeyboardLayout = new EmojiKeyboardLayout(this);
        emojiKeyboardLayout.prepareKeyboard(this, editText);
        final ImageView emoji = findViewById(R.id.emoji);
        final EmojiKeyboardLayout emojiKeyboardLayout1 = findViewById(R.id.emojis);
        i=0;
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                imm.showSoftInput(editText,0);
                emojiKeyboardLayout1.setVisibility(View.GONE);
                i=0;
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
                if (i == 0) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    linearLayout.setLayoutParams(params);

                    emojiKeyboardLayout1.setVisibility(View.VISIBLE);
                    i=1;
                }
                else{
                    emojiKeyboardLayout1.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    linearLayout.setLayoutParams(params);
                    i=0;
                }
            }
        });
        ImageView send = findViewById(R.id.send);
        url = null;
        pp = FirebaseDatabase.getInstance().getReference().child(temp.toUpperCase() + "PROFILEPIC");
        childEventListener = new ChildEventListener() {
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

        pp.addChildEventListener(childEventListener);
        url2 = null;
        pp2 = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "PROFILEPIC");
        childEventListener2 = new ChildEventListener() {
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
        pp2.addChildEventListener(childEventListener2);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time = time();
                if(!TextUtils.isEmpty(editText.getText().toString().trim())) {
                    Message message = new Message(editText.getText().toString().trim(), finalUser.toUpperCase(), null, time);
                    mDatabaseReference.push().setValue(message);
                        if (!imgUser.toUpperCase().equals(nn.toUpperCase())) {
                            nDatabaseReference.push().setValue(message);
                        }
                    // fall back to the default profile picture
                    if (url == null) {
                        url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" +
                                "profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
                    }
                    Contact contact = new Contact(temp, url);
                    final Contact contact2 = contact;
                    if (ChatFragment.arrayList == null) {
                        ChatFragment.arrayList = new ArrayList<>();
                    }
                    if (ChatFragment.arrayList2 == null) {
                        ChatFragment.arrayList2 = new ArrayList<>();
                    }
                    if (ChatFragment.contactAdapter != null) {
                        if (ChatFragment.arrayList.isEmpty() || contact.getName().equals(user.toUpperCase())
                                || ChatFragment.itemNumber < 0 || !ChatFragment.arrayList2.contains(temp)
                                || !ChatFragment.isClicked) {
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
                            ChatFragment.contactAdapter.insert(contact, 0);
                            ChatFragment.itemNumber = 0;
                            ChatFragment.contactAdapter.notifyDataSetChanged();
                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                            Query applesQuery = ref.child(user.toUpperCase() + "CHATS").orderByChild("name").equalTo(temp.toUpperCase());
                            applesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot appleSnapshot : dataSnapshot.getChildren()) {
                                        appleSnapshot.getRef().removeValue();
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
                        Query applesQuery = ref.child(user.toUpperCase() + "CHATS").orderByChild("name").equalTo(temp.toUpperCase());
                        applesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot appleSnapshot : dataSnapshot.getChildren()) {
                                    appleSnapshot.getRef().removeValue();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                            }
                        });
                    }
                    
                    if (url2 == null) {
                        url2 = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" +
                                "profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
                    }
                    Contact contact1 = new Contact(user.toUpperCase(), url2);
                    mDatabaseReference3.push().setValue(contact1);
                    mDatabaseReference4.push().setValue(contact1);
                    mDatabaseReference10.push().setValue(contact1);
                    mDatabaseReference9.push().setValue(contact1);
                    mDatabaseReference2.push().setValue(contact2);

                    editText.setText("");


                }
            }
        });
    }
    public String time()
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date();
        String time = simpleDateFormat.format(date).toUpperCase().replaceAll("\\.","");

        return time;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode,resultCode,intent);
        if(requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK)
        {
            Uri uri = intent.getData();
            final StorageReference photoRef = mStorageReference.child(uri.getLastPathSegment());
            photoRef.putFile(uri).addOnSuccessListener(ChatArea.this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    String data = taskSnapshot.getDownloadUrl().toString();
                    mDatabaseReference.push().setValue(new Message(null,imgUser,data,null));
                    if(!imgUser.toUpperCase().equals(nn.toUpperCase()))
                    {
                        nDatabaseReference.push().setValue(new Message(null,imgUser,data,null));
                    }
                    Contact contact = new Contact(tempUser,null);
                    mDatabaseReference2.push().setValue(contact);
                    editText.setText("");
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDatabaseReference5.removeEventListener(mChildEventListene);
        nDatabaseReference.removeEventListener(mChildEventListener);
        pp.removeEventListener(childEventListener);
        pp2.removeEventListener(childEventListener2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        mDatabaseReference6 = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "STATUS");
        mDatabaseReference6.push().setValue("ONLINE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        ChatFragment.isClicked = false;
        mDatabaseReference6 = FirebaseDatabase.getInstance().getReference().child(user.toUpperCase() + "STATUS");
        mDatabaseReference6.push().setValue("OFFLINE");
    }
}
