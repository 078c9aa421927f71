// Stand-in for the Firebase app object (FirebaseApp with its FirebaseOptions), which is not served
// with the members the code calls. The default app is configured from the app's string resource
// `project_id`, as a Firebase config would; without it there is no default app.
package unnamed;

import android.content.Context;

public final class AppInstance {
  private static AppInstance defaultApp;
  public final Context context;
  public final Options options;

  private AppInstance(Context context, String projectId) {
    this.context = context;
    options = new Options(projectId);
  }

  public static synchronized AppInstance getInstance() {
    Context application;
    try {
      application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException error) {
      application = null;
    }
    if (application == null) throw new IllegalStateException("Default app is not initialized in this process");
    if (defaultApp == null || defaultApp.context != application) {
      int id = application.getResources().getIdentifier("project_id", "string", application.getPackageName());
      if (id == 0) throw new IllegalStateException("Default app is not initialized: no project_id resource");
      defaultApp = new AppInstance(application, application.getString(id));
    }
    return defaultApp;
  }

  /** This app is never deleted, so it is always active. */
  public void ensureActive() {
  }

  public static final class Options {
    public final String projectId;

    Options(String projectId) {
      this.projectId = projectId;
    }
  }
}
