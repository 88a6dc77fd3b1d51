/*
 * Declares an exception type that carries only a message string.
 */
package com.daltario.ecg.service

class CactusException(
    msg : String
) : Exception(msg)
