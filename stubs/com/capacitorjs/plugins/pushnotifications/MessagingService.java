// Stand-in for the push-notifications plugin's MessagingService (@capacitor/push-notifications),
// which no registry here serves as a Java build. The push host (Firebase on a device) creates the
// service and calls onMessageReceived; the base handling keeps the message for the web layer.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Extends plain Service, where the plugin's class extends Firebase's FirebaseMessagingService.
 */
public class MessagingService extends Service {
  private static volatile RemoteMessage lastMessage;

  public void onMessageReceived(RemoteMessage message) {
    lastMessage = message;
  }

  /** The newest message that reached the base handling, for the web layer's listeners. */
  public static RemoteMessage getLastMessage() {
    return lastMessage;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
