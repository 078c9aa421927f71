// Stand-in for Firebase Messaging's delivery service (com.google.firebase.messaging.FirebaseMessagingService),
// which is not served with the members the app overrides (`onMessageReceived(RemoteMessage)`, `onNewToken()`). It is started with an intent:
// - action com.google.firebase.MESSAGING_EVENT, extras = the message bundle -> onMessageReceived(new RemoteMessage(extras));
// - action com.google.firebase.messaging.NEW_TOKEN, extra "token" -> onNewToken().
// Each intent is handled on the service's own worker thread, one at a time, then the start is stopped.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.RemoteMessage;

public abstract class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /** A message was delivered. */
  public void onMessageReceived(RemoteMessage message) {
  }

  /** The token changed. */
  public void onNewToken() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    worker.execute(() -> {
      try {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_MESSAGING_EVENT.equals(action)) {
          Bundle extras = intent.getExtras();
          onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
          onNewToken();
        }
      } finally {
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }
}
