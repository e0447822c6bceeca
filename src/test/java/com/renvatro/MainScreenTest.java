package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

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
}
