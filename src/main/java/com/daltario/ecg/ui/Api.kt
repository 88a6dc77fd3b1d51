/*
 * Lazily creates one shared MainNetwork client from getRetrofit() on first access.
 */
package com.daltario.ecg.ui

object Api {

    val retrofitService: MainNetwork by lazy {
        getRetrofit().create(MainNetwork::class.java)
    }
}
