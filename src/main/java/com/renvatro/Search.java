/*
 * Lets the signed-in user look up another user and then chat with, block or unblock them.
 * Submitting a query resets the result view and runs SearchTask, which asks an HTTP endpoint for a
 * status. updateUi then either shows the user or reports that none was found. On "exist" it wires
 * the block and chat buttons and listens to the user's PROFILEPIC node and the signed-in user's
 * BLOCKS node. It also writes a Contact with the picture URL into "<me>DATABASE" through call().
 * The submit handler fills name, nn, searchQuery, url and pictures, and updateUi and the listeners
 * read them. The static names set and ChatFragment.names are shared with other screens.
 */
package com.renvatro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Search extends AppCompatActivity {

    /**
     * Uppercased names from the user's BLOCKS node, filled by the block listener; the chat button
     * refuses anyone in it.
     */
    public static HashSet<String> names = null;
    ProgressBar progress = null;
    public String name = null;
    private DatabaseReference mDatabaseReference;
    /**
     * The signed-in email trimmed, uppercased and cut at '@', used as the prefix of every node key
     * here.
     */
    public String me = null;
    private DatabaseReference pictures;
    /**
     * The full query as typed; its trimmed, uppercased form is the "name" key in the DATABASE
     * node.
     */
    public String searchQuery = null;
    /**
     * The searched user's part before '@', trimmed and uppercased; it keys the PROFILEPIC node and
     * the block entries.
     */
    String nn = null;
    String t2 = null;
    CircleImageView img = null;
    private DatabaseReference mBlock;
    /**
     * Non-null from onStart until onPause or onStop; the picture listener checks it before loading
     * an image.
     */
    AppCompatActivity activity = null;
    /**
     * The searched user's picture URL; reset to null on each submit so call() falls back to a
     * default until a picture arrives.
     */
    String url = null;
    DatabaseReference myStatus = null;
    TextView not_found = null;
    int check = 0;
    SearchView searchView = null;
    /** The picture and block listeners of the last search, and the picture node it watched. */
    ChildEventListener childEventListener = null, childEvent = null;
    DatabaseReference picRef = null;

    @Override
    protected void onStart() {
        super.onStart();
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has set me before this runs. push adds a new child each time, so status entries
        // accumulate rather than overwrite.
        myStatus = FirebaseDatabase.getInstance().getReference().child(me.toUpperCase() + "STATUS");
        myStatus.push().setValue("ONLINE");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        activity = this;

        progress = findViewById(R.id.progress);
        final TextView search = findViewById(R.id.user_search);
        search.setVisibility(View.VISIBLE);
        not_found = findViewById(R.id.no_user_found);
        not_found.setVisibility(View.GONE);

        Toolbar myToolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(myToolbar);

        AuthHelper authHelper = new AuthHelper();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        authHelper.hideKeyBoard(imm);


        // Kept whole, with the part after '@', because it is compared against the whole query on
        // submit.
        final String myName = authHelper.getName().trim().toUpperCase();
        me = authHelper.getName();
        me = me.trim().toUpperCase();

        names = new HashSet<String>();

        StringTokenizer st = new StringTokenizer(me, "@");
        me = st.nextToken();

        final FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Both refs are per user: "<me>DATABASE" stores searched contacts and "<me>BLOCKS" stores
        // blocked ones.
        mDatabaseReference = mFirebaseDatabase.getReference().child(me + "DATABASE");
        mBlock = mFirebaseDatabase.getReference().child(me + "BLOCKS");

        searchView = findViewById(R.id.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                check = 0;
                name = query;
                searchView.clearFocus();

                if (!name.trim().toUpperCase().equals(myName)) {
                    search.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // Clears the picture and block label left by the previous search before the
                    // new result arrives.
                    CircleImageView img = findViewById(R.id.profile_pic);
                    img.setImageResource(R.drawable.profilepic);
                    Button block = findViewById(R.id.block);
                    block.setText("BLOCK");
                    url = null;
                    SearchTask searchTask = new SearchTask();
                    // onPostExecute cannot run until this main-thread callback returns. So nn and
                    // pictures, set below, are ready when updateUi runs.
                    searchTask.execute(query);
                    searchQuery = query;
                    StringTokenizer tokenizer = new StringTokenizer(name, "@");
                    nn = tokenizer.nextToken().trim().toUpperCase();

                    // Points at the searched user's picture node, which the picture listener
                    // watches once the user is found.
                    pictures = mFirebaseDatabase.getReference().child(nn + "PROFILEPIC");
                }
                else {
                    search.setVisibility(View.GONE);
                    not_found.setText("You cannot search yourself");
                    not_found.setVisibility(View.VISIBLE);
                }

                // Returning true marks the submit as handled, so SearchView does not start its own
                // search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default handling; nothing runs per
                // keystroke.
                return false;
            }
        });

    }

    /**
     * Returns the "status" field of the server's JSON. If anything throws, it returns whatever
     * data held by then: "" or the encoded query. Neither is "exist" or "null", so updateUi takes
     * its error branch.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            String json = "";
            String username = params[0];

            try {
                data = URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");

                // The base address can be replaced through the "renvatro.search.url" system
                // property; otherwise the built-in one is used.
                URL url = new URL(System.getProperty("renvatro.search.url", "https://www.messenger.example/search.php") + "?" + data);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.connect();

                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

                // Only the first line is read, so the JSON has to arrive on one line.
                json = bf.readLine();
                bf.close();
                urlConn.disconnect();

                JSONObject response = new JSONObject(json);
                data = response.getString("status");

            } catch (Exception e) {
            }
            return data;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread, so updateUi can touch views directly.
            updateUi(result);
        }
    }

    /**
     * Chooses the UI by status: "exist" shows and wires up the user, the literal text "null" means
     * no such user, and anything else is an error.
     */
    private void updateUi(String status) {

        TextView not_found = findViewById(R.id.no_user_found);

        progress.setVisibility(View.GONE);

        switch (status) {
            case "exist":

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                // Clears entries in the user's DATABASE node with this name; call() repeats the
                // same clearing before it pushes.
                Query query = ref.child(me + "DATABASE").orderByChild("name").equalTo(searchQuery.toUpperCase().trim());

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

                LinearLayout usernameView = findViewById(R.id.usernameView);
                usernameView.setVisibility(View.VISIBLE);
                TextView username = findViewById(R.id.username);
                // Shows the whole query, since name is shortened only near the end of this branch.
                username.setText(name.toUpperCase());

                final LinearLayout chat = findViewById(R.id.chat);
                final Button block = findViewById(R.id.block);
                block.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label doubles as state: "BLOCK" means not yet blocked.
                        if (((Button) v).getText().equals("BLOCK")) {

                            // A block entry carries only the name; the picture field is null.
                            Contact contact = new Contact(nn.toUpperCase(), null);
                            mBlock.push().setValue(contact);
                            ((Button) v).setText("UNBLOCK");
                            ChatFragment.names.add(nn.toUpperCase());

                        }
                        else {

                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                            // Unblocking deletes every BLOCKS entry named nn, so duplicates go
                            // too.
                            Query query = ref.child(me + "BLOCKS").orderByChild("name").equalTo(nn.toUpperCase());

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

                            block.setText("BLOCK");
                            // Drops nn from both shared sets so the chat button works again.
                            names.remove(nn);
                            ChatFragment.names.remove(nn);
                        }

                    }
                });

                t2 = me;

                // The listeners of an earlier search give way to this search's.
                removeListeners();
                // Child listeners also fire for children already present, so an existing picture
                // loads as soon as this is attached.
                childEventListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        PicURL picURL = dataSnapshot.getValue(PicURL.class);
                        CircleImageView img = findViewById(R.id.profile_pic);
                        final ProgressBar picProgress = findViewById(R.id.pic_progress);
                        picProgress.setVisibility(View.VISIBLE);

                        // Skips loading and writing while the activity is paused or stopped.
                        if(activity != null) {
                            url = picURL.getURL();
                            Glide.with(Search.this)
                                    .load(url)
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            picProgress.setVisibility(View.GONE);
                                            // Returning false lets Glide continue with its normal
                                            // handling of the failure.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            picProgress.setVisibility(View.GONE);
                                            // Returning false lets Glide still put the image into
                                            // the view.
                                            return false;
                                        }
                                    }).override(50, 50)
                                    .into(img);

                            // Rewrites the contact entry so it carries the picture URL just read.
                            call();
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

                pictures.addChildEventListener(childEventListener);
                // Remembered so removeListeners can detach from this exact node.
                picRef = pictures;

                childEvent = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        Contact contact = dataSnapshot.getValue(Contact.class);

                        // Every block entry is added to both sets, and the button turns to UNBLOCK
                        // when the searched user is among them.
                        names.add(contact.getName().toUpperCase());
                        ChatFragment.names.add(contact.getName().toUpperCase());
                        if (names.contains(nn))
                            block.setText("UNBLOCK");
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

                mBlock.addChildEventListener(childEvent);

                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the chat only when the searched user is not blocked.
                        if (!names.contains(nn)) {
                            Intent intent = new Intent(Search.this, ChatArea.class);
                            intent.putExtra("NAME", name.toUpperCase());
                            startActivity(intent);
                            // Closes the search screen so back does not return to it.
                            finish();
                        } else
                            Toast.makeText(Search.this, "You cannot chat with user!", Toast.LENGTH_SHORT).show();
                    }
                });

                not_found.setVisibility(View.GONE);

                StringTokenizer st = new StringTokenizer(name, "@");
                name = st.nextToken();
                name = name.toUpperCase();

                // Stores the contact at once with the default picture URL; the picture listener
                // may call again with the real one.
                call();

                break;

            case "null":
                not_found.setText(R.string.no_user_found);
                not_found.setVisibility(View.VISIBLE);
                break;

            default:
                Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Replaces any entry in the user's DATABASE node named by the trimmed, uppercased query with
     * one Contact holding the current url. The delete runs when the query's data arrives, while
     * the push is issued right away.
     */
    public void call() {

        if(url == null) {
            url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/profile_pics%2Fprofilepic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        }

        Contact contact = new Contact(searchQuery.toUpperCase().trim(), url);

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

        Query query = ref.child(me + "DATABASE").orderByChild("name").equalTo(searchQuery.toUpperCase().trim());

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

        mDatabaseReference.push().setValue(contact);

    }

    /** Detaches the picture and block listeners that the last search attached. */
    private void removeListeners() {
        // picRef is set only after both listeners were created, so both are non-null inside this
        // check.
        if (picRef != null) {
            picRef.removeEventListener(childEventListener);
            mBlock.removeEventListener(childEvent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myStatus = FirebaseDatabase.getInstance().getReference().child(me.toUpperCase() + "STATUS");
        // The counterpart to onResume's "ONLINE" push.
        myStatus.push().setValue("OFFLINE");
        activity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        // Detaches the Firebase listeners so they stop calling into this activity once it is gone.
        removeListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activity = null;
    }

}
