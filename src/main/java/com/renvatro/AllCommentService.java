/*
 * Runs in the background after being started, reads the signed-in email from the local users
 * table, and listens to that user's NEWALLCOMMENTS list in Firebase. For each entry added it
 * raises a notification that opens StatusActivity for the sender, vibrates, then deletes every
 * pending entry from that sender. Static fields hold the running service, the user key and the
 * current listener, so a later start can detach the listener it replaces. It returns START_STICKY
 * so the system restarts it after killing it.
 */
package com.renvatro;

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

public class AllCommentService extends Service {

    /**
     * The listener uses this as its Context for intents, notifications and system services; set on
     * every start.
     */
    public static Service service = null;
    static FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
    static AuthHelper authHelper = new AuthHelper();

    /**
     * Uppercased email from the local table, used as the prefix of the watched key and of the
     * cleanup query.
     */
    static String me = null;

    /**
     * Together with childEventListener, records what is attached so the next start can remove it.
     */
    static DatabaseReference newAllComments = null;
    static ChildEventListener childEventListener = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("Service", "Service started!");

        service = this;

        AuthDbHelper mDbHelper = new AuthDbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] projection = {
                "_id",
                "email",
                "password",
                "time"
        };
        // Starts empty, so with no rows in the table the watched key is just "NEWALLCOMMENTS".
        String name = "";
        Cursor cursor = db.query("users", projection, null, null, null, null, null);
        try {
            int idIndex = cursor.getColumnIndex("email");
            int passIndex = cursor.getColumnIndex("password");
            int timeIndex = cursor.getColumnIndex("time");
            // Each row overwrites name, so the email of the last row returned is the one used.
            while (cursor.moveToNext()) {
                name = cursor.getString(idIndex);
                cursor.getString(passIndex);
                cursor.getString(timeIndex);
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
            mDbHelper.close();
        }
        me = name.trim().toUpperCase();
        Log.v("Service", "name : " + me);
        // A new start replaces the listener that an earlier start attached.
        if (newAllComments != null)
            newAllComments.removeEventListener(childEventListener);
        newAllComments = mFirebaseDatabase.getReference().child(me + "NEWALLCOMMENTS");
        onChildAdd();
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start.
        return null;
    }

    public void onChildAdd() {
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.v("Service", "Child added");

                // Firebase calls onChildAdded once for every child already present when the
                // listener attaches, so pending entries also notify on start.
                Comment comment = dataSnapshot.getValue(Comment.class);

                Intent intent = new Intent(service, StatusActivity.class);
                intent.putExtra("NAME", comment.getName().toUpperCase());

                // NEW_TASK is required to start an activity from a service. SINGLE_TOP with
                // CLEAR_TOP reuses an existing StatusActivity instance if one is in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The request code is the sender's, so FLAG_CANCEL_CURRENT cancels only that
                // sender's earlier PendingIntent and other senders' notifications keep theirs.
                PendingIntent pendingIntent = PendingIntent.getActivity(service, comment.getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // The default notification sound for the device.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(uri)
                        .setContentTitle("Yup")
                        .setContentText(comment.getName().trim().toUpperCase() + " updated his status")
                        .setAutoCancel(true);

                // High priority is set only on API levels where the builder supports it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);

                Vibrator vibe = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(200);

                // Seconds since the epoch reduced into int range: 1,700,000,123,456 ms gives
                // 1,700,000,123, below 2,147,483,647, so it is used unchanged.
                int notificationId = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
                notificationManager.notify(notificationId, builder.build());

                String name = comment.getName().toUpperCase();
                StringTokenizer st = new StringTokenizer(name, "@");
                name = st.nextToken().toUpperCase();

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                // Matches every entry whose name equals the sender, so one notification clears all
                // of that sender's pending markers, this one included.
                Query query = ref.child(me + "NEWALLCOMMENTS").orderByChild("name").equalTo(name);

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
        // Attached after the field is set, so the next onStartCommand can remove exactly this
        // listener.
        newAllComments.addChildEventListener(childEventListener);
    }
}
