/*
 * Extends FirebaseMessagingService without overrides, keeping its default message handling.
 */
package com.renvatro;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

}
