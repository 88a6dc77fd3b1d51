/*
 * Holds the file path of saved sound data as a mutable string.
 */
package com.daltario.ecg.api

data class SaveSoundData(var filePath:String)
