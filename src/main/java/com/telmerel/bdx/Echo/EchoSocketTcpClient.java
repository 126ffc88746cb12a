package com.telmerel.bdx.Echo;

import android.content.Context;
import android.net.Network;

import com.telmerel.bdx.Log;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * A Socket for reading data from an Echo3 Sight.
 * Socket Settings:
 *   TCP
 *   Timeout of 2500 ms
 */
class EchoSocketTcpClient extends EchoSocketClient {

    private static final String TAG = "EchoSocketTcpClient";
    private Socket clientSocket = null;
    private PushbackInputStream inputStream;


    EchoSocketTcpClient(Context context) {
        super(context);
    }

    @Override
    boolean isConnected() {
        // Reads the field once, so a concurrent stopConnection setting it to null cannot cause a
        // NullPointerException between the check and the call.
        Socket clientSocket = this.clientSocket;
        return clientSocket != null && clientSocket.isConnected();
    }

    /**
     * Waits at most 1 ms for data. Returns an empty array when nothing is available or the read
     * fails.
     */
    @Override
    public byte[] read() {
        int available = getAvailable();

        if (available == 0) {
            return new byte[0];
        }

        byte[] buffer;

        try {
            buffer = new byte[available];
            int bytesRead = inputStream.read(buffer);
            Log.d(TAG, "Read " + bytesRead + " bytes from available " + available + " in socket");

        } catch (IOException ioException) {

            Log.e(TAG, ioException);

            buffer = new byte[0];
        }

        return buffer;
    }

    /**
     * An IOException here, or the end of the stream when the sight closes it, closes the socket,
     * so isConnected turns false and this returns 0.
     */
    private int getAvailable() {
        int available = 0;
        try {
            available = inputStream.available();
            if (available == 0) {
                // available() is 0 both while the sight is quiet and once it has ended the stream:
                // a read that waits at most 1 ms tells them apart, and its byte is put back.
                int next = inputStream.read();
                if (next < 0) {
                    stopConnection();
                } else {
                    inputStream.unread(next);
                    available = inputStream.available();
                }
            }
        } catch (SocketTimeoutException quiet) {
            // nothing arrived
        } catch (IOException exception) {
            stopConnection();

            Log.e(TAG, exception);
        }
        return available;
    }

    @Override
    void stopConnection() {
        Socket clientSocket = this.clientSocket;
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
        // With no connected Wi-Fi network, this throws the message that startConnection logs as a
        // warning.
        Network wifiNetwork = findWifiNetwork();
        if (wifiNetwork == null) {
            throw new IOException(WAITING_ON_WIFI_NETWORK_MESSAGE);
        }

        // The field is set before connecting, so after a failed connect it holds an unconnected
        // socket and isConnected stays false.
        this.clientSocket = new Socket();
        // Binding routes the socket through the Wi-Fi network even when another network is the
        // default route. bindSocket must be called before connect.
        wifiNetwork.bindSocket(this.clientSocket);
        SocketAddress socketAddress = new InetSocketAddress(ECHO3_SOCKET_IP, ECHO3_SOCKET_TCP_PORT);
        this.clientSocket.connect(socketAddress, ECHO3_SOCKET_TIMEOUT);
        this.clientSocket.setSoTimeout(1);
        inputStream = new PushbackInputStream(clientSocket.getInputStream());

        Log.i(TAG, "TCP Socket connected");
    }
}
