/*
 * Registers the APK update plugin before super.onCreate so the bridge it creates includes the
 * plugin.
 */
package vip.baomawang.renqi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 注册原生 APK 更新插件（DownloadManager 下载 + 一键安装）
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
