/*
 * Event holding a single Boolean, open, about the socket.
 */
package com.daltario.ecg.event

class OpenSocket(val open: Boolean)
