/*
 * Sealed set of WebSocket event types, one subclass per kind of socket event, each carrying the
 * socket and that event's payload, so that subscribers can branch over every kind with an
 * exhaustive when.
 */
package com.daltario.ecg.api.socket

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

sealed class RxWSEvent {
    data class OpenEvent(
        var webSocket: WebSocket?,
    ) : RxWSEvent()

    data class FailureEvent(
        var webSocket: WebSocket?,
        var throwable: Throwable?,
        var response: Response?,
    ) : RxWSEvent()

    /**
     * ClosingEvent and ClosedEvent carry the same fields; only the subclass tells them apart.
     */
    data class ClosingEvent(
        var webSocket: WebSocket?,
        var code: Int,
        var reason: String?,
    ) : RxWSEvent()

    data class MessageStringEvent(
        var webSocket: WebSocket?,
        var text: String?,
    ) : RxWSEvent()

    data class MessageByteEvent(
        var webSocket: WebSocket?,
        var bytes: ByteString?
    ) : RxWSEvent()

    data class ClosedEvent(
        var webSocket: WebSocket?,
        var code: Int,
        var reason: String?,
    ) : RxWSEvent()
}
