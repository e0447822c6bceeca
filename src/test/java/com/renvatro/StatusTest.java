/*
 * Covers statuses and comments on them through the AddStatus and AddComment screens, whose helpers
 * fill the box, submit and idle. The NN extra names the user whose status receives a comment.
 * Posting must replace the stored status, clear its comments and comment flags and flag each
 * contact under their NEWALLCOMMENTS node. Comments are checked for emptiness, stored with a time
 * and listed once per open Status screen, whose listeners must go when it is destroyed. A
 * contact's status screen is reached from the chat and comments on that contact's status.
 */
package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StatusTest extends AppTest {

    static void postStatus(String text) {
        AddStatus addStatus = open(AddStatus.class, new Intent());
        ((EditText) addStatus.findViewById(R.id.status_box)).setText(text);
        addStatus.findViewById(R.id.submit_status).performClick();
        idle();
    }

    static void comment(String on, String text) {
        // The explicit component with the NN extra matches what the status screens start: NN names
        // whose status gets the comment.
        AddComment addComment = open(AddComment.class, new Intent(RuntimeEnvironment.getApplication(), AddComment.class).putExtra("NN", on));
        ((EditText) addComment.findViewById(R.id.comment_box)).setText(text);
        addComment.findViewById(R.id.submit_comment).performClick();
        idle();
    }

    private static Object stored(String node, int index, String field) throws Exception {
        // Each element of the node's list is read as a map, so fields are looked up by name.
        return ((Map<?, ?>) node(node).get(index)).get(field);
    }

    @Test
    public void postingAStatusReplacesTheOldOneClearsItsCommentsAndFlagsContacts() throws Exception {
        signIn("ann");
        FirebaseDatabase.getInstance().getReference().child("ANNDATABASE").push().setValue(new Contact("BOB", null));
        open(MainActivity.class, new Intent());
        postStatus("first");
        // An old comment exists before the second post so its removal can be checked.
        comment("ANN", "old comment");
        AddStatus addStatus = open(AddStatus.class, new Intent());
        // Submitting an untouched box gives the empty-status toast, and ANNABOUT later holds only
        // "second".
        addStatus.findViewById(R.id.submit_status).performClick();
        assertEquals("Status cannot be empty", ShadowToast.getTextOfLatestToast());
        postStatus("second");
        assertEquals(Arrays.asList("second"), node("ANNABOUT"));
        assertEquals(0, node("ANNCOMMENTS").size());
        assertEquals(0, node("ANNNEW_COMMENTS").size());
        // One flag per post gives two entries; the one from "second", at index 1, records name ANN
        // and comment YES.
        assertEquals(2, node("BOBNEWALLCOMMENTS").size());
        assertEquals("ANN", stored("BOBNEWALLCOMMENTS", 1, "name"));
        assertEquals("YES", stored("BOBNEWALLCOMMENTS", 1, "comment"));

        Status status = open(Status.class, new Intent());
        assertEquals("second", ((TextView) status.findViewById(R.id.actual_status)).getText().toString());
        status.findViewById(R.id.edit_status).performClick();
        assertEquals(AddStatus.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsAreCheckedStoredAndListedOnTheOwnStatus() throws Exception {
        signIn("bob");
        AddComment addComment = open(AddComment.class, new Intent(RuntimeEnvironment.getApplication(), AddComment.class).putExtra("NN", "ANN"));
        addComment.findViewById(R.id.submit_comment).performClick();
        assertEquals("Comment cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) addComment.findViewById(R.id.comment_box)).setText("nice");
        addComment.findViewById(R.id.submit_comment).performClick();
        idle();
        // A valid comment makes AddComment finish itself.
        assertTrue(addComment.isFinishing());
        assertEquals("nice", stored("ANNCOMMENTS", 0, "comment"));
        // The comment is stored under ANNCOMMENTS and flagged for ann under ANNNEW_COMMENTS with
        // commenter BOB.
        assertEquals("BOB", stored("ANNNEW_COMMENTS", 0, "name"));

        signIn("ann");
        Status status = open(Status.class, new Intent());
        // The stored time is read back because the row text holds it: "BOB <time> nice".
        String time = (String) stored("ANNCOMMENTS", 0, "time");
        assertEquals(Arrays.asList("BOB " + time + " nice"), rows(status.findViewById(R.id.comments)));
        status.findViewById(R.id.submit_my_comment).performClick();
        // On one's own Status screen the comment button targets oneself, so NN is ANN.
        assertEquals("ANN", shadowOf(status).getNextStartedActivity().getStringExtra("NN"));
    }

    @Test
    public void eachOwnStatusScreenListsACommentOnceAndStopsListeningWhenDestroyed() throws Exception {
        signIn("ann");
        // Two Status screens open at once must each show bob's comment as exactly one row.
        ActivityController<Status> first = Robolectric.buildActivity(Status.class, new Intent()).setup();
        ActivityController<Status> second = Robolectric.buildActivity(Status.class, new Intent()).setup();
        idle();
        signIn("bob");
        comment("ANN", "hi");
        assertEquals(1, rows(first.get().findViewById(R.id.comments)).size());
        assertEquals(1, rows(second.get().findViewById(R.id.comments)).size());
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        // After both are destroyed neither ANNABOUT nor ANNCOMMENTS is still watched.
        assertEquals(0, listeners("ANNABOUT") + listeners("ANNCOMMENTS"));
    }

    @Test
    public void aContactsStatusScreenShowsTheirStatusAndCommentsAndIsOpenedFromTheChat() throws Exception {
        signIn("bob");
        postStatus("busy");
        signIn("ann");
        comment("BOB", "why?");
        ChatArea chat = open(ChatArea.class, "BOB");
        chat.findViewById(R.id.info_block).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        // The screen is opened with the very intent the chat's info_block started.
        StatusActivity screen = open(StatusActivity.class, opened);
        assertEquals("BOB", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("busy", ((TextView) screen.findViewById(R.id.actual_status)).getText().toString());
        ListView comments = screen.findViewById(R.id.comments);
        assertEquals(1, rows(comments).size());
        assertTrue(rows(comments).get(0).endsWith("why?"));
        // status_banner stays GONE here, where BOB has posted a status.
        assertEquals(View.GONE, screen.findViewById(R.id.status_banner).getVisibility());
        screen.findViewById(R.id.submit_my_comment).performClick();
        // Here NN is BOB, so comments from this screen go to the contact's status rather than
        // ann's.
        assertEquals("BOB", shadowOf(screen).getNextStartedActivity().getStringExtra("NN"));
    }
}
