/*
 * A single shared registry that turns a MessageReceiver plus action names into platform
 * BroadcastReceivers and remembers each pair so it can be unregistered later. Registering creates
 * one receiver per action and hands the action back as messageType, and unregistering removes
 * every pair held for that MessageReceiver.
 */
package com.lorroza.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorroza.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MessagingManager {
	/**
	 * Created eagerly; getInstance returns this one instance.
	 */
	private static MessagingManager messagingManager = new MessagingManager();
	private List<MessagingRegistration> messagingRegistrations = new ArrayList<MessagingRegistration>();

	private class MessagingRegistration {
		public MessagingRegistration(MessageReceiver messageReceiver, BroadcastReceiver broadcastReceiver) {
			this.messageReceiver = messageReceiver;
			this.broadcastReceiver = broadcastReceiver;
		}
		public MessageReceiver messageReceiver;
		public BroadcastReceiver broadcastReceiver;
	}

	protected MessagingManager() {
		// Exists only to defeat instantiation.
	}

	public static MessagingManager getInstance() {
		return messagingManager;
	}

	public void registerMessageReceiver(Context context, final MessageReceiver messageReceiver, String[] actions) {
		// A null context, receiver or action array is ignored without any registration.
		if (context == null) {
			return;
		}
		if (messageReceiver == null) {
			return;
		}
		if (actions == null) {
			return;
		}

		synchronized (messagingRegistrations) {
			for (final String action : actions) {
				// One receiver per action; registering the same MessageReceiver twice for an
				// action delivers each broadcast to it twice.
				BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						AppUtils.logI("Got broadcast!");
						// Deliveries are handled one at a time under the manager's lock.
						synchronized (MessagingManager.this) {
							messageReceiver.onMessageReceived(intent, action);
						}
					}
				};
				IntentFilter broadcastFilter = new IntentFilter(action);
				context.registerReceiver(broadcastReceiver, broadcastFilter);
				
				MessagingRegistration messagingRegistration = new MessagingRegistration( messageReceiver, broadcastReceiver);
				messagingRegistrations.add(messagingRegistration);
			}
		}
	}

	/**
	 * Use the context that registered the receivers, since the platform rejects unregistering a
	 * receiver that was not registered with it.
	 */
	public void unregisterMessageReceiver(Context context, MessageReceiver messageReceiver) {
		if (context == null) {
			return;
		}
		if (messageReceiver == null) {
			return;
		}

		synchronized (messagingRegistrations) {
			List<MessagingRegistration> stuffToDelete = new ArrayList<MessagingRegistration>();

			for (MessagingRegistration messagingRegistration: messagingRegistrations) {
				if (messageReceiver.equals(messagingRegistration.messageReceiver)) {
					context.unregisterReceiver(messagingRegistration.broadcastReceiver);
					// Matches are collected and removed after the loop, because removing inside
					// the for-each would break the iteration.
					stuffToDelete.add(messagingRegistration);
				}
			}

			messagingRegistrations.removeAll(stuffToDelete);
		}
	}

	/**
	 * Returns an indeterminate, cancelable dialog, with "Please wait..." when no message is given;
	 * the caller must show it.
	 */
	public static ProgressDialog getIndeterminateProgressDialog(Context context, String busyDialogMessage) {
		ProgressDialog busyDialog = new ProgressDialog(context);
		if (busyDialogMessage != null) {
			busyDialog.setMessage(busyDialogMessage);
		}
		else {
			busyDialog.setMessage("Please wait...");
		}
		
		busyDialog.setIndeterminate(true);
		busyDialog.setCancelable(true);
		return busyDialog;
	}
	
  public void startLongRunningProcess(LongRunningActivityProcess longRunning) {
  
  }
}
