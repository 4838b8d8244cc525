/*
 * Application entry point that keeps a static reference to itself and, on creation, initialises
 * shared modules. It supplies string lookup, the host and storage paths through an anonymous
 * ValtezaConfig, builds the API provider and the database manager, and starts two background
 * services. Storage paths nest: home under external storage, cache and download under home,
 * attachments under cache, and courseware under the per-user download folder.
 */
package com.valteza.gansu;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.valteza.comm.service.NotificationService;
import com.valteza.comm.test.BaseCommInit;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.service.NetListenService;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so it is null until the framework creates the application.
     */
    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        init(this);
    }

    private void init(final Application context) {
        new BaseCommInit().init(context);
        // The instance is not stored here; every non-empty path it returns ends with a separator,
        // so callers can append names directly.
        new ValtezaConfig(){
            @Override
            public String getString(int id) {
                return context.getString(id);
            }

            @Override
            public String getDatabaseDir() {
                return null;
            }

            @Override
            public String getHost() {
                return getString(R.string.host);
            }

            @Override
            public String getHomePath() {
                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.path_home));
                return path.getAbsolutePath() + File.separator;
            }

            @Override
            public String getDownloadPath() {
                // Reads the current user through the database manager that init constructs later,
                // and names the folder -1 when there is no user. With home H and download folder
                // D, user 7 gives H followed by D, then /7/.
                User user = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
                int userId = user == null ? -1 : (int) user.userId();
                File path = new File(getHomePath() + getString(R.string.path_download));
                return path.getAbsolutePath() + File.separator + userId + File.separator;
            }

            @Override
            public String getCachePath() {
                File path = new File(getHomePath() + getString(R.string.path_cache));
                return path.getAbsolutePath() + File.separator;
            }

            @Override
            public String getAttachmentPath() {
                File path = new File(getCachePath() + getString(R.string.path_attachment));
                return path.getAbsolutePath() + File.separator;
            }

            @Override
            public String getResourceDownloadPath() {
                return "";
            }

            @Override
            public String getBookDownloadPath() {
                return "";
            }

            @Override
            public String getCoursewareDownloadPath() {
                File path = new File(getDownloadPath() + getString(R.string.path_courseware));
                return path.getAbsolutePath() + File.separator;
            }
        };
        new ClientApiProvider(context);
        new MySQLiteManager(context);
        // Both services are started with the same application object, once through context and
        // once through this.
        context.startService(new Intent(context, NotificationService.class));

        startService(new Intent(MyApplication.this, NetListenService.class));
    }
}
