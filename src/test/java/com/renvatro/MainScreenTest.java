/*
 * Checks the main screen after signing in as "ann": the pager must show the Profile, Chats and
 * Contacts tabs in that order, and the activity must start the three services in a fixed order,
 * write ONLINE under ANNSTATUS and show the name as "ANN". It also checks that UserListAdapter
 * inflates a row holding name and message views when it has no view to recycle.
 */
package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        // getNextStartedService hands back started services one at a time in start order and null
        // when none remain, so the loop drains them and the comparison checks their order as well.
        while ((service = shadowOf(main).getNextStartedService()) != null) {
            services.add(service.getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".NotificationService", ".CommentService", ".AllCommentService"), services);
        assertEquals(Arrays.asList("ONLINE"), node("ANNSTATUS"));
        assertEquals("ANN", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aUserListRowIsInflatedWhenNoneIsRecycled() {
        Context context = RuntimeEnvironment.getApplication();
        UserListAdapter users = new UserListAdapter(context, new ArrayList<>(Arrays.asList(new User())));
        // Passing null as the recycled view forces inflation; the ListView serves only as the
        // parent.
        View row = users.getView(0, null, new ListView(context));
        assertNotNull(row.findViewById(R.id.name));
        assertNotNull(row.findViewById(R.id.message));
    }
}
