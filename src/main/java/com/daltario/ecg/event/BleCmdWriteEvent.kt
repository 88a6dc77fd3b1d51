/*
 * Carries a ready-built command byte array, such as a BleDataUtils frame.
 */
package com.daltario.ecg.event

class BleCmdWriteEvent(val cmd: ByteArray)
