// Stand-in for Firebase Messaging's token registry (com.google.firebase.messaging.FirebaseMessaging),
// which is not served with the members the code calls (`initExecutor`, `metadata.isInstallationIdEnabled()`,
// `prepareDelete()`, `deleteToken()`). The token is made here once, at random, and kept in the app's private
// storage until it is deleted; a newly made token is announced to the app's messaging service like a real
// token refresh.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.AppInstance;
import unnamed.PendingResult;
import unnamed.TaskSource;

public class FirebaseMessaging {
  private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "Firebase-Messaging-Init");
    thread.setDaemon(true);
    return thread;
  });
  private static FirebaseMessaging instance;
  private final AppInstance app;
  /** Runs the token work, one job at a time. */
  public final Executor initExecutor = WORKER;
  public final Metadata metadata;

  private FirebaseMessaging(AppInstance app) {
    this.app = app;
    metadata = new Metadata(app.context);
  }

  public static synchronized FirebaseMessaging getInstance(AppInstance app) {
    if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
    return instance;
  }

  private SharedPreferences store() {
    return app.context.getSharedPreferences("com.google.firebase.messaging.token", Context.MODE_PRIVATE);
  }

  /** Nothing to prepare before a delete here. */
  public void prepareDelete() {
  }

  /** Deletes the token; the next fetch makes a new one. */
  public PendingResult deleteToken() {
    TaskSource source = new TaskSource();
    initExecutor.execute(() -> {
      store().edit().remove("token").commit();
      source.setResult(null);
    });
    return source.task;
  }

  /** Returns the stored token, making and storing one when there is none. */
  public synchronized String blockingGetToken() {
    String token = store().getString("token", null);
    if (token != null) return token;
    byte[] random = new byte[96];
    new SecureRandom().nextBytes(random);
    token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    if (!store().edit().putString("token", token).commit()) throw new IllegalStateException("Token could not be stored");
    // The app's messaging service is the one that takes MESSAGING_EVENT; it hears of the new token.
    Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.context.getPackageName());
    ResolveInfo service = app.context.getPackageManager().resolveService(intent, 0);
    if (service != null) {
      try {
        app.context.startService(intent.setAction(FirebaseMessagingService.ACTION_NEW_TOKEN)
          .setClassName(service.serviceInfo.packageName, service.serviceInfo.name).putExtra("token", token));
      } catch (RuntimeException ignored) {
        // A background app may not start services; the token is still stored.
      }
    }
    return token;
  }

  /** The app's messaging settings from its manifest meta-data. */
  public static final class Metadata {
    private final Context context;

    Metadata(Context context) {
      this.context = context;
    }

    /** Whether installation-id registration replaces tokens (firebase_messaging_installation_id_enabled; off by default). */
    public boolean isInstallationIdEnabled() {
      try {
        Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        return meta != null && meta.getBoolean("firebase_messaging_installation_id_enabled", false);
      } catch (PackageManager.NameNotFoundException error) {
        return false;
      }
    }
  }
}
