/*
 * Downloads an APK over HTTPS with the system DownloadManager into the app's external Downloads
 * files directory, reports progress to the web layer as events, and launches the system package
 * installer through a FileProvider content URI. download() enqueues the request and starts a
 * main-looper poll that reads bytes and status each interval, while a completion broadcast
 * registered in load() is a second path to the same outcome. Whichever path sees completion first
 * stops the poll and clears pollTask, which the other path checks before acting. downloadId,
 * apkFile and pollTask are shared by these paths, and a newer download makes an older poll exit
 * through its captured id.
 */
package vip.baomawang.renqi;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * 原生 APK 更新插件：DownloadManager 下载用户安装包 -> 一键安装。
 *
 * 事件：
 *   progress  {downloaded, total, percent}  下载进度（≤700ms 一次）
 *   downloaded（下载完成）
 *   installing（已唤起系统安装器）
 *   permissionRequired（缺"安装未知应用"权限，需引导开启）
 *   failed    {message}
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    /**
     * The same name is used for the download destination and for the path apkTarget rebuilds, so
     * install can find the file after a fresh plugin load.
     */
    private static final String APK_NAME = "renqi-user-update.apk";
    private static final long POLL_INTERVAL_MS = 700;

    /**
     * -1 means nothing has been enqueued; the checks below treat any value not above zero as no
     * download.
     */
    private long downloadId = -1;
    private File apkFile = null;
    private BroadcastReceiver completeReceiver = null;
    /**
     * Bound to the main looper, so poll runnables run on the main thread, as the broadcast
     * receiver's onReceive does by default.
     */
    private final Handler poller = new Handler(Looper.getMainLooper());
    private Runnable pollTask = null;

    @Override
    public void load() {
        // 注册下载完成广播（兜底，轮询检测到 SUCCESSFUL 时也会处理；先到的一方处理后停止轮询，另一方不再重复）
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Acts only for this plugin's current download and only while a poll is still
                // pending; if the poll already stopped, it has handled completion and this
                // broadcast is ignored.
                if (downloadId > 0 && id == downloadId && pollTask != null) {
                    stopPolling();
                    if (isDownloadSuccessful()) {
                        notifyListeners("downloaded", new JSObject());
                        installApk();
                    } else {
                        notifyFailed("下载失败，请检查网络后重试");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a dynamically registered receiver must declare whether it is exported,
        // so the three-argument overload is required there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(completeReceiver, filter);
        }
    }

    /** 开始下载 APK */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        // A missing url defaults to "", which fails the prefix check just as null or non-https
        // addresses do.
        if (url == null || !url.startsWith("https://")) {
            call.reject("下载地址无效");
            return;
        }

        // Stops the old poll before downloadId and apkFile are replaced, so it cannot report on
        // the new download.
        stopPolling();
        apkFile = apkTarget();
        if (apkFile == null) {
            call.reject("无法创建下载目录");
            return;
        }
        // A leftover file at the target path is removed first; if removal fails the call is
        // rejected and nothing is enqueued.
        if (apkFile.exists() && !apkFile.delete()) {
            call.reject("旧安装包占用中，请稍后重试");
            return;
        }

        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("系统下载服务不可用");
            return;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("人气帮更新包");
            request.setDescription("正在下载新版本安装包");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(
                    getContext(), Environment.DIRECTORY_DOWNLOADS, APK_NAME);

            // downloadId only changes once enqueue succeeds, so a failed request leaves the
            // previous id in place.
            downloadId = dm.enqueue(request);
        } catch (Exception e) {
            call.reject("启动下载失败：" + e.getMessage());
            return;
        }

        // The call resolves as soon as the download is queued; progress and completion arrive
        // later only as events.
        JSObject result = new JSObject();
        result.put("started", true);
        result.put("id", downloadId);
        call.resolve(result);

        startPolling();
    }

    /** 唤起系统安装器 */
    @PluginMethod
    public void install(PluginCall call) {
        // Resolves regardless of outcome; the result is reported through installing,
        // permissionRequired or failed events.
        installApk();
        call.resolve();
    }

    /** 打开"安装未知应用"权限设置页 */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // Below Android 8 (API 26) there is no per-app unknown-sources setting, so there is
        // nothing to open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("当前系统无需该权限");
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("无法打开权限设置：" + e.getMessage());
        }
    }

    // === 内部方法 ===

    private File apkTarget() {
        Context ctx = getContext();
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is unavailable; null is returned
        // only if both directories are null.
        if (dir == null) dir = ctx.getFilesDir();
        if (dir == null) return null;
        return new File(dir, APK_NAME);
    }

    /** 触发 ACTION_VIEW 安装；缺权限则引导返回 permissionRequired。 */
    private void installApk() {
        // apkFile is null when install is called without a download in this plugin instance, so
        // the expected path is rebuilt.
        if (apkFile == null) {
            apkFile = apkTarget();
        }
        if (apkFile == null || !apkFile.exists()) {
            notifyFailed("安装包不存在，请重新下载");
            return;
        }

        // Android 8+ 需用户授予"安装未知应用"权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean granted = getContext().getPackageManager().canRequestPackageInstalls();
            if (!granted) {
                JSObject perm = new JSObject();
                perm.put("message", "请允许「安装未知应用」后返回本页，会自动继续安装");
                // Nothing is launched here; install must be called again once the user has granted
                // the permission.
                notifyListeners("permissionRequired", perm);
                return;
            }
        }

        try {
            // The authority must match a FileProvider declared by the app; getUriForFile throws if
            // the file lies outside its configured paths, which the catch below reports.
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI, since it cannot open this app's file path
            // directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            notifyListeners("installing", new JSObject());
        } catch (Exception e) {
            notifyFailed("无法启动安装器：" + e.getMessage());
        }
    }

    /** 判断下载是否成功（DownloadManager 状态 STATUS_SUCCESSFUL） */
    private boolean isDownloadSuccessful() {
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the service or a valid id the only evidence left is whether the file exists.
        if (dm == null || downloadId <= 0) return apkFile != null && apkFile.exists();

        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            cursor = dm.query(query);
            // A missing row means the download was removed, which counts as not successful.
            if (cursor == null || !cursor.moveToFirst()) return false;
            int statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIdx);
            return status == DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            return apkFile != null && apkFile.exists();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** 启动轮询：每 700ms 查询进度并通知 WebView */
    private void startPolling() {
        // 记下本次下载 id，新下载开始后旧轮询自动退出
        final long id = downloadId;
        pollTask = new Runnable() {
            @Override
            public void run() {
                // If download() has since enqueued another request, downloadId differs from the
                // captured id and this runnable exits without rescheduling; for example, a poll
                // for id 5 stops once downloadId becomes 6.
                if (downloadId != id) return;

                long[] info = queryProgress(id);
                if (info != null) {
                    long downloaded = info[0];
                    long total = info[1];
                    int status = (int) info[2];

                    JSObject event = new JSObject();
                    event.put("downloaded", downloaded);
                    event.put("total", total);
                    // Example: 3,500,000 of 10,000,000 bytes gives 35; an unknown total (zero or
                    // below) reports 0, and the result is capped at 100.
                    int percent = (total > 0) ? (int) Math.min(100, Math.round(downloaded * 100.0 / total)) : 0;
                    event.put("percent", percent);
                    notifyListeners("progress", event);

                    if (status == DownloadManager.STATUS_FAILED) {
                        stopPolling();
                        notifyFailed("下载失败，请检查网络后重试");
                        return;
                    }
                    // Success is confirmed by a second status query before installing, using the
                    // same check as the broadcast path.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        stopPolling();
                        if (isDownloadSuccessful()) {
                            notifyListeners("downloaded", new JSObject());
                            installApk();
                        } else {
                            notifyFailed("安装包校验失败，请重新下载");
                        }
                        return;
                    }
                } else {
                    // 查不到记录：下载已被取消或移除
                    stopPolling();
                    notifyFailed("下载已取消，请重新下载");
                    return;
                }
                // Only pending, running or paused downloads reach this point and get another
                // check.
                poller.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        // The first check happens one interval after enqueue, not immediately.
        poller.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    /** 返回 [bytes_so_far, total_size, status] 或 null */
    private long[] queryProgress(long id) {
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return null;

        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            cursor = dm.query(query);
            if (cursor == null || !cursor.moveToFirst()) return null;

            long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return new long[]{bytesSoFar, totalSize, status};
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Clearing pollTask is what tells the broadcast receiver that completion has already been
     * handled.
     */
    private void stopPolling() {
        if (pollTask != null) {
            poller.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    private void notifyFailed(String message) {
        JSObject e = new JSObject();
        e.put("message", message);
        notifyListeners("failed", e);
    }

    @Override
    protected void handleOnDestroy() {
        // Stops pending poll callbacks so none fire after destroy; unregistering throws if the
        // receiver was never registered, which is ignored.
        stopPolling();
        if (completeReceiver != null) {
            try {
                getContext().unregisterReceiver(completeReceiver);
            } catch (Exception ignored) {}
            completeReceiver = null;
        }
        super.handleOnDestroy();
    }
}
