package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends AppTest {

    @Test
    public void showsTheThreeTabsStartsTheServicesAndGoesOnline() throws Exception {
        signIn("ann");
        MainActivity main = open(MainActivity.class, new Intent());
        ViewPager pager = main.findViewById(R.id.viewpager);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i));
        }
        assertEquals(Arrays.asList("Profile", "Chats", "Contacts"), titles);
        List<String> services = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(main).getNextStartedService()) != null) {
            services.add(service.getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".NotificationService", ".CommentService", ".AllCommentService"), services);
        assertEquals(Arrays.asList("ONLINE"), node("ANNSTATUS"));
        assertEquals("ANN", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void profileUploadsAPictureAndOpensStatusBlockListAndSearch() throws Exception {
        signIn("ann");
        MainActivity main = open(MainActivity.class, new Intent());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        main.findViewById(R.id.profile_pic).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        String url = (String) ((Map<?, ?>) node("ANNPROFILEPIC").get(0)).get("URL");
        assertTrue(url, url.endsWith("/firebase-storage/profile_pics/me.png"));
        assertEquals(3, new File(Uri.parse(url).getPath()).length());

        int[] controls = {R.id.open_status, R.id.open_block_list, R.id.open_search};
        Class<?>[] screens = {Status.class, BlockList.class, Search.class};
        for (int i = 0; i < controls.length; i++) {
            main.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
