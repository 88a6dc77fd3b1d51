/*
 * Wraps one socket message as a plain string.
 */
package com.daltario.ecg.event

class SocketData(val data: String)
