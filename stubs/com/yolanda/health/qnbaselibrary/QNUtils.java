// Stand-in for the maker's base library (not served by any registry): keeps the application for
// the other stand-ins.
package com.yolanda.health.qnbaselibrary;

import android.app.Application;

public class QNUtils {
    private static final QNUtils INSTANCE = new QNUtils();
    private Application application;

    public static QNUtils getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
