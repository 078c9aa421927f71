/*
 * Robolectric tests for the activity's file work: exporting a book into a document the user picks,
 * and a forced update check that downloads, verifies and hands an APK to the installer. Each test
 * starts MainActivity, then waits for the launch-time update check to end, so its toasts and
 * started activities don't mix with the test's own. waitFor polls a condition, idling the main
 * looper and sleeping briefly between checks so background threads can progress and post back.
 */
package com.telnezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    TestSupport.startSite();
    TestSupport.online(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> !activity.updateChecking);
  }

  private static void waitFor(BooleanSupplier done) {
    long end = SystemClock.uptimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", SystemClock.uptimeMillis() < end);
      ShadowLooper.idleMainLooper();
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  @Test
  public void exportLandsInChosenDocumentAndSecondExportIsBusy() throws Exception {
    byte[] book = "%PDF-1.7 exported book".getBytes(StandardCharsets.UTF_8);
    TestSupport.pages.put("/library_export_file", book);
    String link = "https://books.example/library_export_file?id=7";
    // A main-frame export link is taken over and opens a create-document picker with a fixed file
    // title instead of loading.
    assertTrue(activity.shouldOverrideUrl(link, true));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    assertEquals("Lumora Book.pdf", pick.getStringExtra(Intent.EXTRA_TITLE));

    Uri document = Uri.parse("content://documents.test/document/1");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
    CountDownLatch hold = new CountDownLatch(1);
    // A task that waits on the latch is queued on backgroundExecutor first. The checks before
    // countDown expect the export to still hold the lock.
    activity.backgroundExecutor.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
    // Picking the document takes the lock and consumes the pending URL.
    assertTrue(activity.downloadLocked);
    assertNull(activity.downloadUrl);

    // A second export while locked is consumed and only shows the busy toast.
    assertTrue(activity.shouldOverrideUrl(link, true));
    assertEquals(activity.getString(R.string.file_busy), ShadowToast.getTextOfLatestToast());
    hold.countDown();
    waitFor(() -> !activity.downloadLocked);
    // After release, the document holds exactly the served bytes. The busy toast is still the
    // latest, so finishing the export showed no other toast.
    assertArrayEquals(book, saved.toByteArray());
    assertEquals(activity.getString(R.string.file_busy), ShadowToast.getTextOfLatestToast());
  }

  private void serveUpdate(byte[] apk) {
    // Serves an update manifest naming version 12 and the APK's URL, with the APK bytes served at
    // that path.
    TestSupport.pages.put("/app-update.json",
      "{\"versionCode\":12,\"url\":\"https://books.example/apk/telnezo-12.apk\"}".getBytes(StandardCharsets.UTF_8));
    TestSupport.pages.put("/apk/telnezo-12.apk", apk);
  }

  /**
   * Builds a SigningInfo through the Robolectric shadow, with one Signature per given string.
   */
  static SigningInfo signedBy(String... signers) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(Arrays.stream(signers).map(Signature::new).toArray(Signature[]::new));
    return info;
  }

  @Test
  public void forcedCheckDownloadsVerifiesAndStartsInstaller() throws Exception {
    byte[] apk = "PK archive of build 12".getBytes(StandardCharsets.UTF_8);
    serveUpdate(apk);
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    // The installed app and the archive share one signer and package name, and the archive reports
    // version 12. The archive info is registered for the exact cache path the download is written
    // to.
    packages.getInternalMutablePackageInfo("com.telnezo.app").signingInfo = signedBy("0a0b0c");
    PackageInfo archive = new PackageInfo();
    archive.packageName = "com.telnezo.app";
    archive.setLongVersionCode(12);
    archive.signingInfo = signedBy("0a0b0c");
    File target = new File(activity.getCacheDir(), "updates/update.apk");
    packages.setPackageArchiveInfo(target.getAbsolutePath(), archive);
    // Allows the installer intent to be sent.
    packages.setCanRequestPackageInstalls(true);

    activity.checkForUpdate(true);
    waitFor(() -> !activity.updateChecking);
    // The APK is handed over as an ACTION_VIEW intent with the package-archive type, a content URI
    // under the app's file provider authority and a read grant; reading that URI returns the
    // downloaded bytes.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    Uri uri = install.getData();
    assertEquals("content://com.telnezo.app.files/updates/update.apk", uri.toString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      in.transferTo(read);
      assertArrayEquals(apk, read.toByteArray());
    }
  }

  @Test
  public void badArchiveIsRefusedAndDeleted() {
    // No archive info is registered for the download path, so the file is refused: a failure
    // toast, the file deleted, updateFile cleared and nothing started.
    serveUpdate("not an archive".getBytes(StandardCharsets.UTF_8));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    activity.checkForUpdate(true);
    waitFor(() -> !activity.updateChecking);
    assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    assertFalse(new File(activity.getCacheDir(), "updates/update.apk").exists());
    assertNull(activity.updateFile);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void failedForcedCheckSaysSo() {
    // This test serves no manifest itself, and the forced check ends in the update_failed toast.
    activity.checkForUpdate(true);
    waitFor(() -> !activity.updateChecking);
    assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
  }
}
