package com.renvatro;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renvatro.data.AuthContract.AuthEntry;
import com.renvatro.data.AuthDbHelper;

/**
 * The launcher. A stored sign-in goes straight to the main screen; otherwise the user signs in
 * with a username and password, which are stored in the local "users" table.
 */
public class Login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AuthHelper authHelper = new AuthHelper();
        final AuthDbHelper dbHelper = new AuthDbHelper(this);

        String signedIn = dbHelper.signedIn();
        if (signedIn != null) {
            authHelper.setName(signedIn);
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        Button signIn = findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = username.getText().toString().trim();
                String pass = password.getText().toString();
                int valid = authHelper.validate(email, pass);
                if (valid == 0) {
                    Toast.makeText(Login.this, "Username and password cannot be empty", Toast.LENGTH_SHORT).show();
                } else if (valid == 2) {
                    Toast.makeText(Login.this, "Username may hold only letters, digits and spaces", Toast.LENGTH_SHORT).show();
                } else if (authHelper.getActiveNetworkInfo((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)) == 0) {
                    Toast.makeText(Login.this, "No internet connection", Toast.LENGTH_SHORT).show();
                } else {
                    String time = String.valueOf(System.currentTimeMillis());
                    ContentValues values = new ContentValues();
                    values.put(AuthEntry.EMAIL, email);
                    values.put(AuthEntry.PASSWORD, pass);
                    values.put(AuthEntry.TIME, time);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.insert(AuthEntry.TABLE_NAME, null, values);
                    authHelper.setName(email);
                    AuthHelper.setTime(time);
                    openMain();
                }
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
