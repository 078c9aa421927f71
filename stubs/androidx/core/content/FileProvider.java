// Stand-in for androidx.core's FileProvider (androidx.core.content.FileProvider): the content provider that
// shares files under the roots named in its android.support.FILE_PROVIDER_PATHS meta-data (files-path and
// cache-path) as content://<authority>/<root name>/<path>. readConfig(...) reads those roots,
// removeTrailingSlash(...) drops a trailing "/", openFile/getType let an app holding the URI grant read the file.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import unnamed.FileProviderConfig;

public class FileProvider extends ContentProvider {
  // Reads the roots from the XML resource resId, or with 0 from the provider's meta-data.
  public static FileProviderConfig readConfig(int resId, Context context, String authority) {
    ProviderInfo info =
      context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);

    if (info == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }

    FileProviderConfig config = new FileProviderConfig(authority);

    try (XmlResourceParser parser = resId != 0
      ? context.getResources().getXml(resId)
      : info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
      if (parser == null) {
        throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
      }

      int type;

      while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }

        String tag = parser.getName();
        // Only files-path and cache-path roots are read in this stub; the androidx class also
        // accepts root-path and the external path tags.
        File base =
          "files-path".equals(tag)
            ? context.getFilesDir()
            : "cache-path".equals(tag) ? context.getCacheDir() : null;

        if (base != null) {
          String path = parser.getAttributeValue(null, "path");
          config.roots.put(
            parser.getAttributeValue(null, "name"),
            new File(base, path == null ? "" : path).getCanonicalFile()
          );
        }
      }
    } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
    }

    return config;
  }

  public static String removeTrailingSlash(String path) {
    return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  // content://<authority>/<root name>/<path>: the file under that root, never outside it.
  private File fileFor(Uri uri) throws FileNotFoundException {
    String path = uri.getEncodedPath();
    int split = path.indexOf('/', 1);

    if (split > 0) {
      File root = readConfig(0, getContext(), uri.getAuthority()).roots.get(Uri.decode(path.substring(1, split)));

      if (root != null) {
        try {
          File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();

          if (file.getPath().startsWith(removeTrailingSlash(root.getPath()) + "/")) {
            return file;
          }
        } catch (IOException ignored) {
          // Reported below.
        }
      }
    }

    // An unknown root or a path outside it gives FileNotFoundException here, unlike androidx,
    // which throws IllegalArgumentException or SecurityException.
    throw new FileNotFoundException("No shared file for " + uri);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    String mime =
      MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));

    return mime == null ? "application/octet-stream" : mime;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Gives null in this stub, unlike androidx, whose query returns a cursor with the file's
    // display name and size.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Throws in this stub, unlike androidx, which deletes the shared file and returns 1 or 0.
    throw new UnsupportedOperationException("No external deletes");
  }
}
