/*
 * Holds the relative path of a saved picture as a mutable string.
 */
package com.daltario.ecg.api

data class SavePicData(var relativePath:String)
