/*
 * Drives the notifying services and checks what reaches the NotificationManager. A service is
 * created, given one start command and then idled, so listener work finishes before the
 * assertions. Notifications are read back as their text extra and as the Intent saved in their tap
 * PendingIntent, letting the tests check both the wording and the screen a tap opens. The tests
 * cover a chat message from ann to bob, a status update and a comment on it, and a data-only push
 * message, which must post nothing. Users switch with signIn, and node/listeners inspect what is
 * stored and watched.
 */
package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotificationTest extends AppTest {

    private static void startService(Class<? extends Service> service) {
        // Flags 0 and start id 1 stand for a single ordinary start; the idle that follows lets
        // work queued by onStartCommand run before the caller asserts.
        Robolectric.buildService(service, new Intent()).create().startCommand(0, 1);
        idle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification) {
        // A notification without EXTRA_TEXT would make this throw NullPointerException on
        // toString.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent tap(Notification notification) {
        // getSavedIntent gives the Intent the PendingIntent wraps, so its target and extras are
        // checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aNewMessageNotifiesUnlessAChatIsOpen() throws Exception {
        signIn("ann");
        ActivityController<ChatArea> annChat = Robolectric.buildActivity(ChatArea.class, new Intent().putExtra("NAME", "BOB")).setup();
        ChatTest.send(annChat.get(), "hi");
        // Ann's chat is paused so it is no longer in the foreground when bob's NotificationService
        // starts.
        annChat.pause();
        signIn("bob");
        startService(NotificationService.class);
        assertEquals(1, notifications().size());
        assertEquals("New message from ANN", text(notifications().get(0)));
        Intent tapped = tap(notifications().get(0));
        assertEquals(ChatArea.class.getName(), tapped.getComponent().getClassName());
        assertEquals("ANN", tapped.getStringExtra("NAME"));
        // An empty BOBNEW_CHATS after notifying shows the pending message flag is consumed.
        assertEquals(0, node("BOBNEW_CHATS").size());

        // With bob's chat with ANN open, ann's second message must neither add a notification (the
        // count stays 1) nor leave a flag behind.
        open(ChatArea.class, "ANN");
        ChatTest.send(annChat.get(), "again");
        assertEquals(1, notifications().size());
        assertEquals(0, node("BOBNEW_CHATS").size());
    }

    @Test
    public void aStatusUpdateAndACommentOnItNotifyBothUsers() throws Exception {
        signIn("ann");
        // Storing BOB as ann's contact is what lets her status update reach bob through
        // BOBNEWALLCOMMENTS.
        FirebaseDatabase.getInstance().getReference().child("ANNDATABASE").push().setValue(new Contact("BOB", null));
        open(MainActivity.class, new Intent());
        startService(CommentService.class);
        StatusTest.postStatus("hello");
        StatusTest.comment("ANN", "my own");
        // Ann commenting on her own status posts nothing and leaves ANNNEW_COMMENTS empty.
        assertEquals(0, notifications().size());
        assertEquals(0, node("ANNNEW_COMMENTS").size());

        signIn("bob");
        startService(AllCommentService.class);
        assertEquals(Arrays.asList("ANN updated his status"), texts(notifications()));
        assertEquals(0, node("BOBNEWALLCOMMENTS").size());
        startService(AllCommentService.class); // a second start replaces the first one's listener
        assertEquals(1, listeners("BOBNEWALLCOMMENTS"));
        AuthHelper.name = null; // a new process: only the users table knows the user
        StatusActivity status = open(StatusActivity.class, tap(notifications().get(0)));
        assertEquals("hello", ((TextView) status.findViewById(R.id.actual_status)).getText().toString());
        status.findViewById(R.id.submit_my_comment).performClick();
        // The comment target comes from the NN extra of the intent the status screen started, so
        // it is the user that screen shows; the two expected rows are ann's own comment and bob's.
        StatusTest.comment(shadowOf(status).getNextStartedActivity().getStringExtra("NN"), "nice");
        assertEquals(2, rows(status.findViewById(R.id.comments)).size());

        // notifications posted within one second share an id, so the comment's may replace the update's
        List<String> texts = texts(notifications());
        int comment = texts.indexOf("BOB commented on your status");
        // The size bound allows the update's notification to have been replaced; the list text is
        // the failure message.
        assertTrue(texts.toString(), comment >= 0 && texts.size() <= 2);
        // Tapping ann's comment notification opens her own Status screen rather than
        // StatusActivity.
        assertEquals(Status.class.getName(), tap(notifications().get(comment)).getComponent().getClassName());
        assertEquals(0, node("ANNNEW_COMMENTS").size());
    }

    private static List<String> texts(List<Notification> notifications) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications) {
            texts.add(text(notification));
        }
        return texts;
    }

    @Test
    public void theMessagingServiceTakesAPushMessage() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message carries only a data pair and no notification payload, and nothing may be
        // posted for it.
        service.onMessageReceived(new RemoteMessage.Builder("yup@fcm.googleapis.com").addData("text", "hi").build());
        assertEquals(0, notifications().size());
    }
}
