/*
 * Checks a remote endpoint for app and bundle updates and applies them. requestAppInfo sends the
 * current bundle version and the installed app version, then acts on the reply. It either prompts
 * for an APK download and install, or downloads a zipped bundle into the cache, extracts it into
 * the files-dir bundle folder and records its version in SharedPreferences. One shared instance
 * holds one OkHttpClient and the Context most recently passed to getInstance, so paths and
 * preferences resolve against that Context. Network calls run on OkHttp worker threads and report
 * back through callbacks.
 */
package com.pelvizo.memberApp.common.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.pelvizo.memberApp.MainActivity;
import com.pelvizo.memberApp.common.update.model.TBBCommonModel;
import com.pelvizo.memberApp.manger.TBBEventDefine;
import com.pelvizo.memberApp.manger.TBBMessageEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class TBBUpdateManger {

    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    static TBBUpdateManger instance = new TBBUpdateManger();
    OkHttpClient mOkHttpClient;
    /**
     * Stays null until the first getInstance call, so any method that touches files, assets or
     * preferences must come after at least one getInstance.
     */
    Context mContext = null;

    /**
     * Overwrites the shared Context on every call, even when the caller only wants the instance.
     */
    public static TBBUpdateManger getInstance(Context context) {
        instance.mContext = context;
        return instance;
    }

    private TBBUpdateManger() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Removes only the extracted main.bundle from the bundle folder. Called on first launch and
     * when the installed app is newer than the server's last APK version.
     */
    void deleteCacheBundleFile(){

        File directory = getBundleFilePath();
        String path = directory.getAbsolutePath();
        File file = new File(path, "main.bundle");
        if (file.exists()){
          file.delete();
        }
    }
    /**
     * Asynchronous: returns at once, and the listener methods run later on an OkHttp worker
     * thread. A null target returns without calling the listener at all.
     */
    public void downloadFile(final File targetFile, String url, final TBBUpdateDownloadCallback listener) {
        if (targetFile == null) {
            return;
        }

        Request request = new Request.Builder().url(url).build();
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (listener != null) {
                    listener.onDownloadFail(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException, so the catch below reports it
                    // through onDownloadFail like a network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    InputStream is = response.body().byteStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    int len;
                    long total = response.body().contentLength();
                    while ((len = is.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                        sum += len;
                        // Float percentage of bytes so far, for example sum 4096 of total 16384
                        // gives 0.25 × 100 = 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        if (listener != null) {
                            listener.onDownloadProgress(progress);
                        }
                    }
                    // The file is flushed and closed before onDownloadSuccess, so the installer or
                    // unzipper that runs in that callback reads a complete file.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    is.close();
                    if (listener != null) {
                        listener.onDownloadSuccess();
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.onDownloadFail(e);
                    }
                }
            }
        });
    }

    /**
     * Creates an empty main.android.apk in the cache if it is absent. Returns null if creation
     * fails, which makes downloadFile return silently.
     */
    File getApkCacheFile() {
        File file = new File(mContext.getCacheDir(), "main.android.apk");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                file = null;
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Returns an empty string when the package info lookup fails.
     */
    public String getAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates only the single bundle folder under the app's files dir; unZipFile and
     * deleteCacheBundleFile both resolve paths from it.
     */
    public File getBundleFilePath() {
        File file = new File(mContext.getFilesDir(), "/bundle");
        if (!file.exists()){
            file.mkdir();
        }
        return file;
    }

    /**
     * Same pattern as getApkCacheFile, but for the downloaded bundle zip: null on a failed create.
     */
    File getCacheFile() {
        File file = new File(mContext.getCacheDir(), "main.bundle.zip");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                file = null;
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Baseline bundle version shipped in the APK assets. Lines are joined without separators
     * before parsing. Returns an empty string if the asset can't be read, and null if the JSON has
     * no bundleVersion key.
     */
    public String getConfigJsonVersion() {

        AssetManager assetManager = mContext.getResources().getAssets();

        BufferedReader bf = null;
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = assetManager.open("config/config.json");

            bf = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            bf.close();
        } catch (IOException e) {
            return "";
        }
        Map jsonMap = (Map) JSON.parse(sb.toString());
        Log.d("本地bundle版本", jsonMap.toString());
        return (String) jsonMap.get("bundleVersion");

    }

    /**
     * A version saved by setLatestCoreVersion after a successful extraction wins; the asset
     * version is used only until one is saved.
     */
    String getCoreBundleVersion() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Define.AppPreferencesKey, Context.MODE_PRIVATE);
        String versionValue = sharedPreferences.getString(Define.AppVersionKey, "");
        if (versionValue.isEmpty()) {
            versionValue = getConfigJsonVersion();
        }
        return versionValue;
    }

    public String getLocalApkVersion() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Define.AppPreferencesKey, Context.MODE_PRIVATE);
        String apkVersion = sharedPreferences.getString(Define.ApkLocalVerPreferencesKey, "");
        if (apkVersion.isEmpty()) {
            return "";
        } else {
            return apkVersion;
        }
    }

    /**
     * Downloads the APK into the cache file, feeds percentages to the alert's progress view, and
     * starts installation once the file is complete. Failures are only logged.
     */
    void gotoUpdateApk(String downLoadUrl) {

        /**
         * 跳转到APK下载更新
         */

        TBBUpdateManger.getInstance(mContext).downloadFile(TBBUpdateManger.getInstance(mContext).getApkCacheFile(), downLoadUrl, new TBBUpdateDownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                TBBInstallUtils.installAPk(TBBUpdateManger.getInstance(mContext).mContext, TBBUpdateManger.getInstance(mContext).getApkCacheFile());
            }

            @Override
            public void onDownloadProgress(int current) {
                TBBUpdateAlert.getInstance().setProgressValue(current);
                Log.i("progress", String.valueOf(current));
            }

            @Override
            public void onDownloadFail(Exception e) {
                Log.i("progress", String.valueOf(e));
            }
        });
    }

    /**
     * Read-and-clear flag: the first call stores false before returning true, so later calls
     * return false unless the app data is cleared.
     */
    Boolean isFirstLaunch() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Define.AppPreferencesKey, Context.MODE_PRIVATE);
        Boolean isFirstLaunch = sharedPreferences.getBoolean(Define.AppIsFirstLaunch, true);
        if (isFirstLaunch) {
            sharedPreferences.edit().putBoolean(Define.AppIsFirstLaunch, false).apply();
            return true;
        }
        return false;
    }

    /**
     * Calls callback.doComplete(true) only after a Needed bundle has downloaded, extracted and had
     * its version saved. Every other path, including failures and APK updates, completes with
     * false.
     */
    public void requestAppInfo(final TBBUpdateInfoCallback callback) {

        String url = Define.getApiUpdate();
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();
        builder.addQueryParameter("deviceType", "0");
        builder.addQueryParameter("portType", "0");
        builder.addQueryParameter("resVersion", getCoreBundleVersion());
        builder.addQueryParameter("version", getAppVersion());
        Request request = requestBuilder.url(builder.build()).build();

       // On the first run only, records the installed version as the latest APK version and
       // removes any extracted main.bundle. This happens before the request is sent.
       if (isFirstLaunch()) {
            setLatestApkVersion(getAppVersion());
            deleteCacheBundleFile();
        }


        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.doComplete(false);
            }


            @Override
            public void onResponse(Call call, final Response response) {


                try {

                    String string = response.body().string();

                    final TBBCommonModel model = JSON.parseObject(string, TBBCommonModel.class);

                    // Status 0 with a nonzero ifforce means an update is offered. Updatetype 0
                    // selects an APK update; any other value selects a bundle update.
                    if (model.getStatus() == 0 && model.getData().getIfforce() != 0) {

                            if (model.getData().getUpdatetype() == 0) {
                                // The callback completes before the dialog appears. The sleep then
                                // blocks this OkHttp worker thread for two seconds.
                                callback.doComplete(false);
                                Thread.sleep(2000);
                                // ifforce 1 calls showAlert with false and any other nonzero value
                                // with true. Both positive clicks open the APK progress view and
                                // start the download.
                                if (model.getData().getIfforce() == 1) {
                                    TBBUpdateAlert.showAlert(MainActivity.instance, model.getData().getUpdateInfoStr(), false, new CommonDialog.OnClickBottomListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            TBBUpdateAlert.getInstance().showLoadApkView(MainActivity.instance);
                                            gotoUpdateApk(model.getData().getDownloadurl());
                                        }


                                    });
                                } else {
                                    TBBUpdateAlert.showAlert(MainActivity.instance, model.getData().getUpdateInfoStr(), true, new CommonDialog.OnClickBottomListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            TBBUpdateAlert.getInstance().showLoadApkView(MainActivity.instance);
                                            gotoUpdateApk(model.getData().getDownloadurl());
                                        }


                                    });
                                }
                            } else {
                                switch (TBBUpdateEnum.getEnumType(model.getData().getIfforce())) {

                                    // Posts BundleUpdateNeeded at once, but completes the callback
                                    // only after the download and extraction have finished or
                                    // failed.
                                    case Needed:

                                        TBBMessageEvent event = new TBBMessageEvent();
                                        event.type = TBBEventDefine.BundleUpdateNeeded;
                                        EventBus.getDefault().post(event);


                                        TBBUpdateManger.getInstance(mContext).downloadFile(TBBUpdateManger.getInstance(mContext).getCacheFile(), model.getData().getDownloadurl(), new TBBUpdateDownloadCallback() {
                                            @Override
                                            public void onDownloadSuccess() {
                                                try {
                                                    TBBUpdateManger.getInstance(mContext).unZipFile(TBBUpdateManger.getInstance(mContext).getCacheFile());
                                                    // The version is saved only after extraction
                                                    // succeeds. A failed unzip leaves the old version in
                                                    // place, so the next request reports it again.
                                                    TBBUpdateManger.getInstance(mContext).setLatestCoreVersion(model.getData().getVersion());
                                                    callback.doComplete(true);
                                                } catch (Exception e) {
                                                    Log.d("Error", e.getMessage());
                                                    callback.doComplete(false);
                                                }
                                            }

                                            @Override
                                            public void onDownloadFail(Exception e) {
                                                callback.doComplete(false);
                                            }
                                        });
                                        break;
                                    // Completes at once with false and lets the download and
                                    // extraction finish in the background. A failure there is only
                                    // logged, or passes unnoticed if the download itself fails.
                                    case Optional:

                                        callback.doComplete(false);

                                        TBBUpdateManger.getInstance(mContext).downloadFile(TBBUpdateManger.getInstance(mContext).getCacheFile(), model.getData().getDownloadurl(), new TBBUpdateDownloadCallback() {
                                            @Override
                                            public void onDownloadSuccess() {
                                                try {
                                                    TBBUpdateManger.getInstance(mContext).unZipFile(TBBUpdateManger.getInstance(mContext).getCacheFile());
                                                    TBBUpdateManger.getInstance(mContext).setLatestCoreVersion(model.getData().getVersion());
                                                } catch (Exception e) {
                                                    Log.d("Error", e.getMessage());
                                                }
                                            }
                                        });
                                        break;
                                    default:
                                        callback.doComplete(false);
                                        break;
                                }
                            }


                    } else {


                        String appVersion = TBBUpdateManger.getInstance(mContext).getAppVersion();
                        String lastApkVersion = model.getData().getLastApkVersion();

                        String[] local = appVersion.split("\\.");
                        String[] remote = lastApkVersion.split("\\.");
                        int localVersion = 0,remoteVersion = 0;
                        // Compares dot-separated numeric parts left to right and stops at the
                        // first difference. A missing part counts as 0. For example, "2.10.1"
                        // against "2.9" gives 2 = 2, then 10 > 9, so local is newer; "1.2" against
                        // "1.2.0" is equal. A non-numeric part or a null lastApkVersion throws,
                        // which the outer catch turns into doComplete(false) without deleting
                        // anything.
                        for (int i = 0; localVersion == remoteVersion && i < Math.max(local.length, remote.length); i++) {
                            localVersion = i < local.length ? Integer.parseInt(local[i]) : 0;
                            remoteVersion = i < remote.length ? Integer.parseInt(remote[i]) : 0;
                        }

                        if (localVersion>remoteVersion) {
                            TBBUpdateManger.getInstance(mContext).deleteCacheBundleFile();
                        }

                        callback.doComplete(false);

                    }
                } catch (Exception e) {
                    // Any parse failure or missing field in the reply ends here with false.
                    callback.doComplete(false);
                }
            }
        });

    }

    /**
     * Stored under ApkLocalVerPreferencesKey, which getLocalApkVersion reads back.
     */
    public void setLatestApkVersion(String version) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Define.AppPreferencesKey, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(Define.ApkLocalVerPreferencesKey, version).apply();
    }

    /**
     * Stored under AppVersionKey, which getCoreBundleVersion prefers over the asset version on
     * later requests.
     */
    void setLatestCoreVersion(String version) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Define.AppPreferencesKey, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(Define.AppVersionKey, version).apply();
    }


    /**
     * Extracts whatever the zip cache file currently holds and logs any failure instead of
     * throwing.
     */
    public void testUnZip() {

        File file = getCacheFile();
        try {
            unZipFile(file);
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Extracts every entry into the bundle folder. The password is applied only when the zip
     * reports encryption, and zip4j errors propagate to the caller.
     */
    void unZipFile(File file) throws ZipException {
        ZipFile zipFile = new ZipFile(file);
        String outputPath = TBBUpdateManger.getInstance(mContext).getBundleFilePath().getAbsolutePath();

        if (zipFile.isEncrypted()) {
            zipFile.setPassword(Define.BundlePWD.toCharArray()); //设置压缩文件秘密
        }
        zipFile.extractAll(outputPath);

    }

}
