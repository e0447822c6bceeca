/*
 * Runs as a started service that watches the signed-in user's comment node in Firebase and raises
 * a notification for each new comment from someone else. onStartCommand takes the email from the
 * last row of the local users table, trims and upper-cases it into the shared static me, and then
 * calls onChildAdd, which attaches a ChildEventListener to the node named me plus "NEW_COMMENTS".
 * For each added comment, the listener may post a notification that opens Status, and then it
 * deletes that commenter's entries from the node. Static fields hold the running service, the user
 * key and the attached listener, so a later start can detach the earlier listener.
 */
package com.renvatro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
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

public class CommentService extends Service {

    /**
     * Set on each start. The listener callbacks use it as their Context, so it must be assigned
     * before onChildAdd attaches the listener.
     */
    public static Service service = null;
    static FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
    static AuthHelper authHelper = new AuthHelper();
    /**
     * Trimmed, upper-cased email of the signed-in user. It is used as the prefix of the watched
     * node key and is compared with commenter names.
     */
    static String me = null;
    /**
     * The reference and listener that are attached at present. They are kept so the next
     * onStartCommand can remove them before it attaches new ones.
     */
    static DatabaseReference newComments = null;
    static ChildEventListener childEventListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned; the service does its work through start requests.
        return null;
    }

    /**
     * Reads the local users table to find who is signed in, then attaches a listener to that
     * user's comment node. Every call replaces the listener that the call before attached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("Service","Service started!");
        service = this;
        AuthDbHelper mDbHelper = new AuthDbHelper(CommentService.this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] projection = {
                "_id",
                "email",
                "password",
                "time",
        };

        Cursor cursor = db.query(
                "users",   // The table to query
                projection,             // The array of columns to return
                null,           // The columns for the WHERE clause
                null,       // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        // Stays empty if the users table has no rows or the read throws, so me is empty and the
        // watched key is only the suffix.
        String email = "";
        try {
            int emailIndex = cursor.getColumnIndex("email");
            int passwordIndex = cursor.getColumnIndex("password");
            int timeIndex = cursor.getColumnIndex("time");

            // The last stored row holds the signed-in user
            while (cursor.moveToNext()) {
                email = cursor.getString(emailIndex);
                cursor.getString(passwordIndex);
                cursor.getString(timeIndex);
            }
        } catch (Exception e) {

        } finally {
            cursor.close(); // always close the cursor
            mDbHelper.close();
        }
        me = email.trim().toUpperCase();
        Log.v("Service","name : "+me);
        // A new start replaces the listener that an earlier start attached.
        if (newComments != null)
            newComments.removeEventListener(childEventListener);
        newComments = mFirebaseDatabase.getReference().child(me+"NEW_COMMENTS");
        onChildAdd();
        // START_STICKY asks the system to restart the service after it is killed, and then
        // onStartCommand attaches the listener again.
        return START_STICKY;
    }

    /**
     * Builds the comment listener and attaches it to newComments, so onStartCommand must set
     * newComments first. On attach, Firebase reports every child already present as added, and
     * then each new one.
     */
    public void onChildAdd(){
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.v("Service","Child added");
                final Comment comment = dataSnapshot.getValue(Comment.class);
                // Status receives the commenter's upper-cased name under the "NAME" extra.
                Intent intent = new Intent(CommentService.service, Status.class);
                intent.putExtra("NAME", comment.getName().toUpperCase());

                // A Service is not an Activity, so NEW_TASK is needed to start an activity from
                // it. CLEAR_TOP together with SINGLE_TOP reuses a Status activity that is already
                // on top instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the commenter's, so FLAG_CANCEL_CURRENT replaces only that
                // commenter's earlier PendingIntent and other commenters' notifications keep theirs.
                PendingIntent pendingIntent = PendingIntent.getActivity(CommentService.service, comment.getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // No notification for the user's own comments
                if(!me.toUpperCase().trim().equals(comment.getName().toUpperCase().trim())) {
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CommentService.service).setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setSound(alarmSound)
                            .setContentTitle("Yup")
                            .setContentText(comment.getName().trim().toUpperCase() + " commented on your status")
                            .setAutoCancel(true);
                    // Priority is set only from Jelly Bean upward, per the version check.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    NotificationManager nm = (NotificationManager) CommentService.service.getSystemService(NOTIFICATION_SERVICE);
                    Vibrator vibrator = (Vibrator) CommentService.service.getSystemService(VIBRATOR_SERVICE);
                    // Each notification also vibrates for 200 milliseconds.
                    vibrator.vibrate(200);
                    // The ID is the current epoch second modulo Integer.MAX_VALUE, so a time of
                    // 5,000 ms gives ID 5. Two comments in the same second share an ID, and the
                    // second notification replaces the first.
                    int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
                    nm.notify(notificationId, notificationBuilder.build());

                }
                String commenter = comment.getName().toUpperCase();

                StringTokenizer tokens = new StringTokenizer(commenter,"@");
                commenter= tokens.nextToken().toUpperCase();
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                DatabaseReference mDatabase = firebaseDatabase.getReference();
                // Remove the handled comment entries from this commenter
                Query query = mDatabase.child(me+"NEW_COMMENTS").orderByChild("name").equalTo(commenter);
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot entry: dataSnapshot.getChildren()) {
                            entry.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // If the read fails, the error is only logged and the entries stay in
                        // place.
                        Log.e("LOG_TAG", "onCancelled", databaseError.toException());
                    }
                });
            }

            // Changes, removals and moves of comments raise nothing. Only added children are
            // handled.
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
        // Stored in the static field before it is attached, so the next start removes this same
        // listener.
        newComments.addChildEventListener(childEventListener);
    }



}
