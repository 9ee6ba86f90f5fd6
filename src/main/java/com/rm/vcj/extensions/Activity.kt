package com.rm.vcj.extensions

import android.app.Activity
import android.view.WindowManager

/**
 * Keeps the screen on while lock is true; false lets it sleep again.
 * @receiver Activity
 */
fun Activity.setWakeLock(lock: Boolean): Unit {
    // Window flags must be changed on the UI thread, so this can be called from any thread.
    this.runOnUiThread {
        if (lock) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
