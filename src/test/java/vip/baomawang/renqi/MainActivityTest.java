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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void giveHostAWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void startBuildsBridgeWithApkUpdaterAndLoadsStartPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        String loaded = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("WebView loaded: " + loaded);
        System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());

        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("ApkUpdater"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertEquals("https://localhost", loaded);
    }
}
