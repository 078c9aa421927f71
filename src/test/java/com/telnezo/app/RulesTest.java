package com.telnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppUtils;
import unnamed.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static final String SITE = "https://books.example/";

  private static MainActivity activity() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static TelnezoMessagingService service() {
    return Robolectric.buildService(TelnezoMessagingService.class).create().get();
  }

  @Test
  public void siteUrlsAndBookIds() {
    assertTrue(AppUtils.isTelnezoHttpsUrl("HTTPS://Books.Example:443/x?y=1"));
    for (String url : new String[] {null, "http://books.example/", "https://books.example.evil/", "https://evil.example/books.example",
      "https://u:p@books.example/", "https://books.example:8443/", "https://books.example/a b"})
      assertFalse(url, AppUtils.isTelnezoHttpsUrl(url));
    String id = "Ab_9-".repeat(25) + "xyz";
    assertTrue(AppUtils.isValidBookId(id));
    for (String bad : new String[] {null, "", id + "z", "b/1", "b 1"}) assertFalse(bad, AppUtils.isValidBookId(bad));

    String longest = SITE + "?q=" + "x".repeat(2048 - SITE.length() - 3);
    assertEquals(SITE + "?book=b1", AppUtils.resolveBookUrl("https://evil.example/", "b1"));
    assertEquals(longest, AppUtils.resolveBookUrl(longest, "b/1"));
    assertNull(AppUtils.resolveBookUrl(longest + "x", null));
    assertNull(AppUtils.resolveBookUrl("https://evil.example/", null));

    for (String path : new String[] {"library_export_file?id=1", "library_export_file.php", "shop_admin_book_export", "shop_admin_book_export.php"})
      assertTrue(path, AppUtils.isLibraryExportUrl(SITE + path));
    for (String path : new String[] {"reader?book=1", "reader.php", "offline-reader.html"}) assertTrue(path, AppUtils.isReaderUrl(SITE + path));
    for (String url : new String[] {SITE + "library_export_file/", SITE + "library_export_files", "https://evil.example/library_export_file"})
      assertFalse(url, AppUtils.isLibraryExportUrl(url));
    for (String url : new String[] {SITE + "reader/", SITE + "readers", "http://books.example/reader"}) assertFalse(url, AppUtils.isReaderUrl(url));
  }

  private static String save(MainActivity activity, String name, String format) {
    activity.startDownload(SITE + "library_export_file", name, format);
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    return pick.getStringExtra(Intent.EXTRA_TITLE) + " " + pick.getType();
  }

  @Test
  public void exportNamesAreSanitised() {
    MainActivity activity = activity();
    assertEquals("a b c d e f g h i j k.pdf application/pdf", save(activity, "a\u0007b/c\\d:e*f?g\"h<i>j|k", "pdf"));
    assertEquals("x".repeat(149) + ".pdf application/pdf", save(activity, " " + "x".repeat(149) + " " + "y".repeat(10), "doc"));
    assertEquals("Lumora Book.epub application/epub+zip", save(activity, null, "EPUB"));
    assertEquals("Book.EPUB application/epub+zip", save(activity, "Book.EPUB", "epub"));
    activity.startDownload(SITE + "book/1", "Book", "pdf");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void copiesStopAtTheLimitOrWhenTheSessionChanges() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MainActivity.copyWithinLimit(new ByteArrayInputStream(new byte[100_000]), out, 100_000);
    assertEquals(100_000, out.size());
    out.reset();
    assertThrows(IOException.class, () -> MainActivity.copyWithinLimit(new ByteArrayInputStream(new byte[131_072]), out, 100_000));
    assertEquals(98_304, out.size());

    MainActivity activity = activity();
    SharedPreferences push = activity.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE);
    for (int change : new int[] {2, 3}) {
      out.reset();
      String epoch = push.getString("epoch", "initial");
      InputStream chunks = new InputStream() {
        int calls;
        @Override public int read() { return -1; }
        @Override public int read(byte[] buffer, int offset, int length) {
          if (++calls == change) push.edit().putString("epoch", "after-" + change).commit();
          return calls < 3 ? length : -1;
        }
      };
      assertThrows(SecurityException.class, () -> activity.copyForSession(new BufferedInputStream(chunks), out, epoch));
      assertEquals((change - 1) * 32768, out.size());
    }
  }

  @Test
  public void updatesNeedThisPackageTheAnnouncedNewerVersionAndTheSameSigners() throws Exception {
    MainActivity activity = activity();
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.telnezo.app").signingInfo = FilesTest.signedBy("0a", "0b");
    File apk = new File(activity.getCacheDir(), "update.apk");
    Object[][] cases = {
      {"com.telnezo.app", 12L, 12L, new String[] {"0b", "0a", "0a"}, true},
      {"com.other.app", 12L, 12L, new String[] {"0a", "0b"}, false},
      {"com.telnezo.app", 13L, 12L, new String[] {"0a", "0b"}, false},
      {"com.telnezo.app", 11L, 11L, new String[] {"0a", "0b"}, false},
      {"com.telnezo.app", 12L, 12L, new String[] {"0a"}, false},
      {"com.telnezo.app", 12L, 12L, new String[] {"0a", "0b", "0c"}, false},
      {"com.telnezo.app", 12L, 12L, null, false}};
    for (Object[] c : cases) {
      PackageInfo archive = new PackageInfo();
      archive.packageName = (String) c[0];
      archive.setLongVersionCode((Long) c[1]);
      archive.signingInfo = c[3] == null ? null : FilesTest.signedBy((String[]) c[3]);
      shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
      boolean accepted = true;
      try {
        activity.verifyDownloadedApk(apk, (Long) c[2]);
      } catch (SecurityException refused) {
        accepted = false;
      }
      assertEquals(c[0] + " " + c[1], c[4], accepted);
    }
  }

  @Test
  public void badgeCountsEachTagOnceWithinZeroTo999() {
    TelnezoMessagingService service = service();
    SharedPreferences badges = service.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE);
    badges.edit().putInt("count", -3).commit();
    assertEquals(1, TelnezoMessagingService.incrementBadgeCount(service, "a"));
    assertEquals(1, TelnezoMessagingService.incrementBadgeCount(service, "a"));
    badges.edit().putInt("count", 999).commit();
    assertEquals(999, TelnezoMessagingService.incrementBadgeCount(service, "b"));
    TelnezoMessagingService.dismissBadge(service, "unknown");
    assertEquals(999, badges.getInt("count", -1));
    TelnezoMessagingService.dismissBadge(service, "a");
    TelnezoMessagingService.dismissBadge(service, "a");
    assertEquals(998, badges.getInt("count", -1));
    badges.edit().putInt("count", 0).commit();
    TelnezoMessagingService.dismissBadge(service, "b");
    assertEquals(0, badges.getInt("count", -1));
  }

  @Test
  public void seenEventsAreDroppedAndTheNewest256Kept() {
    TelnezoMessagingService service = service();
    SharedPreferences seen = service.getSharedPreferences("telnezo_push_events", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = seen.edit();
    for (int i = 0; i < 300; i++) editor.putLong("e" + i, i);
    editor.commit();
    assertFalse(service.markEventSeen("e299"));
    assertTrue(service.markEventSeen("new"));
    assertEquals(256, seen.getAll().size());
    assertTrue(!seen.contains("e44") && seen.contains("e45") && seen.contains("new"));
  }

  @Test
  public void coversAreCroppedToTwoByThree() throws Exception {
    TestSupport.startSite();
    TestSupport.pages.put("/wide.png", PushTest.png(300, 300));
    TestSupport.pages.put("/tall.png", PushTest.png(200, 600));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    TelnezoMessagingService service = service();
    for (String book : new String[] {"wide", "tall"}) {
      Bundle extras = new Bundle();
      extras.putString("event_id", book);
      extras.putString("book_id", book);
      extras.putString("cover", "/" + book + ".png");
      service.onMessageReceived(new RemoteMessage(extras));
      Bitmap cover = BitmapFactory.decodeFile(service.getCoverFile(TelnezoMessagingService.sha256Hex(book), false).getPath());
      assertEquals(book + " " + cover.getWidth() + "x" + cover.getHeight(), cover.getWidth() * 3, cover.getHeight() * 2);
    }
  }
}
