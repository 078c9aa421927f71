/*
 * Receives push messages, turns their data into a custom notification with an optional book cover,
 * and keeps a launcher badge count in shared preferences. onMessageReceived first handles clear
 * and dismiss actions. It then checks the push epoch, dedupes events by a SHA-256 tag, loads or
 * downloads a cover cached on disk, and posts the notification. The epoch read at the start is
 * compared again at several points, under PushRegistrationUtil.lock where state changes, and any
 * mismatch drops the message. Badge state is shared: incrementBadgeCount marks a tag active, while
 * dismissBadge, dismissNotification, clearAllNotifications and setBadgeCount lower or reset the
 * count.
 */
package com.telnezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unnamed.AppUtils;
import unnamed.CallbackExecutors;
import unnamed.CompactMap;
import unnamed.EpochCallback;
import unnamed.LauncherBadge;
import unnamed.PendingResult;
import unnamed.DecoratedCustomViewStyle;
import unnamed.NotificationBuilder;
import unnamed.NotificationPoster;
import unnamed.PushRegistrationUtil;
import unnamed.RemoteMessage;

public final class TelnezoMessagingService extends FirebaseMessagingService {
  /**
   * Serializes reads and writes of the on-disk cover cache across threads handling messages.
   */
  public static final Object coverLock = new Object();

