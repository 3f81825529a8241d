/*
 * Wraps the platform default socket factory so that every socket made through any createSocket
 * overload has TCP_NODELAY switched on before it is returned.
 */
package com.lantanor.shared.net

import java.net.InetAddress
import java.net.Socket

import javax.net.SocketFactory

internal object NoDelaySocketFactory : SocketFactory() {
    private val delegate: SocketFactory = getDefault()

    private fun tune(socket: Socket): Socket {
        // Nagle's algorithm is turned off so small audio writes go out at once; a socket that
        // rejects the option is still returned as is.
        try { socket.tcpNoDelay = true } catch (_: Exception) {}
        return socket
    }

    override fun createSocket(): Socket = tune(delegate.createSocket())
    override fun createSocket(host: String, port: Int): Socket = tune(delegate.createSocket(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tune(delegate.createSocket(host, port, localHost, localPort))
    override fun createSocket(address: InetAddress, port: Int): Socket = tune(delegate.createSocket(address, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tune(delegate.createSocket(address, port, localAddress, localPort))
}
