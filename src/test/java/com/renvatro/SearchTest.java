/*
 * Tests the search screen against a local SearchServer started for each test from a temporary file
 * of three names, with its URL passed to the app through a system property. AsyncTask work is
 * forced to run inline, so setting a query and idling completes a whole search. Searching stores
 * the found user as a contact under the signer's DATABASE node; the tests then follow that contact
 * into the Contacts tab, chat, blocking and the block list. Other tests separate the messages for
 * searching oneself, an unknown name and a stopped server, and check that an uploaded profile
 * picture becomes the image that a later search stores. listeners counts checks that screens drop
 * what they watch once destroyed.
 */
package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import searchserver.SearchServer;

public class SearchTest extends AppTest {
    private HttpServer server;

    @Before
    public void startSearchServer() throws Exception {
        File users = File.createTempFile("users", ".txt");
        // Tests later search for each of these names and expect it found; "zed" is not in the
        // file.
        Files.write(users.toPath(), Arrays.asList("ann", "bob", "cat@x"));
        // Port 0 lets the system choose a free port; the chosen one is read back for the URL.
        server = SearchServer.start(0, users);
        System.setProperty("renvatro.search.url", "http://localhost:" + server.getAddress().getPort() + "/search.php");
        // Running AsyncTask work on the calling thread makes a search finish inside setQuery and
        // the following idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopSearchServer() {
        server.stop(0);
    }

    static Search search(String name) {
        return search(open(Search.class, new Intent()), name);
    }

    private static Search search(Search search, String name) {
        ((SearchView) search.findViewById(R.id.search)).setQuery(name, true);
        idle();
        return search;
    }

    private static String notFound(Search search) {
        TextView notFound = search.findViewById(R.id.no_user_found);
        // Null for a hidden label lets an assertion tell "not shown" apart from any shown text.
        return notFound.getVisibility() == View.VISIBLE ? notFound.getText().toString() : null;
    }

