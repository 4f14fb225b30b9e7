/*
 * Prepares the static web content served by the embedded AndServer server and sets its upload
 * limits. When the stored H5 version differs from the bundled revision, it wipes the cache
 * directory, extracts the bundled dist.zip asset into cache/dist and records the new version.
 * Otherwise it extracts again only if cache/dist is missing. The folder is then registered as a
 * storage website and multipart limits are set.
 */
package com.dravanex.medical.server.controller;

import android.content.Context;

import com.dravanex.medical.api.Api;
import com.dravanex.medical.db.SystemConfigRepositoryImpl;
import com.dravanex.medical.log.QNLogFileUtils;
import com.dravanex.medical.log.QNLogUtils;
import com.dravanex.medical.log.QNLogZipUtils;
import com.torravel.overseaspub.system.constant.SystemConst;
import com.yanzhenjie.andserver.annotation.Config;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.StorageWebsite;

import java.io.File;
import java.io.IOException;

@Config
public class AppConfig implements WebConfig {
    private static final String TAG = "AppConfig";

    private void initServerDir(Context context) throws IOException {
        String cacheDir = context.getCacheDir().getAbsolutePath();
        // The asset is first copied to cache/dist.zip and then unzipped from there into
        // cache/dist, the folder the website serves.
        QNLogFileUtils.INSTANCE.copyAssetAndWrite(context, "dist.zip", cacheDir);
        String fileZip = new File(context.getCacheDir(), "dist.zip").getAbsolutePath();
        QNLogZipUtils.INSTANCE.unzip(fileZip, cacheDir + File.separator + "dist");
    }

    @Override
    public void onConfig(Context context, Delegate delegate) {
        try {
            String h5Version = SystemConfigRepositoryImpl.INSTANCE.getStringValue("local_update_h5_version", "", "");

            QNLogUtils.logAndWrite("AppConfig  h5Version: " + h5Version);

            if (!h5Version.equalsIgnoreCase(Api.JSBRIDGE_REVISION)) {
                QNLogUtils.logAndWrite("AppConfig  执行了更新App流程");
                File path = new File(context.getCacheDir().getAbsolutePath());
                // 如果缓存目录已经存在，则先删除其中的文件
                if (path.exists() || path.isDirectory()) {
                    QNLogUtils.logAndWrite("AppConfig  需要先删除原先的文件");
                    // 离线包可能已经存在
                    QNLogFileUtils.INSTANCE.deleteFile(path);
                }
                if (!path.exists() && !path.isDirectory()) {
                    QNLogUtils.logAndWrite("AppConfig  没有目标文件夹，重新创建");
                }
                // If copying or unzipping throws, the catch below is reached before either version
                // is saved, so the next start tries extraction again.
                initServerDir(context);
                //保存在本地新的版本号
                SystemConfigRepositoryImpl.INSTANCE.saveValue("local_update_h5_version", Api.JSBRIDGE_REVISION, "", SystemConst.USER_SYSTEM_PERSISTENT);
                // The same revision is stored twice: once as the persistent marker read above and
                // once under the shared H5 version key with the removable scope.
                SystemConfigRepositoryImpl.INSTANCE.saveValue(SystemConst.H5_VERSION, Api.JSBRIDGE_REVISION, "", SystemConst.USER_SYSTEM_REMOVABLE);
            } else {
                QNLogUtils.logAndWrite("AppConfig  正常打开App流程");
                // 否则判断目录是否存在，不存在则重新创建
                File path = new File(context.getCacheDir(), "dist");
                // The version matched, so content is rebuilt only when cache/dist is gone, for
                // example after the system cleared the cache.
                if (!path.exists() && !path.isDirectory()) {
                    QNLogUtils.logAndWrite("AppConfig  没有目标文件夹，重新创建");
                    initServerDir(context);
                }
            }
            // Skipped when any earlier step throws, in which case no website is added.
            delegate.addWebsite(new StorageWebsite(new File(context.getCacheDir(), "dist").getAbsolutePath()));

            // Config multipart, default if don't need.
            Multipart multipart = Multipart.newBuilder()
                    // All file max size.
                    .allFileMaxSize(20 * 1024 * 1024)
                    // Single file max size.
                    .fileMaxSize(5 * 1024 * 1024)
                    // Memory cache size.
                    .maxInMemorySize(10 * 1024)
                    // File upload temp directory.
                    .uploadTempDir(new File(context.getCacheDir(), "_server_upload_cache_"))
                    .build();
            // Limits are in bytes: 20 MiB for a whole request (20,971,520), 5 MiB per file
            // (5,242,880) and 10 KiB (10,240) held in memory before data goes to the temp
            // directory.
            delegate.setMultipart(multipart);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("AppConfig  开启服务失败：" + e.toString());
        }

    }
}