  @Override
  public final void onMessageReceived(RemoteMessage message) {
    // When the data map was not parsed yet, it is rebuilt from the raw bundle. Only string values
    // are kept, and keys prefixed google. or gcm. are dropped, as are the from, message_type and
    // collapse_key entries.
    if (message.data == null) {
      BaseBundle bundle = message.bundle;
      CompactMap data = new CompactMap(0);
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        if (!(value instanceof String)) continue;
        String stringValue = (String) value;
        if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) data.put(key, stringValue);
      }
      message.data = data;
    }
    Map<String, String> data = new HashMap<>(message.data);
    // Nothing is done for an empty payload or when no messaging instance is available.
    if (data.isEmpty() || PushRegistrationUtil.getMessagingOrNull() == null) return;
    // The action is trimmed and cut to 80 characters; an absent action becomes empty and falls
    // through to normal posting.
    String lifecycleAction = chooseTrimmedText(data.get("action"), "", 80);
    if ("notification_clear".equals(lifecycleAction)) {
      clearAllNotifications(this);
      return;
    }
    if ("notification_dismiss".equals(lifecycleAction)) {
      dismissNotification(this, data.get("notification_id"), data.get("notification_kind"));
      return;
    }
    // This epoch is compared again after URL resolution, under the lock before dedupe, and under
    // the lock before notify; any mismatch ends processing.
    String epoch = PushRegistrationUtil.getEpoch(this);
    String bookId = data.get("book_id");
    // A missing url defaults to the site root; a null result from resolveBookUrl stops processing.
    String url = AppUtils.resolveBookUrl(data.getOrDefault("url", "https://books.example/"), bookId);
    if (url == null || !epoch.equals(PushRegistrationUtil.getEpoch(this))) return;
    createChannel(this);
    NotificationPoster manager = new NotificationPoster(this);
    // Stops when notifications are turned off for the app, before any dedupe or badge state is
    // changed.
    if (!manager.notificationManager.areNotificationsEnabled()) return;

    String rawEvent = data.get("event_id");
    String messageId = message.bundle.getString("google.message_id");
    if (messageId == null) messageId = message.bundle.getString("message_id");
    // Event identity falls back from event_id to the bundle's message id to a random UUID, each
    // trimmed and cut to 256 characters. The same event id always yields the same tag, while
    // messages with no id at all are never deduped.
    rawEvent = chooseTrimmedText(rawEvent, chooseTrimmedText(messageId, UUID.randomUUID().toString(), 256), 256);
    // The tag is the prefix plus 64 hex characters. It serves as the notification tag, the badge
    // key and the dedupe key.
    String notificationTag = "telnezo:" + sha256Hex(rawEvent);
    synchronized (PushRegistrationUtil.lock) {
      // markEventSeen returns false for a tag already stored, so a redelivered event posts
      // nothing.
      if (!epoch.equals(PushRegistrationUtil.getEpoch(this)) || !markEventSeen(notificationTag)) return;
    }

    String title = chooseTrimmedText(data.get("title"), getString(R.string.app_name), 512);
    String body = chooseTrimmedText(data.get("body"), getString(R.string.notification_open), 1800);
    String notificationId = chooseTrimmedText(data.get("notification_id"), "", 80);
    String notificationKind = chooseTrimmedText(data.get("notification_kind"), "", 20);
    String[] imageKeys = {"image", "cover", "cover_url", "image_url", "thumbnail", "book_cover"};
    String cacheKey = chooseTrimmedText(data.get("cover_cache_key"), "", 180);
    // A cache key made of 24 hex digits, a colon, then a positive number of up to 10 digits is
    // hashed as the cover fingerprint. Otherwise cacheKey is reassigned to book_id and hashed if
    // valid. Failing both, the fingerprint is empty and the disk cache is skipped.
    String coverFingerprint = cacheKey.matches("[a-fA-F0-9]{24}:[1-9][0-9]{0,9}")
      ? sha256Hex(cacheKey)
      : AppUtils.isValidBookId(cacheKey = chooseTrimmedText(data.get("book_id"), "", 128)) ? sha256Hex(cacheKey) : "";
    Bitmap cover = null;
    if (!coverFingerprint.isEmpty()) synchronized (coverLock) {
      File cached = getCoverFile(coverFingerprint, false);
      // A zero-length file is ignored. A file that fails to decode is deleted so a later message
      // downloads again. A hit refreshes the modified time that the eviction below sorts by.
      if (cached != null && cached.isFile() && cached.length() >= 1L) {
        cover = BitmapFactory.decodeFile(cached.getAbsolutePath());
        if (cover != null) cached.setLastModified(System.currentTimeMillis());
        else cached.delete();
      }
    }
    if (cover == null) {
      // Tracks resolved URLs so several keys carrying the same address cause only one download.
      Set<String> attemptedUrls = new HashSet<>();
      for (String key : imageKeys) {
        String raw = data.get(key);
        String coverUrl = null;
        // Values are resolved against the site root, so relative paths also work. Results are
        // skipped if they exceed 2048 characters, carry a fragment, fail the app's HTTPS URL
        // check, or throw during URI parsing.
        if (raw != null && !raw.trim().isEmpty() && raw.length() <= 2_048) {
          try {
            coverUrl = URI.create("https://books.example/").resolve(raw.trim()).toString();
            if (coverUrl.length() > 2_048 || !AppUtils.isTelnezoHttpsUrl(coverUrl) || URI.create(coverUrl).getRawFragment() != null) coverUrl = null;
          } catch (RuntimeException ignored) {
            coverUrl = null;
          }
        }
        if (coverUrl == null || !attemptedUrls.add(coverUrl)) continue;
        cover = downloadBitmap(3_200, coverUrl, 5_000);
        // Only the notification-book-cover endpoint gets one retry, after a short pause and with
        // slightly shorter timeouts.
        if (cover == null && coverUrl.contains("/notification-book-cover")) {
          SystemClock.sleep(180L);
          cover = downloadBitmap(3_000, coverUrl, 4_500);
        }
        if (cover == null) continue;
        int width = cover.getWidth(); int height = cover.getHeight();
        // Centre-crops to a 2:3 portrait ratio. Example: 400x400 has ratio 1 > 0.667, so the width
        // becomes round(400*2/3)=267, starting at x=(400-267)/2=66. A 200x600 image has ratio
        // 0.333, so the height becomes 300, starting at y=150.
        if (width >= 1 && height >= 1) {
          float targetRatio = 2f / 3f;
          float ratio = (float) width / (float) height;
          if (ratio > targetRatio) {
            int wide = Math.max(1, Math.round((float) height * targetRatio));
            cover = Bitmap.createBitmap(cover, Math.max(0, (width - wide) / 2), 0, wide, height);
          } else if (ratio < targetRatio) {
            int tall = Math.max(1, Math.round((float) width / targetRatio));
            cover = Bitmap.createBitmap(cover, 0, Math.max(0, (height - tall) / 2), width, tall);
          }
        }
        if (!coverFingerprint.isEmpty() && cover != null) synchronized (coverLock) {
          File cached = getCoverFile(coverFingerprint, true);
          if (cached != null) {
            // The JPEG is written at quality 88 to a .tmp sibling, synced, then renamed over the
            // target, so a reader holding coverLock never decodes a half-written cover. Any failed
            // step deletes the temp file.
            File temp = new File(cached.getParentFile(), cached.getName() + ".tmp");
            boolean written = false;
            try (FileOutputStream output = new FileOutputStream(temp, false)) {
              written = cover.compress(Bitmap.CompressFormat.JPEG, 88, output);
              output.flush(); output.getFD().sync();
            } catch (Exception ignored) {}
            if (!written) temp.delete();
            else if (cached.exists() && !cached.delete()) temp.delete();
            else if (!temp.renameTo(cached)) temp.delete();
            else {
              cached.setLastModified(System.currentTimeMillis());
              // Only .jpg files are listed, so a leftover .tmp file does not count toward the
              // limit of 64.
              File[] cachedFiles = cached.getParentFile().listFiles((directory, name) -> name.endsWith(".jpg"));
              if (cachedFiles != null && cachedFiles.length > 64) {
                // newest first, so only the oldest covers beyond the first 64 are removed
                Arrays.sort(cachedFiles, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
                for (int index = 64; index < cachedFiles.length; index++) cachedFiles[index].delete();
              }
            }
          }
        }
        // The first URL that yields a bitmap ends the loop, whether or not caching succeeded.
        break;
      }
    }
    // A cover gets the brand mark drawn in its corner for the large icon; with no cover, the
    // builder falls back to the plain placeholder below.
    Bitmap largeIcon = cover == null ? null : badgeBitmap(cover);

    // A tag already marked active returns the current count without adding one.
    int badgeCount = incrementBadgeCount(this, notificationTag);
    // Only a 24-hex id of kind book or private is recorded. It maps the lowercased id to this tag
    // so dismissNotification can later find and cancel the notification.
    if (notificationId.matches("[a-fA-F0-9]{24}") && ("book".equals(notificationKind) || "private".equals(notificationKind)))
      getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE).edit().putString("notification:" + notificationKind + ":" + notificationId.toLowerCase(Locale.ROOT), notificationTag).apply();
    // The data URI embeds the tag, so each tag gets its own PendingIntent even if request codes
    // from hashCode collide. The extras hand the URL, event, epoch and tag to the activity.
    Intent openIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setData(Uri.parse("telnezo://notification/" + Uri.encode(notificationTag))).putExtra("url", url).putExtra("event_id", rawEvent).putExtra("push_epoch", epoch).putExtra("notification_tag", notificationTag);
    if (AppUtils.isValidBookId(bookId)) openIntent.putExtra("book_id", bookId);
    if (!notificationId.isEmpty()) openIntent.putExtra("notification_id", notificationId);
    if (!notificationKind.isEmpty()) openIntent.putExtra("notification_kind", notificationKind);
    PendingIntent pending = PendingIntent.getActivity(this, notificationTag.hashCode(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Swiping the notification away fires NotificationDismissReceiver with the same tag and epoch,
    // which lowers the badge.
    Intent dismissedIntent = new Intent(this, NotificationDismissReceiver.class).setData(Uri.parse("telnezo://notification-dismiss/" + Uri.encode(notificationTag))).putExtra("notification_tag", notificationTag).putExtra("push_epoch", epoch);
    PendingIntent dismiss = PendingIntent.getBroadcast(this, notificationTag.hashCode(), dismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Uses the high-importance channel set up by createChannel; the same data fills separate
    // custom layouts for the collapsed, expanded and heads-up views.
    NotificationBuilder builder = new NotificationBuilder(this, "telnezo_notifications_v2");
    builder.notification.icon = R.mipmap.ic_launcher_monochrome;
    builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
    builder.contentText = NotificationBuilder.limitCharSequenceLength(body);
    builder.color = getColor(R.color.telnezo_green);
    builder.priority = Notification.PRIORITY_HIGH;
    builder.category = Notification.CATEGORY_SOCIAL;
    builder.visibility = Notification.VISIBILITY_PRIVATE;
    builder.setFlag(Notification.FLAG_AUTO_CANCEL, true); builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    builder.contentIntent = pending;
    builder.notification.deleteIntent = dismiss;
    builder.setLargeIcon(largeIcon == null ? createPlaceholderBitmap() : largeIcon);
    builder.number = badgeCount;
    builder.setStyle(new DecoratedCustomViewStyle());
    builder.contentView = buildRemoteViews(R.layout.notification_telnezo, title, body, cover);
    builder.bigContentView = buildRemoteViews(R.layout.notification_telnezo_expanded, title, body, cover);
    builder.headsUpContentView = buildRemoteViews(R.layout.notification_telnezo_heads_up, title, body, cover);
    // Before Android O there are no channels, so sound and vibration are requested on each
    // notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    synchronized (PushRegistrationUtil.lock) {
      // Final epoch check under the lock: if registration changed since the start, the badge
      // increment is undone instead of posting.
      if (!epoch.equals(PushRegistrationUtil.getEpoch(this))) { dismissBadge(this, notificationTag); return; }
      try {
        // A SecurityException while posting also rolls the badge increment back.
        manager.notify(notificationTag, builder.build());
        if (badgeCount > 0) LauncherBadge.setCount(this, badgeCount); else LauncherBadge.setCount(this, 0);
      } catch (SecurityException ignored) {
        dismissBadge(this, notificationTag);
      }
    }
  }

  @Override
  public final void onNewToken() {
    // Runs only when push is enabled in preferences and messaging is available. It requests the
    // token and hands the result, together with the epoch read now, to an EpochCallback on the
    // default executor.
    synchronized (PushRegistrationUtil.lock) {
      if (!getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).getBoolean("enabled", false) || PushRegistrationUtil.getMessagingOrNull() == null) return;
      String epoch = PushRegistrationUtil.getEpoch(this);
      PendingResult task = PushRegistrationUtil.getTokenTask();
      task.addListenerOn(CallbackExecutors.DEFAULT, new EpochCallback(3, epoch, this));
    }
  }

  /**
   * Returns false if the tag is already recorded, else stores it with the current time and returns
   * the commit result. Before adding, entries are sorted by stored time and the oldest removed, so
   * at most 255 remain and 256 after the put. Example: with 300 stored, i runs 0..44, removing 45.
   */
  public final boolean markEventSeen(String notificationTag) {
    SharedPreferences seen = getSharedPreferences("telnezo_push_events", Context.MODE_PRIVATE);
    if (seen.contains(notificationTag)) return false;
    List<Map.Entry<String, ?>> entries = new ArrayList<>(seen.getAll().entrySet());
    entries.sort(Comparator.comparingLong(entry -> ((Number) entry.getValue()).longValue()));
    SharedPreferences.Editor editor = seen.edit();
    for (int i = 0; i <= entries.size() - 256; i++) editor.remove(entries.get(i).getKey());
    return editor.putLong(notificationTag, System.currentTimeMillis()).commit();
  }

  /**
   * Returns the cover file for a fingerprint in the notification-covers folder under app files,
   * creating the folder only when asked. Returns null when the folder is missing or cannot be
   * made; the file itself may not exist yet.
   */
  public final File getCoverFile(String fingerprint, boolean create) {
    File directory = new File(getFilesDir(), "notification-covers");
    // The second isDirectory check accepts a folder created by another thread after this mkdirs
    // failed.
    if (create && !directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return null;
    return directory.isDirectory() ? new File(directory, fingerprint + ".jpg") : null;
  }

  /**
   * Fetches an image without following redirects and returns it downsampled, or null on any
   * failure. Non-200 responses and non-image content types are rejected, as are bodies over 3 MiB
   * by declared length or by bytes read. Images above 24 million pixels and transfers past an
   * overall deadline also return null.
   */
  public static Bitmap downloadBitmap(int connectMs, String url, int readMs) {
    if (url.length() > 2_048 || !AppUtils.isTelnezoHttpsUrl(url) || URI.create(url).getRawFragment() != null) return null;
    HttpURLConnection connection = null;
    try {
      // Example: connect 3200 and read 5000 give a deadline 8700 ms after start, so a slow trickle
      // that never trips the read timeout still ends.
      long deadlineMs = SystemClock.elapsedRealtime() + connectMs + readMs + 500L;
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(connectMs); connection.setReadTimeout(readMs);
      connection.setInstanceFollowRedirects(false); connection.setUseCaches(true);
      connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp");
      connection.setRequestProperty("Cache-Control", "max-age=604800");
      connection.setRequestProperty("User-Agent", "Reader-Android/1.0.10");
      if (connection.getResponseCode() != 200) return null;
      // A length of -1 means unknown and passes here; the read loop still caps the actual bytes.
      long expectedLength = connection.getContentLengthLong();
      if (expectedLength > 3_145_728L) return null;
      String contentType = connection.getContentType();
      if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) return null;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8_192]; int read;
        while ((read = input.read(buffer)) != -1) {
          if (SystemClock.elapsedRealtime() > deadlineMs || output.size() + read > 3_145_728) return null;
          output.write(buffer, 0, read);
        }
      }
      if (SystemClock.elapsedRealtime() > deadlineMs) return null;
      byte[] encoded = output.toByteArray();
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // This first pass reads only the dimensions, so oversized images are rejected before any
      // pixels are allocated.
      BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 24_000_000L) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2;
      return BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Creates the high-importance channel once on Android O and later, with vibration, badges and
   * the default notification sound. An existing channel with this id is left as it is.
   */
  public static void createChannel(ContextWrapper context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel("telnezo_notifications_v2") != null) return;
    NotificationChannel channel = new NotificationChannel("telnezo_notifications_v2", context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.notification_channel_description));
    channel.enableVibration(true);
    channel.setShowBadge(true);
    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    manager.createNotificationChannel(channel);
  }

  /**
   * The first time a tag is seen, it is marked active and the stored count rises by one. A
   * negative stored value is treated as 0 and the result is capped at 999. commit writes
   * synchronously before the count is returned.
   */
  public static int incrementBadgeCount(TelnezoMessagingService service, String notificationTag) {
    synchronized (PushRegistrationUtil.lock) {
      SharedPreferences badges = service.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE);
      String activeKey = "active:" + notificationTag;
      if (badges.getBoolean(activeKey, false)) return badges.getInt("count", 0);
      int count = Math.min(999, Math.max(0, badges.getInt("count", 0)) + 1);
      badges.edit().putBoolean(activeKey, true).putInt("count", count).commit();
      return count;
    }
  }

  /**
   * Lowers the count by one, never below 0, and only for a tag still marked active, so repeated
   * dismisses of one tag have no further effect. It also removes any notification: lookup entries
   * pointing at the tag and updates the launcher badge.
   */
  public static void dismissBadge(Context context, String notificationTag) {
    if (notificationTag == null || notificationTag.isEmpty()) return;
    synchronized (PushRegistrationUtil.lock) {
      SharedPreferences badges = context.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE);
      String activeKey = "active:" + notificationTag;
      if (!badges.getBoolean(activeKey, false)) return;
      int count = Math.max(0, badges.getInt("count", 0) - 1);
      SharedPreferences.Editor editor = badges.edit().remove(activeKey).putInt("count", count);
      // getAll reflects the stored state before this editor is applied.
      for (Map.Entry<String, ?> entry : badges.getAll().entrySet())
        if (entry.getKey().startsWith("notification:") && notificationTag.equals(entry.getValue())) editor.remove(entry.getKey());
      editor.apply();
      if (count > 0) LauncherBadge.setCount(context, count); else LauncherBadge.setCount(context, 0);
    }
  }

  /**
   * Cancels a notification named by a server id and kind through the lookup written in
   * onMessageReceived. Ids must be 24 hex characters and kinds book or private to match those
   * keys; unknown ids do nothing.
   */
  public static void dismissNotification(Context context, String notificationId, String notificationKind) {
    if (notificationId == null || !notificationId.matches("[a-fA-F0-9]{24}")
      || (!"book".equals(notificationKind) && !"private".equals(notificationKind))) return;
    SharedPreferences badges = context.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE);
    String lookupKey = "notification:" + notificationKind + ":" + notificationId.toLowerCase(Locale.ROOT);
    String notificationTag = badges.getString(lookupKey, "");
    if (notificationTag == null || notificationTag.isEmpty()) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(notificationTag, 0);
    dismissBadge(context, notificationTag);
    // dismissBadge clears lookups for the tag only when it was still active, so the key is removed
    // here in every case.
    badges.edit().remove(lookupKey).apply();
  }

  /**
   * Cancels every notification and wipes both the dedupe store and the badge state, so events seen
   * before can be posted again.
   */
  public static void clearAllNotifications(ContextWrapper context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancelAll();
    context.getSharedPreferences("telnezo_push_events", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE).edit().clear().apply();
    LauncherBadge.setCount(context, 0);
  }

  /**
   * Negative counts become 0. Zero cancels all notifications and clears all badge state, including
   * active tags. A positive count only overwrites the stored count and leaves active markers in
   * place; the launcher badge follows either way.
   */
  public static void setBadgeCount(Context context, int count) {
    int normalized = Math.max(0, count);
    synchronized (PushRegistrationUtil.lock) {
      SharedPreferences badges = context.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE);
      if (normalized == 0) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
        badges.edit().clear().apply();
      } else {
        badges.edit().putInt("count", normalized).apply();
      }
      if (normalized > 0) LauncherBadge.setCount(context, normalized);
      else LauncherBadge.setCount(context, 0);
    }
  }


  /**
   * Copies the cover and draws the round placeholder in its lower-right corner, sized to 30% of
   * the shorter side (at least 26) and inset by 6% of that (at least 2). Example: a 200x300 cover
   * gives a 60 px badge with a 3.6 px inset, spanning x 136.4 to 196.4.
   */
  private Bitmap badgeBitmap(Bitmap source) {
    int width = Math.max(1, source.getWidth());
    int height = Math.max(1, source.getHeight());
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(source, 0, 0, coverPaint);
    Bitmap brand = createPlaceholderBitmap();
    float badge = Math.max(26f, Math.min(width, height) * 0.30f);
    float inset = Math.max(2f, badge * 0.06f);
    RectF target = new RectF(width - badge - inset, height - badge - inset, width - inset, height - inset);
    canvas.drawBitmap(brand, null, target, coverPaint);
    return output;
  }

  /**
   * Draws a 96 px white circle with the symbol drawable scaled to fit a centred 70 px square; if
   * the drawable cannot be decoded, only the circle remains.
   */
  public final Bitmap createPlaceholderBitmap() {
    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.telnezo_symbol);
    int size = 96;
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setColor(0xffffffff);
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    if (logo != null) {
      float logoSize = 70f; float scale = Math.min(logoSize / logo.getWidth(), logoSize / logo.getHeight());
      float width = logo.getWidth() * scale, height = logo.getHeight() * scale;
      canvas.drawBitmap(logo, null, new RectF((size - width) / 2f, (size - height) / 2f, (size + width) / 2f, (size + height) / 2f), paint);
    }
    return bitmap;
  }

  /**
   * Without a cover, the placeholder fills the cover slot and the separate brand icon is hidden.
   */
  public final RemoteViews buildRemoteViews(int layout, String title, String body, Bitmap cover) {
    RemoteViews views = new RemoteViews(getPackageName(), layout);
    views.setTextViewText(R.id.notification_title, title); views.setTextViewText(R.id.notification_body, body);
    views.setImageViewBitmap(R.id.notification_cover, cover == null ? createPlaceholderBitmap() : cover);
    views.setImageViewResource(R.id.notification_brand, R.drawable.telnezo_symbol);
    views.setViewVisibility(R.id.notification_brand, cover == null ? View.GONE : View.VISIBLE);
    return views;
  }

  /**
   * Returns the trimmed value, or the fallback when the value is null or blank, cut to at most
   * maximum characters. The fallback is cut but not trimmed. Example: "  abc  " with maximum 2
   * gives "ab".
   */
  public static String chooseTrimmedText(String value, String fallback, int maximum) {
    String text = value == null || value.trim().isEmpty() ? fallback : value.trim();
    return text.length() <= maximum ? text : text.substring(0, maximum);
  }
  /**
   * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64 characters.
   * Every Java platform must support SHA-256, so the catch is not expected to run.
   */
  public static String sha256Hex(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return builder.toString();
    } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }
}
