package com.dravanex.medical.server;

import com.yanzhenjie.andserver.annotation.AppInfo;

/**
 * Names the package under which AndServer's annotation processor registers this app's
 * components (AppConfig); its Gradle plugin would generate this.
 */
@AppInfo("com.dravanex.medical")
public class AndServerAppInfo {
}