    @Test
    public void findsAUserStoresTheContactAndOpensTheChat() throws Exception {
        signIn("ann");
        Search search = search("bob");
        assertEquals("BOB", ((TextView) search.findViewById(R.id.username)).getText().toString());
        assertEquals(1, node("ANNDATABASE").size());
        assertEquals("BOB", ((Map<?, ?>) node("ANNDATABASE").get(0)).get("name"));
        search.findViewById(R.id.chat).performClick();
        assertEquals("BOB", shadowOf(search).getNextStartedActivity().getStringExtra("NAME"));

        FirebaseDatabase.getInstance().getReference().child("ANNDATABASE").push().setValue(new Contact("CAT", null));
        // Built through a controller rather than open so the test can later pause, stop and
        // destroy it and check that listeners go away.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        MainActivity main = controller.get();
        ListView contacts = tabList(main, Contacts.class);
        assertEquals(View.VISIBLE, contacts.getVisibility());
        assertEquals(Arrays.asList("BOB", "CAT"), rows(contacts));
        // Writing ONLINE for BOB before row 0 is bound is what makes its new_msg dot visible.
        FirebaseDatabase.getInstance().getReference().child("BOBSTATUS").push().setValue("ONLINE");
        View row = contacts.getAdapter().getView(0, null, contacts);
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_msg).getVisibility());
        // a row bound again, or recycled for an offline contact, keeps one listener and the right dot
        int bound = listeners("BOBSTATUS");
        contacts.getAdapter().getView(0, row, contacts);
        assertEquals(bound, listeners("BOBSTATUS"));
        contacts.getAdapter().getView(1, row, contacts);
        // Rebinding the same view to position 1 (CAT) drops one BOBSTATUS listener, so the later
        // ONLINE write for BOB must leave the recycled row's dot GONE.
        assertEquals(bound - 1, listeners("BOBSTATUS"));
        FirebaseDatabase.getInstance().getReference().child("BOBSTATUS").push().setValue("ONLINE");
        idle();
        assertEquals(View.GONE, row.findViewById(R.id.new_msg).getVisibility());
        // The row is bound back to BOB before the clicks that open a chat.
        row = contacts.getAdapter().getView(0, row, contacts);
        contacts.performItemClick(row, 0, 0);
        assertEquals("BOB", shadowOf(main).getNextStartedActivity().getStringExtra("NAME"));
        // With BOB in the static ChatFragment.names, the same tap gives a refusal toast instead of
        // a chat.
        ChatFragment.names.add("BOB");
        contacts.performItemClick(row, 0, 0);
        assertEquals("You cannot chat with this user!", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Destroying the main screen must remove every listener on ANNDATABASE.
        assertEquals(0, listeners("ANNDATABASE"));
    }

    @Test
    public void aNewSearchOrAStoppedScreenLeavesTheStoredContactsAlone() throws Exception {
        signIn("ann");
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class, new Intent()).setup();
        Search search = search(controller.get(), "bob");
        search(search, "cat@x");
        search(search, "cat@x");
        // Searching cat@x twice after bob still leaves only two stored contacts, so a repeated
        // search adds no duplicate.
        assertEquals(2, node("ANNDATABASE").size());
        // The image stored for CAT before any picture exists is kept to compare against later.
        String fallback = (String) ((Map<?, ?>) node("ANNDATABASE").get(1)).get("image");
        // a picture of the user searched before does not reach the contact searched now
        FirebaseDatabase.getInstance().getReference().child("BOBPROFILEPIC").push().setValue(new PicURL("bob.png"));
        idle();
        // The screen is stopped before CAT's picture is written, so the stored image must stay the
        // earlier value.
        controller.pause().stop();
        FirebaseDatabase.getInstance().getReference().child("CATPROFILEPIC").push().setValue(new PicURL("cat.png"));
        idle();
        assertEquals(2, node("ANNDATABASE").size());
        assertEquals(fallback, ((Map<?, ?>) node("ANNDATABASE").get(1)).get("image"));
        controller.destroy();
        // After destroy neither CATPROFILEPIC nor ANNBLOCKS may still be watched.
        assertEquals(0, listeners("CATPROFILEPIC") + listeners("ANNBLOCKS"));
    }

    @Test
    public void tellsUnknownUsersOneselfAndAnUnreachableServerApart() {
        signIn("ann");
        Search search = search("ann");
        assertEquals("You cannot search yourself", notFound(search));
        // An unknown name on the same screen shows the label text "no user found".
        assertEquals("no user found", notFound(search(search, "zed")));
        server.stop(0);
        search("bob");
        // With the server stopped, the failure shows as a toast rather than the not-found label.
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blocksAndUnblocksFromSearchAndTheBlockList() throws Exception {
        signIn("ann");
        Search search = search("bob");
        Button block = search.findViewById(R.id.block);
        block.performClick();
        idle();
        // Blocking flips the button to UNBLOCK and stores BOB under ANNBLOCKS, and chat is
        // refused; a second click reverses all three.
        assertEquals("UNBLOCK", block.getText().toString());
        assertEquals("BOB", ((Map<?, ?>) node("ANNBLOCKS").get(0)).get("name"));
        search.findViewById(R.id.chat).performClick();
        assertEquals("You cannot chat with user!", ShadowToast.getTextOfLatestToast());
        block.performClick();
        idle();
        assertEquals("BLOCK", block.getText().toString());
        assertEquals(0, node("ANNBLOCKS").size());
        search.findViewById(R.id.chat).performClick();
        assertEquals(ChatArea.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // BOB is blocked again from a fresh search so the block list has exactly one row.
        search("bob").findViewById(R.id.block).performClick();
        idle();
        BlockList blockList = open(BlockList.class, new Intent());
        ListView blocked = blockList.findViewById(R.id.blocked_list);
        assertEquals(Arrays.asList("BOB UNBLOCK"), rows(blocked));
        blocked.getAdapter().getView(0, null, blocked).findViewById(R.id.unblock).performClick();
        idle();
        // Unblocking the only entry shows block_banner, empties ANNBLOCKS and leaves
        // ChatFragment.names empty.
        assertEquals(View.VISIBLE, blockList.findViewById(R.id.block_banner).getVisibility());
        assertEquals(0, node("ANNBLOCKS").size());
        assertTrue(ChatFragment.names.isEmpty());
    }

    @Test
    public void theProfilePictureIsUploadedAndFoundBySearch() throws Exception {
        signIn("ann");
        MainActivity main = open(MainActivity.class, new Intent());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        main.findViewById(R.id.profile_pic).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Delivers RESULT_OK with the file's Uri to the activity as if the chooser had returned
        // it.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        String url = (String) ((Map<?, ?>) node("ANNPROFILEPIC").get(0)).get("URL");
        assertTrue(url, url.endsWith("/firebase-storage/profile_pics/me.png"));
        assertEquals(3, new File(Uri.parse(url).getPath()).length());

        // Parallel arrays: the control at each index must start the screen at the same index.
        int[] controls = {R.id.open_status, R.id.open_block_list, R.id.open_search};
        Class<?>[] screens = {Status.class, BlockList.class, Search.class};
        for (int i = 0; i < controls.length; i++) {
            main.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        signIn("bob");
        search("ann");
        // Bob finding ann must store ann's uploaded URL as the contact's image.
        assertEquals(url, ((Map<?, ?>) node("BOBDATABASE").get(0)).get("image"));
    }
}
