/*
 * Lets JavaScript recolor the Android navigation bar and pick light or dark icons for it, making
 * the window changes on the current activity's UI thread.
 */
package com.norveno

import android.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NavigationBarModule(reactContext:ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "NavigationBar"
    }

    @ReactMethod
    fun setColor(color:String?, light:Boolean?){
        currentActivity!!.runOnUiThread {
            val window = currentActivity!!.window
            val view  = window.decorView
            val wic = WindowInsetsControllerCompat(window, view)
            wic.isAppearanceLightNavigationBars = light!!
            // Color.parseColor takes strings such as "#1A1A1A", or "#801A1A1A" where the first
            // byte sets the alpha.
            window.navigationBarColor = Color.parseColor(color)
        }
    }

}
