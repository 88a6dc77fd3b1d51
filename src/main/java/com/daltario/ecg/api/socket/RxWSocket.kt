/*
 * Turns an OkHttp WebSocket into an Rx Observable of events. Each subscription opens a new
 * connection, and every listener callback becomes an RxWSEvent item. Disposing the subscription
 * closes the socket with code 1000. A failure arrives as a FailureEvent followed by completion,
 * not as an Rx error.
 */
package com.daltario.ecg.api.socket

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** okhttp 的 WebSocket 事件作为 Observable；取消订阅时关闭连接 */
class RxWSocket(private val client: OkHttpClient, private val request: Request) {
    /**
     * Set as soon as newWebSocket returns and again on open, and stays null until the first
     * subscription.
     */
    var webSocket: WebSocket? = null

    fun webSocketObservable(): Observable<RxWSEvent> = Observable.create { emitter ->
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                this@RxWSocket.webSocket = webSocket
                emitter.onNext(RxWSEvent.OpenEvent(webSocket))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                emitter.onNext(RxWSEvent.MessageStringEvent(webSocket, text))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                emitter.onNext(RxWSEvent.MessageByteEvent(webSocket, bytes))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                emitter.onNext(RxWSEvent.ClosingEvent(webSocket, code, reason))
                // Answers the peer's close with the same code and reason, so the closing handshake
                // finishes and onClosed can follow.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                emitter.onNext(RxWSEvent.ClosedEvent(webSocket, code, reason))
                emitter.onComplete()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                emitter.onNext(RxWSEvent.FailureEvent(webSocket, t, response))
                emitter.onComplete()
            }
        })
        webSocket = ws
        emitter.setCancellable { ws.close(1000, null) }
    }

    /**
     * OkHttp returns false when the text cannot be queued, for example once the socket is closing
     * or has failed.
     */
    fun sendMessage(webSocket: WebSocket, text: String) = webSocket.send(text)
}
