// Stand-in for Firebase's RemoteMessage (com.google.firebase:firebase-messaging), which no
// registry here serves: a push message's data map and its optional notification payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;

  public RemoteMessage(Map<String, String> data, Notification notification) {
    this.data = data;
    this.notification = notification;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** The notification payload, or null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  /**
   * Firebase's Notification exposes getTitle and getBody instead of public fields.
   */
  public static class Notification {
    public final String title;
    public final String body;

    public Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }
  }
}
