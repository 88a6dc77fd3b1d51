/*
 * Pairs a splash screen's cover image string with its id string.
 */
package com.daltario.ecg.api

data class SplashImg(val coverImg: String, val id: String)
