/*
 * Runs in the background and posts a notification for each new chat entry addressed to the
 * signed-in user. onStartCommand reads that user's email from the local "users" table into the
 * static me, then points newChats at the Firebase node "<me>NEW_CHATS" and calls onChildAdd.
 * onChildAdd attaches a listener to that node. For each added Contact, the listener notifies
 * unless ChatArea is running, and then deletes the matching entries from the node. The static
 * fields service, me, newChats and childEventListener carry state between the two methods, so
 * onChildAdd depends on onStartCommand having set them first.
 */
package com.renvatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renvatro.data.AuthDbHelper;

import java.util.Date;
import java.util.StringTokenizer;

public class NotificationService extends Service {

    /**
     * Set at every start; the listener uses it as the Context for intents, pending intents and
     * system services.
     */
    public static Service service = null;

    static FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
    static AuthHelper authHelper = new AuthHelper();

    /**
     * The trimmed, uppercased email from the last row read; unlike Search.me it keeps the part
     * after '@'.
     */
    static String me = null;
    static  DatabaseReference newChats = null;
    static ChildEventListener childEventListener = null;

    /**
     * Returning null means clients cannot bind; the service only runs through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v("Service", "Service started!");

        service = this;

        AuthDbHelper mDbHelper = new AuthDbHelper(this);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                BaseColumns._ID,
                "email",
                "password",
                "time",
        };

        // No selection, arguments, grouping or order, so every row of "users" is returned.
        Cursor cursor = db.query(
                "users",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        String name = "";

        try{

            int email = cursor.getColumnIndex("email");
            int pass = cursor.getColumnIndex("password");
            int time = cursor.getColumnIndex("time");

            // Each row overwrites name, so the last row wins: with rows "a@x" then "b@y", name
            // ends as "b@y"; with no rows it keeps its initial value.
            while(cursor.moveToNext()){

                name = cursor.getString(email);

                cursor.getString(pass);
                cursor.getString(time);
            }

        } catch (Exception e) {
        } finally {
            // Runs whether or not reading threw, so the cursor and helper are released on both
            // paths.
            cursor.close();
            mDbHelper.close();
        }

        name = name.trim().toUpperCase();
        me = name;
        Log.v("Service", "name : " + me);

        // A new start replaces the listener that an earlier start attached.
        if (newChats != null)
            newChats.removeEventListener(childEventListener);
        newChats = mFirebaseDatabase.getReference().child(me + "NEW_CHATS");

        onChildAdd();

        // START_STICKY has the system recreate the service after it is killed. onStartCommand then
        // runs again and attaches a new listener in place of the old one.
        return START_STICKY;
    }


    /**
     * Builds a fresh listener, stores it in the static field so the next start can detach it, and
     * attaches it to newChats. newChats must already be set.
     */
    public void onChildAdd() {

        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Log.v("Service", "Child added");

                // Each added child is read as a Contact; its name is the sender used for the
                // intent, the text and the cleanup below.
                Contact contact = dataSnapshot.getValue(Contact.class);

                Intent intent = new Intent(service, ChatArea.class);
                intent.putExtra("NAME", contact.getName().toUpperCase());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With CLEAR_TOP and SINGLE_TOP, an existing ChatArea on top of the task gets the
                // intent instead of a second copy being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code is the sender's, so FLAG_CANCEL_CURRENT cancels only that
                // sender's earlier PendingIntent and other senders' notifications keep theirs.
                PendingIntent pendingIntent = PendingIntent.getActivity(service, contact.getName().hashCode() /* Request code */, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);


                // The notification is skipped while the chat screen runs, but the cleanup below
                // still happens in both cases.
                if(!ChatArea.running) {

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setSound(defaultSoundUri)
                            .setContentTitle("Yup")
                            .setContentText("New message from " + contact.getName().trim().toUpperCase())
                            .setAutoCancel(true);

                    // setPriority exists only from Jelly Bean on, so older versions skip it.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                    }

                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                    // A 200 ms buzz with each notification.
                    vibrator.vibrate(200);

                    long millis = new Date().getTime();
                    // The id is whole seconds kept below Integer.MAX_VALUE so it fits an int:
                    // 5,000,999 ms gives 5,000 s and id 5000. Two messages within the same second
                    // share an id, so the second replaces the first.
                    int millisInt = (int) ((millis / 1000L) % Integer.MAX_VALUE);

                    notificationManager.notify(millisInt, notificationBuilder.build());

                }

                String name = contact.getName().toUpperCase();

                StringTokenizer tokenizer = new StringTokenizer(name, "@");
                name = tokenizer.nextToken().toUpperCase();

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

                // Matches children under the user's NEW_CHATS node whose "name" field equals that
                // short form.
                Query query = ref.child(me + "NEW_CHATS").orderByChild("name").equalTo(name);

                // A single-value listener reads the matches once and then detaches itself.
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

            // Only additions drive notifications; changes, removals (including the ones made
            // above), moves and cancellation are ignored.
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

        newChats.addChildEventListener(childEventListener);

    }

}
