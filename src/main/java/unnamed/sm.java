package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

/** A notification builder: the fields are set directly, `a()` builds. */
public final class sm {
  private final Context context;
  private final String channelId;
  private Bitmap largeIcon;
  private um style;
  /** Template: icon, when, flags, defaults, deleteIntent. */
  public final Notification w = new Notification();
  public CharSequence e;
  public CharSequence f;
  public PendingIntent g;
  public int i;
  public int j;
  public String n;
  public int p;
  public int q;
  public RemoteViews r;
  public RemoteViews s;
  public RemoteViews t;

  public sm(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
    w.when = System.currentTimeMillis();
  }

  /** Keeps texts to 5120 characters. */
  public static CharSequence b(CharSequence text) {
    return text != null && text.length() > 5_120 ? text.subSequence(0, 5_120) : text;
  }

  /** Sets or clears a Notification flag. */
  public void c(int flag, boolean on) {
    w.flags = on ? w.flags | flag : w.flags & ~flag;
  }

  public void d(Bitmap icon) {
    largeIcon = icon;
  }

  public void e(um style) {
    this.style = style;
  }

  public Notification a() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    builder.setWhen(w.when).setSmallIcon(w.icon).setContentTitle(e).setContentText(f).setContentIntent(g)
      .setDeleteIntent(w.deleteIntent).setLargeIcon(largeIcon).setNumber(i).setPriority(j).setCategory(n).setColor(p)
      .setVisibility(q).setCustomContentView(r).setCustomBigContentView(s).setCustomHeadsUpContentView(t).setDefaults(w.defaults);
    if (style != null) builder.setStyle(style.a());
    Notification notification = builder.build();
    notification.flags |= w.flags;
    return notification;
  }
}
