/*
 * Sends strings over one WebSocket that is built once from a fixed request. Without a connection,
 * sendData subscribes to the RxWSocket event stream, and on open it sends a user JSON and then the
 * caller's data. With a connection, it writes straight to the stored socket. The isConnect flag
 * and the webSocket field link these two paths.
 */
package com.daltario.ecg.api.socket

import com.google.gson.JsonObject
import com.daltario.ecg.EcgApp
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

object WebSocketUtil {
    private val request = Request.Builder()
        .get()
        .url(com.daltario.ecg.api.Apis.url("wss://socket-server.example:23330/websocket"))
        .build()
    private val rxWSocket = RxWSocket(OkHttpClient(), request)
    /**
     * Set on OpenEvent and cleared on ClosedEvent, and read by sendData to choose between
     * subscribing and writing directly.
     */
    private var isConnect = false
    /**
     * Taken from the latest OpenEvent and left in place after ClosedEvent.
     */
    private var webSocket: WebSocket? = null

    fun sendData(data: String) {
        if (!isConnect)
            rxWSocket.webSocketObservable().subscribe {
                when (it) {
                    is RxWSEvent.OpenEvent -> {
                        isConnect = true
                        println("WebSocket Opened Observable")
                        // The user JSON is sent before data, so it reaches the server first on
                        // this socket.
                        val userInfo = JsonObject().apply {
                            addProperty("userType", "consumer")
                            addProperty("userId", EcgApp.userInfo?.id)
                        }
                        webSocket = it.webSocket
                        webSocket?.let {ws ->
                            ws.send(userInfo.toString())
                        }
                        webSocket?.send(data)
                    }
                    is RxWSEvent.MessageStringEvent -> println("WebSocket Receive Message String: ${it.text}")
                    is RxWSEvent.MessageByteEvent -> {
                        println("WebSocket Receive Message Byte: ${it.bytes}")
                    }

                    is RxWSEvent.ClosingEvent -> println("WebSocket Closing")
                    is RxWSEvent.FailureEvent -> println("WebSocket Failure")
                    is RxWSEvent.ClosedEvent -> {
                        isConnect = false
                        println("WebSocket Closed")
                    }
                }
                // After any event, ping and close the current socket
                webSocket?.run {

                    rxWSocket.sendMessage(this, "Ping")
                    close(1001, "Bye")
                }
            }
        else webSocket?.send(data)
    }
}
