package vip.baomawang.renqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The bridge reads the system WebView's version, which Robolectric's host has only once it is given one. */
    static void giveHostAWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Searches receivers registered with the application; the plugin test uses this to see the
     * receiver removed after destroy.
     */
    static boolean completeReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void startBuildsBridgeWithApkUpdaterAndLoadsStartPage() throws Exception {
        // Needed before setup, since the bridge reads the WebView version while it is built.
        giveHostAWebView();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The private plugins map is read by reflection only to print its keys beside the
        // assertions.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        String loaded = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("WebView loaded: " + loaded);
        System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());

        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("ApkUpdater"));
        assertTrue(completeReceiverRegistered());
        assertEquals("https://localhost", loaded);
    }
}
