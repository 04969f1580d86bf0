package in.velrodor.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class VelrodorMessagingService extends MessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Only data-only messages get here. Messages with a notification payload are left to the
    // system and the base plugin.
    if ("job_offer".equals(data.get("kind")) && message.getNotification() == null) {
      // A data-only offer: there is no OS notification to build one from.
      JobAlert.show(getApplicationContext(), data);
    }
    // The two checks are independent. A message matches at most one kind.
    if ("call".equals(data.get("kind")) && message.getNotification() == null) {
      // A data-only call gets the full-screen call alert.
      CallAlert.show(getApplicationContext(), data);
    }
    // Keep the base plugin's handling of the message.
    super.onMessageReceived(message);
  }
}
