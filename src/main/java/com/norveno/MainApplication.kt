/*
 * Runs the React Native application. Its host offers the stock package's modules plus
 * NorvenoPackage's to the JavaScript entry module "index", with developer support turned off.
 * onCreate makes SSLPinnerFactory the source of React Native's OkHttp clients.
 */
package com.norveno

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), NorvenoPackage())

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false
  }

  override fun onCreate() {
    super.onCreate()
    // React Native's network module builds its client through this factory, so pinning applies.
    OkHttpClientProvider.setOkHttpClientFactory(SSLPinnerFactory())
  }
}
