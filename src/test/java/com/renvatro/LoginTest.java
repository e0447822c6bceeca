/*
 * Exercises the Login screen under Robolectric by typing a name and password, clicking sign in and
 * reading the latest toast, then checking the users table, AuthHelper.name and the activity
 * started next. Refused attempts (an empty password, a name with a disallowed character, no active
 * network) must store no row and start nothing. A successful sign-in stores one row, keeps the
 * name upper-cased and moves on to MainActivity. A second Login built afterwards goes to
 * MainActivity by itself and restores the name. The third test shows that an ethernet connection
 * is refused while a Wi-Fi one is accepted.
 */
package com.renvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.renvatro.data.AuthDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Returns the latest toast of the whole run, so if this click shows no toast the text of an
     * earlier one comes back; callers that only need the side effects ignore it.
     */
    private static String signInWith(Login login, String name, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int storedRows() {
        // Opens a fresh AuthDbHelper on the application context and counts every row of the users
        // table with no selection, closing the cursor before returning.
        Cursor cursor = new AuthDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("users", null, null, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void refusesEmptyFieldsBadCharactersAndNoNetwork() {
        Login login = Robolectric.setupActivity(Login.class);
        // These first two attempts run on Robolectric's default active network, so their messages
        // come from the field checks; only after the network is set to null does a valid
        // "bob"/"pw" reach the connection message.
        assertEquals("Username and password cannot be empty", signInWith(login, "bob", ""));
        assertEquals("Username may hold only letters, digits and spaces", signInWith(login, "bob@x", "pw"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No internet connection", signInWith(login, "bob", "pw"));
        // Zero rows and no started activity show that none of the three refused attempts stored
        // anything or left the screen.
        assertEquals(0, storedRows());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheUserAndLaterStartsGoStraightToTheMainScreen() {
        Login login = Robolectric.setupActivity(Login.class);
        signInWith(login, "bob", "secret");
        assertEquals(1, storedRows());
        // "bob" was typed, so "BOB" shows the name is upper-cased when stored in AuthHelper.name.
        assertEquals("BOB", AuthHelper.name);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Clearing the static name imitates a new process, so the second Login must rely on the
        // stored row both to restore "BOB" and to go straight to MainActivity without typing.
        AuthHelper.name = null;
        Login again = Robolectric.setupActivity(Login.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("BOB", AuthHelper.name);
    }

    @Test
    public void onlyWifiOrMobileCountsAsAConnectionAndNamesMayHoldSpaces() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Arguments are the detailed state, network type, subtype 0, available true and state
        // CONNECTED; a connected ethernet network still gets "No internet connection".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        Login login = Robolectric.setupActivity(Login.class);
        assertEquals("No internet connection", signInWith(login, "bob smith", "pw"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // "bob smith" holds a space and is accepted, coming back as "BOB SMITH".
        signInWith(login, "bob smith", "pw");
        assertEquals("BOB SMITH", AuthHelper.name);
    }
}
