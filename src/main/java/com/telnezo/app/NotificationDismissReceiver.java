/*
 * Handles the broadcast sent when a posted notification is swiped away. It lowers the badge count
 * for that notification's tag, unless the intent carries a push epoch that no longer matches the
 * current one.
 */
package com.telnezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PushRegistrationUtil;

public final class NotificationDismissReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String epoch = intent.getStringExtra("push_epoch");
    if (epoch != null && !epoch.equals(PushRegistrationUtil.getEpoch(context))) return;
    TelnezoMessagingService.dismissBadge(context, intent.getStringExtra("notification_tag"));
  }
}
