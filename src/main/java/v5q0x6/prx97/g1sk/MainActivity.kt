/*
 * Hosts the Flutter UI and registers the platform channels on the engine's messenger as soon as
 * the engine is configured. VpnChannel gets a callback that starts an activity for result, and the
 * matching result is routed back to it by request code.
 */
package v5q0x6.prx97.g1sk

import android.content.Intent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The security and update channels get the application context, while the privacy and VPN
        // channels receive this activity. Privacy needs the activity for its window.
        SecurityChannel.install(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
        UpdateChannel.install(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
        PrivacyChannel.install(flutterEngine.dartExecutor.binaryMessenger, this)
        VpnChannel.install(flutterEngine.dartExecutor.binaryMessenger, this) { intent ->
            // VpnChannel 요청 코드
            startActivityForResult(intent, VpnChannel.REQ_VPN_PREPARE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Must match the request code used in the launch callback above. Results with other codes
        // are ignored here.
        if (requestCode == VpnChannel.REQ_VPN_PREPARE) {
            VpnChannel.onActivityResult(resultCode)
        }
    }
}
