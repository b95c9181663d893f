/*
 * Callback for broadcasts routed by MessagingManager, given the matched action as messageType.
 */
package com.lorroza.android;

import android.content.Intent;

public interface MessageReceiver {
  public void onMessageReceived(Intent intent, String messageType);
}
