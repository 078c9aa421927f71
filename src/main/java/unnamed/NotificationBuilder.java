/*
 * Gathers notification settings in public fields and a template Notification, and build() copies
 * them onto a platform Notification.Builder. On Android O and later that builder is made with the
 * channel id. The template supplies when, icon, deleteIntent and defaults, and its flags, changed
 * through setFlag, are merged in after building. The constructor stamps when with the current
 * time, so it records creation, not build time, unless it is overwritten. Each build() makes a new
 * Notification from the current fields.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

/** A notification builder: the fields are set directly, `build()` builds. */
public final class NotificationBuilder {
  private final Context context;
  private final String channelId;
  private Bitmap largeIcon;
  private DecoratedCustomViewStyle style;
  /** Template: icon, when, flags, defaults, deleteIntent. */
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public PendingIntent contentIntent;
  public int number;
  public int priority;
  public String category;
  public int color;
  public int visibility;
  public RemoteViews contentView;
  public RemoteViews bigContentView;
  public RemoteViews headsUpContentView;

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
    notification.when = System.currentTimeMillis();
  }

  /** Keeps texts to 5120 characters. */
  public static CharSequence limitCharSequenceLength(CharSequence text) {
    // Example: a 6000-character text returns its first 5120 characters as a subSequence, while
    // null or a text of 5120 or fewer comes back unchanged.
    return text != null && text.length() > 5_120 ? text.subSequence(0, 5_120) : text;
  }

  /** Sets or clears a Notification flag. */
  public void setFlag(int flag, boolean on) {
    // Example: flags 0x2 with flag 0x8 turned on becomes 0xA, and turning it off again masks 0x8
    // out, back to 0x2.
    notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
  }

  public void setLargeIcon(Bitmap icon) {
    largeIcon = icon;
  }

  public void setStyle(DecoratedCustomViewStyle style) {
    this.style = style;
  }

  public Notification build() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    builder.setWhen(notification.when).setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
      .setDeleteIntent(notification.deleteIntent).setLargeIcon(largeIcon).setNumber(number).setPriority(priority).setCategory(category).setColor(color)
      .setVisibility(visibility).setCustomContentView(contentView).setCustomBigContentView(bigContentView).setCustomHeadsUpContentView(headsUpContentView).setDefaults(notification.defaults);
    if (style != null) builder.setStyle(style.platformStyle());
    Notification built = builder.build();
    // This is ORed rather than assigned, so flags the platform builder set itself are kept
    // alongside the template's.
    built.flags |= notification.flags;
    return built;
  }
}
