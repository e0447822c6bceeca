/*
 * Names the local users table and its email, password and time columns, plus the row id taken from
 * BaseColumns.
 */
package com.renvatro.data;

import android.provider.BaseColumns;

public class AuthContract {
    private AuthContract(){}
    public static class AuthEntry implements BaseColumns{
        public final static String TABLE_NAME = "users";
        public final static String EMAIL = "email";
        public final static String PASSWORD= "password";
        public final static String TIME = "time";
        public final static String _ID = BaseColumns._ID;
    }
}
