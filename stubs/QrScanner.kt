/*
 * STAND-IN for the camera QR scanner (a device): answers the scan the app launched through
 * ZXing's ScanContract with [code], as the scanner activity would, so the app's own launcher and
 * ScanContract.parseResult deliver it.
 */
package stubs

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import org.robolectric.Shadows.shadowOf

object QrScanner {
    fun answer(activity: Activity, code: String) {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no scan was started" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
    }
}
