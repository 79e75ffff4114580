/*
 * Subclasses the Firebase messaging service without overriding any callback.
 */
package com.valnoria.notification;

import com.google.firebase.messaging.FirebaseMessagingService;

public class BarqMessagingService extends FirebaseMessagingService {
}
