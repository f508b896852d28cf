// Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here): an
// Activity whose Compose content (see compose/setContent.kt) is composed for real in an
// ImageComposeScene, and which hands activity results and permission answers to the launchers
// that asked for them.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    /** What the activity shows: its semantics can be read and clicked, and it renders to an image. */
    var scene: ImageComposeScene? = null
        internal set

    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x100

    /** Starts [intent] for a result that comes back to [onResult]; permission requests go to Android's dialog. */
    internal fun launchForResult(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        val code = nextRequestCode++
        pending[code] = onResult
        if (intent.action == RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)!!, code)
        } else {
            startActivityForResult(intent, code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending.remove(requestCode)?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val answer = Intent()
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        pending.remove(requestCode)?.invoke(RESULT_OK, answer)
    }

    override fun onDestroy() {
        scene?.close()
        scene = null
        super.onDestroy()
    }
}
