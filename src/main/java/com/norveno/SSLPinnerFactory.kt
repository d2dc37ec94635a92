/*
 * Builds the OkHttp client for React Native's network module from the provider's default builder,
 * adding certificate pinning for two hosts. When this factory is registered with
 * OkHttpClientProvider, network-module clients come from here and carry these pins.
 */
package com.norveno

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

class SSLPinnerFactory : OkHttpClientFactory {
  override fun createNewNetworkModuleClient(): OkHttpClient {
    // Each add maps a hostname to base64 SHA-256 public-key hashes. A TLS connection to that host
    // succeeds only if a certificate in the verified chain matches one listed hash, so several
    // pins can cover rotation or backup chains. The two hosts share eleven pins, and each has one
    // the other lacks.
    val certificatePinner = CertificatePinner.Builder()
      .add(
        "payments.example",
        "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
        "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=",
        "sha256/K87oWBWM9UZfyddvDfoxL+8lpNyoUB2ptGtn0fv6G2Q=",
        "sha256/cGuxAXyFXFkWm61cF4HPWX8S0srS9j0aSqN0k4AP+4A=",
        "sha256/aCdH+LpiG4fN07wpXtXKvOciocDANj0daLOJKNJ4fx4=",
        "sha256/rn+WLLnmp9v3uDP7GPqbcaiRdd+UnCMrap73yz3yu/w=",
        "sha256/fg6tdrtoGdwvVFEahDVPboswe53YIFjqbABPAdndpd8=",
        "sha256/4EoCLOMvTM8sf2BGKHuCijKpCfXnUUR/g/0scfb9gXM=",
        "sha256/ArgiDAcHKNt3HZrFnlRSHE7drSGng7smz98ZwdsPrjc=",
        "sha256/V0x1TjIAIcDyrFclfe+2J8ANFKBArmw/2uDZAPABlG8=",
        "sha256/tKnKYLgkzmSAIcGiWNnJsUgtpkv8j86stPZnQl0+KYI=",
        "sha256/v7HOd9nLWPTsfZ6mflW4g0cp568TqeMybd7JuBYiTH4="
      ).add(
        "apps.service.example",
        "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
        "sha256/K87oWBWM9UZfyddvDfoxL+8lpNyoUB2ptGtn0fv6G2Q=",
        "sha256/cGuxAXyFXFkWm61cF4HPWX8S0srS9j0aSqN0k4AP+4A=",
        "sha256/aCdH+LpiG4fN07wpXtXKvOciocDANj0daLOJKNJ4fx4=",
        "sha256/rn+WLLnmp9v3uDP7GPqbcaiRdd+UnCMrap73yz3yu/w=",
        "sha256/fg6tdrtoGdwvVFEahDVPboswe53YIFjqbABPAdndpd8=",
        "sha256/4EoCLOMvTM8sf2BGKHuCijKpCfXnUUR/g/0scfb9gXM=",
        "sha256/ArgiDAcHKNt3HZrFnlRSHE7drSGng7smz98ZwdsPrjc=",
        "sha256/V0x1TjIAIcDyrFclfe+2J8ANFKBArmw/2uDZAPABlG8=",
        "sha256/tKnKYLgkzmSAIcGiWNnJsUgtpkv8j86stPZnQl0+KYI=",
        "sha256/v7HOd9nLWPTsfZ6mflW4g0cp568TqeMybd7JuBYiTH4=",
        "sha256/KND5orQG4+9YXshcHbcG6EEMW01lseSifsA7bQ6jl0s="
      ).build()
    // Starting from createClientBuilder keeps React Native's default client settings, and the
    // pinner is added on top of them.
    val builder = OkHttpClientProvider.createClientBuilder()
    return builder.certificatePinner(certificatePinner).build()
  }
}
