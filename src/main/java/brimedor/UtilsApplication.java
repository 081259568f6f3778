package brimedor;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;

public class UtilsApplication extends Application {

    // start time of the application (is set in onCreate)
    protected long startTimeMillis;

    @Override
    public void onCreate() {
        super.onCreate();

        // get the start time
        startTimeMillis = System.currentTimeMillis();

        AppLog.logDebug("app started");

        // set up leak canary
        LeakCanary.install(this);
    }

    /**
     * @return the start time of the application
     */
    public long getStartTime() {
        return(startTimeMillis);
    }

}
