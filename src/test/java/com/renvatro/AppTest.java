package com.renvatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renvatro.data.AuthDbHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up: an empty database stand-in and app statics as on a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        ((Map<?, ?>) field("root")).clear();
        ((List<?>) field("registrations")).clear();
        AuthHelper.name = null;
        ChatArea.running = false;
        ChatFragment.names = new HashSet<>();
        ChatFragment.contactAdapter = null;
        ChatFragment.isClicked = false;
        ChatFragment.itemNumber = -1;
        Contacts.contactHash = new HashSet<>();
    }

    /** Signs in as the app would: the last row of the users table and AuthHelper's name. */
    static void signIn(String name) {
        ContentValues values = new ContentValues();
        values.put("email", name);
        values.put("password", "pw");
        values.put("time", "0");
        new AuthDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("users", null, values);
        new AuthHelper().setName(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    static <T extends android.app.Activity> T open(Class<T> screen, String name) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("NAME", name));
    }

    /** The children of a database node, as stored. */
    static List<Object> node(String name) throws Exception {
        Map<?, ?> node = (Map<?, ?>) ((Map<?, ?>) field("root")).get(name);
        return node == null ? new ArrayList<>() : new ArrayList<>(node.values());
    }

    /** How many child listeners are attached to a database node. */
    static int listeners(String name) throws Exception {
        Field path = Query.class.getDeclaredField("path");
        path.setAccessible(true);
        int count = 0;
        for (Object registration : (List<?>) field("registrations")) {
            Field query = registration.getClass().getDeclaredField("query");
            query.setAccessible(true);
            count += name.equals(path.get(query.get(registration))) ? 1 : 0;
        }
        return count;
    }

    private static Object field(String name) throws Exception {
        Field field = FirebaseDatabase.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(FirebaseDatabase.getInstance());
    }

    /** The list of one of the main screen's tabs. */
    static ListView tabList(MainActivity main, Class<?> tab) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The texts a list shows, row by row, each row's visible texts joined by spaces. */
    static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
