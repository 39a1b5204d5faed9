/*
 * Exercises the ApkUpdater plugin under Robolectric by posting bridge messages as the page's
 * JavaScript does and reading back each script the WebView evaluates. Setup clears FileProvider's
 * cached roots, starts MainActivity and registers one listener per plugin event, so that events
 * and call results arrive in one list of "<callbackId> <data>" strings. call and post run the
 * plugin thread's looper, then after advances the clock and drains the main looper, where download
 * polling and the completion broadcast are handled. Download state is set through
 * ShadowDownloadManager requests, and installer or settings launches are read as the activity's
 * next started intent.
 */
package vip.baomawang.renqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Drives ApkUpdater as the page does: messages to the bridge's MessageHandler, answers read from the WebView. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {

    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String DOWNLOAD = "{\"url\":\"https://example.com/app.apk\"}";
    /**
     * The failed event as after() renders it, expected wherever the download manager reports
     * STATUS_FAILED.
     */
    private static final String FAILED = "failed {\"message\":\"下载失败，请检查网络后重试\"}";
    /**
     * The progress event a poll sends when a shadow request has no byte counts set.
     */
    private static final String NO_BYTES = "progress {\"downloaded\":0,\"total\":0,\"percent\":0}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;
    /**
     * Last fromNative script already recorded; after() compares by reference so a script that
     * stays the WebView's last one across several tasks is counted once.
     */
    private String lastScript;
    private DownloadManager downloads;
    private File apk;

    @Before
    public void startAndListen() throws Exception {
        // Must run before the activity is built, because the bridge reads the WebView version
        // during setup.
        MainActivityTest.giveHostAWebView();
        // FileProvider keeps each authority's roots for the process, and Robolectric gives each test new dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = shadowOf(activity.getBridge().getWebView());
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The path the plugin is expected to download to; tests create this file so that install
        // finds an APK.
        apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "renqi-user-update.apk");
        // each listener's callbackId is its event's name, so that an event reads as "<event> <data>"
        for (String event : new String[] {"progress", "downloaded", "installing", "permissionRequired", "failed"}) {
            post(event, "addListener", "{\"eventName\":\"" + event + "\"}");
        }
    }

    /** Sends one call as the page's JavaScript does; returns what reached the page, as "<callbackId> <data>". */
    private List<String> call(String method, String options) throws Exception {
        return post(method, method, options);
    }

    /**
     * Posts raw JSON through the androidBridge interface, then idles the CapacitorPlugins thread's
     * looper so the plugin method has run before the main looper is drained.
     */
    private List<String> post(String callbackId, String method, String options) throws Exception {
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + callbackId + "\",\"pluginId\":\"ApkUpdater\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        // A zero advance drains what the plugin posted without making later scheduled polls due.
        return after(0);
    }

    /** Moves the clock, then runs the main looper task by task, keeping each script the WebView was given. */
    private List<String> after(long millis) throws Exception {
        // Moving the clock first lets delayed tasks, such as the 700 ms polls the tests wait for,
        // become due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<String> answers = new ArrayList<>();
        // Runs one task at a time rather than idling, so a script evaluated by one task is read
        // before a later task replaces it.
        while (!main.isIdle()) {
            main.runOneTask();
            String script = page.getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
                lastScript = script;
                // Takes the JSON between the first '(' and the last ')' of
                // window.Capacitor.fromNative(...).
                JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                // Rejections read "rejected <message>"; trim drops the trailing space when data is
                // empty, so a resolved call without data reads as its callbackId alone, e.g.
                // "install".
                String data = reply.getBoolean("success")
                        ? reply.optString("data") : "rejected " + reply.getJSONObject("error").getString("message");
                answers.add((reply.getString("callbackId") + " " + data).trim());
            }
        }
        return answers;
    }

    /**
     * Sends the completion broadcast the system would send for this download id and collects what
     * the plugin answers.
     */
    private List<String> complete(long id) throws Exception {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return after(0);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    /**
     * Expects a VIEW intent for the APK through the app's fileprovider authority under its
     * download root, typed as an APK.
     */
    private void assertInstallerStarted() {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://vip.baomawang.renqi.fileprovider/download/renqi-user-update.apk", install.getDataString());
        assertEquals(APK_MIME, install.getType());
    }

    @Test
    public void downloadRejectsUrlThatIsNotHttps() throws Exception {
        assertEquals(List.of("download rejected 下载地址无效"), call("download", "{\"url\":\"http://example.com/app.apk\"}"));
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void downloadEnqueuesApkReportsProgressThenFails() throws Exception {
        // The shadow numbers the first request 0, so the started reply carries id 0.
        assertEquals(List.of("download {\"started\":true,\"id\":0}"), call("download", DOWNLOAD));
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals(APK_MIME, request.getMimeType());
        assertEquals(apk.toURI().getPath(), request.getDestination().getPath());

        request.setBytesSoFar(50);
        request.setTotalSize(200);
        // 50 of 200 bytes gives percent 25 on the poll that falls due after 700 ms.
        assertEquals(List.of("progress {\"downloaded\":50,\"total\":200,\"percent\":25}"), after(700));
        request.setStatus(DownloadManager.STATUS_FAILED);
        // The failing poll still reports progress before failed, and the empty third result shows
        // polling has stopped.
        assertEquals(List.of("progress {\"downloaded\":50,\"total\":200,\"percent\":25}", FAILED), after(700));
        assertEquals(List.of(), after(700));
    }

    @Test
    public void successfulDownloadIsInstalled() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("download", DOWNLOAD);
        call("download", DOWNLOAD); // a device numbers downloads from 1
        assertTrue(apk.createNewFile());
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The poll reports zero bytes because no counts were set, then downloaded and installing;
        // a later broadcast for the same id adds nothing.
        assertEquals(List.of(NO_BYTES, "downloaded {}", "installing {}"), after(700));
        assertInstallerStarted();
        assertEquals(List.of(), complete(1));
    }

    @Test
    public void completeBroadcastActsOnlyForCurrentDownload() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("download", DOWNLOAD);
        call("download", DOWNLOAD);

        // A completion for superseded id 0 yields nothing, while polling of the current download
        // continues.
        assertEquals(List.of(), complete(0));
        assertEquals(List.of(NO_BYTES), after(700));

        request(1).setStatus(DownloadManager.STATUS_FAILED);
        // A completion for the current id reports failure without waiting for a poll, and no poll
        // follows it.
        assertEquals(List.of(FAILED), complete(1));
        assertEquals(List.of(), after(700));

        call("download", DOWNLOAD);
        assertTrue(apk.createNewFile());
        request(2).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The third request gets id 2, and its completion broadcast installs directly.
        assertEquals(List.of("downloaded {}", "installing {}"), complete(2));
        assertInstallerStarted();
    }

    @Test
    public void installNeedsFileThenPermission() throws Exception {
        // Without the file, install emits failed yet still resolves the call with no data.
        assertEquals(List.of("failed {\"message\":\"安装包不存在，请重新下载\"}", "install"), call("install", "{}"));

        assertTrue(apk.createNewFile());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission the plugin emits permissionRequired instead of starting the
        // installer, and the call still resolves.
        assertEquals(List.of("permissionRequired {\"message\":\"请允许「安装未知应用」后返回本页，会自动继续安装\"}", "install"),
                call("install", "{}"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(List.of("installing {}", "install"), call("install", "{}"));
        assertInstallerStarted();
    }

    @Test
    public void openInstallSettingsShowsThisAppsPage() throws Exception {
        assertEquals(List.of("openInstallSettings"), call("openInstallSettings", "{}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:vip.baomawang.renqi", settings.getDataString());
    }

    @Test
    public void closeStopsPollingAndUnregistersReceiver() throws Exception {
        call("download", DOWNLOAD);
        // Destroying the activity must leave no poll scheduled and no completion receiver
        // registered.
        controller.pause().stop().destroy();
        after(0);

        // A next scheduled time of zero means the main looper holds no pending task.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertFalse(MainActivityTest.completeReceiverRegistered());
    }
}
