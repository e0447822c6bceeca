package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    static void send(ChatArea chat, String text) {
        ((EditText) chat.findViewById(R.id.msgbox)).setText(text);
        chat.findViewById(R.id.send).performClick();
        idle();
    }

    private static String field(Object stored, String name) {
        return (String) ((Map<?, ?>) stored).get(name);
    }

    @Test
    public void aTextMessageReachesBothThreadsChatListsAndTheReceiver() throws Exception {
        signIn("ann");
        ActivityController<ChatArea> controller = Robolectric.buildActivity(ChatArea.class, new Intent().putExtra("NAME", "BOB")).setup();
        ChatArea annChat = controller.get();
        send(annChat, "   ");
        assertEquals(0, node("ANNBOB").size());
        send(annChat, "hi bob");
        assertEquals("hi bob", field(node("ANNBOB").get(0), "text"));
        assertEquals("hi bob", field(node("BOBANN").get(0), "text"));
        assertEquals("BOB", field(node("ANNCHATS").get(0), "name"));
        assertEquals("ANN", field(node("BOBCHATS").get(0), "name"));
        assertEquals("ANN", field(node("BOBDATABASE").get(0), "name"));
        assertEquals(1, node("BOBNEW_CHATS").size());
        assertEquals(1, node("BOBNEW_CHATS2").size());
        String time = field(node("ANNBOB").get(0), "time");
        assertEquals(Arrays.asList("hi bob " + time), rows(annChat.findViewById(R.id.chats)));
        View own = ((ListView) annChat.findViewById(R.id.chats)).getAdapter().getView(0, null, null);
        assertEquals(View.VISIBLE, own.findViewById(R.id.linear2).getVisibility());

        signIn("bob");
        ChatArea bobChat = open(ChatArea.class, "ANN");
        View peer = ((ListView) bobChat.findViewById(R.id.chats)).getAdapter().getView(0, null, null);
        assertEquals(View.VISIBLE, peer.findViewById(R.id.linear1).getVisibility());
        assertEquals(View.GONE, peer.findViewById(R.id.linear2).getVisibility());
        assertEquals(View.VISIBLE, bobChat.findViewById(R.id.online).getVisibility());
        controller.pause().stop().destroy();
        assertEquals(0, listeners("BOBANN") + listeners("BOBSTATUS"));
    }

    @Test
    public void aPickedPhotoIsUploadedAndSentToBothThreads() throws Exception {
        signIn("ann");
        ChatArea chat = open(ChatArea.class, "BOB");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.png");
        Files.write(picked.toPath(), new byte[]{9, 9});
        chat.findViewById(R.id.msgimage).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        String url = field(node("ANNBOB").get(0), "photoUrl");
        assertTrue(url, url.endsWith("/firebase-storage/chat_photos/cat.png"));
        assertEquals(url, field(node("BOBANN").get(0), "photoUrl"));
        assertTrue(new File(Uri.parse(url).getPath()).exists());
        View row = ((ListView) chat.findViewById(R.id.chats)).getAdapter().getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img2cv).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.messageTextView2).getVisibility());
    }

    @Test
    public void theEmojiKeyboardTypesIntoTheMessageBox() throws Exception {
        signIn("ann");
        ChatArea chat = open(ChatArea.class, "BOB");
        ViewGroup keyboard = chat.findViewById(R.id.emojis);
        chat.findViewById(R.id.emoji).performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        keyboard.getChildAt(0).performClick();
        String emoji = ((EditText) chat.findViewById(R.id.msgbox)).getText().toString();
        assertFalse(emoji.isEmpty());
        chat.findViewById(R.id.send).performClick();
        idle();
        assertEquals(emoji, field(node("ANNBOB").get(0), "text"));
        chat.findViewById(R.id.emoji).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void theChatsTabListsNewChatsOnTopAndOpensThem() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("BOBCHATS").push().setValue(new Contact("DAN", null));
        signIn("ann");
        send(open(ChatArea.class, "BOB"), "hi bob");
        signIn("cat");
        send(open(ChatArea.class, "BOB"), "hi from cat");

        signIn("bob");
        MainActivity main = open(MainActivity.class, new Intent());
        ListView chats = ChatFragment.listView;
        assertEquals(Arrays.asList("CAT", "ANN", "DAN"), rows(chats));
        // a row recycled for a chat without a picture shows the placeholder
        View row = chats.getAdapter().getView(0, null, chats);
        ImageView picture = chats.getAdapter().getView(2, row, chats).findViewById(R.id.propic);
        assertEquals(R.drawable.profilepic, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertTrue(ChatFragment.arrayList.get(1).isNEW());
        chats.performItemClick(null, 1, 1);
        idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("ANN", opened.getStringExtra("NAME"));
        assertFalse(ChatFragment.arrayList.get(1).isNEW());
        assertEquals(1, node("BOBNEW_CHATS2").size());
        assertEquals("CAT", field(node("BOBNEW_CHATS2").get(0), "name"));

        // replying from the chat opened at row 1 moves it to the top, twice over
        ChatArea reply = open(ChatArea.class, opened);
        send(reply, "hi ann");
        send(reply, "again");
        assertEquals(Arrays.asList("ANN", "CAT", "DAN"), rows(chats));

        ChatFragment.names.add("CAT");
        chats.performItemClick(null, 1, 1);
        assertEquals("You cannot chat with this user!", ShadowToast.getTextOfLatestToast());
    }
}
