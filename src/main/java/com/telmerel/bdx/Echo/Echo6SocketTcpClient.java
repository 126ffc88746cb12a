package com.telmerel.bdx.Echo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The command socket of an Echo6 sight, used for the firmware update.
 * Socket Settings:
 *   TCP
 *   Timeout of 10000 ms
 * Commands are text lines ending in '\r' and each is answered by one line (":AK" when
 * accepted). After :SIGPROGINIT announces an image, echoSendFile sends it raw and the sight
 * answers once it holds the whole image. Send progress goes out as the "ECHO6_FW_CHANGED"
 * broadcast with the int extra "percent".
 */
class Echo6SocketTcpClient extends EchoSocketClient {

    private static final String TAG = "Echo6SocketTcpClient";
    static final String ACTION_FW_CHANGED = "ECHO6_FW_CHANGED";
    /**
     * Seconds sendAndReceive waits for a reply when no wait is given.
     */
    private static final int REPLY_WAIT = 2;
    private Socket clientSocket = null;
    private InputStream inputStream;

    Echo6SocketTcpClient(Context context) {
        super(context);
    }

    @Override
    boolean isConnected() {
        Socket clientSocket = this.clientSocket;
        return clientSocket != null && clientSocket.isConnected();
    }

    @Override
    protected void connectSocket() throws IOException {
        connectSocket((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Connects through the sight's Wi-Fi network when the process is bound to it.
     */
    void connectSocket(ConnectivityManager connectivityManager) throws IOException {
        Socket socket = new Socket();
        Network network = connectivityManager.getBoundNetworkForProcess();
        if (network != null) {
            network.bindSocket(socket);
        }
        socket.connect(new InetSocketAddress(ECHO6_SOCKET_IP, ECHO6_SOCKET_TCP_PORT), ECHO6_SOCKET_TIMEOUT);
        inputStream = socket.getInputStream();
        clientSocket = socket;
        Log.i(TAG, "TCP Socket connected");
    }

    /**
     * Does not wait for data. Returns an empty array when nothing is available.
     */
    @Override
    byte[] read() {
        try {
            byte[] buffer = new byte[inputStream.available()];
            int bytesRead = inputStream.read(buffer, 0, buffer.length);
            return bytesRead == buffer.length ? buffer : new byte[0];
        } catch (IOException exception) {
            Log.e(TAG, exception);
            return new byte[0];
        }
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

    String sendAndReceive(String command) throws IOException {
        return sendAndReceive(command, REPLY_WAIT);
    }

    /**
     * Sends the command and returns the reply line, or what came of it within waitSeconds (empty
     * when the sight does not answer). Throws when there is no connection.
     */
    String sendAndReceive(String command, int waitSeconds) throws IOException {
        Socket clientSocket = this.clientSocket;
        if (clientSocket == null) throw new IOException("Not connected");
        OutputStream outputStream = clientSocket.getOutputStream();
        outputStream.write(command.getBytes(StandardCharsets.US_ASCII));
        outputStream.flush();
        return receive(clientSocket, waitSeconds * 1000);
    }

    private String receive(Socket clientSocket, int timeout) throws IOException {
        StringBuilder reply = new StringBuilder();
        clientSocket.setSoTimeout(timeout);
        try {
            int b;
            while ((b = inputStream.read()) != -1) {
                reply.append((char) b);
                if (b == '\r') break;
            }
        } catch (SocketTimeoutException exception) {
            Log.w(TAG, "No reply within " + timeout + " ms");
        }
        return reply.toString();
    }

    /**
     * Sends the image in chunks of chunkSize bytes, broadcasting the percentage sent, and returns
     * true once the sight acknowledges the whole image.
     */
    boolean echoSendFile(byte[] data, int chunkSize) {
        Socket clientSocket = this.clientSocket;
        if (clientSocket == null) return false;
        try {
            OutputStream outputStream = clientSocket.getOutputStream();
            int lastPercent = -1;
            for (int offset = 0; offset < data.length; offset += chunkSize) {
                int length = Math.min(chunkSize, data.length - offset);
                outputStream.write(data, offset, length);
                outputStream.flush();
                int percent = (int) ((offset + length) * 100L / data.length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    context.sendBroadcast(new Intent(ACTION_FW_CHANGED)
                            .setPackage(context.getPackageName()).putExtra("percent", percent));
                }
            }
            return receive(clientSocket, ECHO6_SOCKET_TIMEOUT).contains(":AK");
        } catch (IOException exception) {
            Log.e(TAG, exception);
            return false;
        }
    }

    /**
     * CRC-16 with the CCITT polynomial (Global.generateCrc16) over the first length bytes,
     * starting from crc.
     */
    int crc16(byte[] data, int length, int crc) {
        return Global.generateCrc16(data, length, crc);
    }
}
