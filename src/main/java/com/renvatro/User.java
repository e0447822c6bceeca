package com.renvatro;

/**
 * A row of UserListAdapter.
 */
public class User {
}
