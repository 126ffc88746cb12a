/*
 * Receives datagrams from the sight on a fixed local UDP port and queues them instead of returning
 * them. Each read waits up to the socket timeout for one packet, appends it to the queue that
 * getPacketQueue hands to consumers, and updates a rolling throughput figure. connectSocket must
 * run before read, because read uses the socket it creates.
 */
package com.telmerel.bdx.Echo;

import android.content.Context;

import com.telmerel.bdx.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A Socket for reading data from an Echo3 Sight.
 * Socket Settings:
 * UDP
 * Timeout of 2500 ms
 */
class EchoSocketUdpClient extends EchoSocketClient {

    private static final String TAG = "EchoSocketUdpClient";
    /**
     * A ConcurrentLinkedQueue lets a consumer drain packets while read keeps adding them, without
     * locking.
     */
    private final Queue<DatagramPacket> packetQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds thousands of bytes per second as text with two decimals. For example, 45000 bytes over
     * 1.5 s gives 45000 / 1000 / 1.5 = "30.00".
     */
    String bytesPerSecond = "";
    private DatagramSocket clientSocket = null;
    private long startTime = 0;
    private long byteCount = 0;


    EchoSocketUdpClient(Context context) {
        super(context);
    }

    @Override
    boolean isConnected() {
        DatagramSocket clientSocket = this.clientSocket;
        return clientSocket != null && clientSocket.isBound();
    }

    @Override
    public byte[] read() {
        // The measuring window starts at the first read, and restarts after any timeout reset.
        if (startTime == 0) startTime = System.currentTimeMillis();
        long endTime;

        try {
            // A fresh buffer per packet keeps queued packets from sharing storage; any part of a
            // datagram beyond 1024 bytes is discarded.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            clientSocket.receive(packet);
            packetQueue.add(packet);

            endTime = System.currentTimeMillis();
            byteCount += packet.getLength();

            double dur = (endTime - startTime) / 1000.0;
            if (dur > 1.0) {
                bytesPerSecond = String.format("%.2f", byteCount / 1000.0 / dur);
            }
            // After 15 s the window restarts, so the figure tracks recent traffic; the last text
            // stays until the next full second.
            if (dur > 15.0) {
                startTime = System.currentTimeMillis();
                byteCount = 0;
            }

        } catch (SocketTimeoutException e) {
            // A silent gap restarts the window so it does not dilute the next rate, while
            // bytesPerSecond keeps its last value.
            startTime = 0;
            byteCount = 0;
        } catch (IOException ioException) {
            Log.e(TAG, ioException);
        }

        // Data reaches callers only through the packet queue; the return value is always null.
        return null;
    }

    @Override
    void stopConnection() {
        DatagramSocket clientSocket = this.clientSocket;
        if (clientSocket == null) return;

        try {
            clientSocket.close();
            this.clientSocket = null;
        } catch (Exception exception) {

            Log.e(TAG, exception);
        }

    }

    @Override
    protected void connectSocket() throws IOException {
        // Binds the local port without choosing a network; isConnected then reports whether the
        // socket is bound.
        clientSocket = new DatagramSocket(ECHO3_SOCKET_UDP_PORT);
        clientSocket.setSoTimeout(ECHO3_SOCKET_TIMEOUT);
        Log.i(TAG, "UDP Socket bound");
    }

    Queue<DatagramPacket> getPacketQueue() {
        return packetQueue;
    }


}
