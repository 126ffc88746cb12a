/*
 * Base for the sockets that read from an Echo sight. Subclasses supply connectSocket, read,
 * stopConnection and isConnected, and startConnection wraps the connect with logging and a pause
 * on failure. Ports, hosts and timeouts are fixed at class load from system properties with
 * built-in defaults. findWifiNetwork lets a subclass bind its socket to the connected Wi-Fi
 * network.
 */
package com.telmerel.bdx.Echo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.io.IOException;

abstract class EchoSocketClient {

    private static final String TAG = "EchoSocketClient";

    static final String WAITING_ON_WIFI_NETWORK_MESSAGE = "WiFi network not available";

    // The sights' fixed addresses and ports; the system properties echo3.ip, echo3.tcp.port,
    // echo3.udp.port, echo6.ip, echo6.tcp.port and echo6.http (host[:port] of the sight's web
    // server) point them elsewhere, such as a stand-in sight on this machine.
    static final int ECHO3_SOCKET_TCP_PORT = Integer.getInteger("echo3.tcp.port", 50000);
    static final int ECHO3_SOCKET_UDP_PORT = Integer.getInteger("echo3.udp.port", 3333);
    static final String ECHO3_SOCKET_IP = System.getProperty("echo3.ip", "192.168.4.1");
    static final int ECHO3_SOCKET_TIMEOUT = 2500; // Time to wait to connect.

    static final int ECHO6_SOCKET_TCP_PORT = Integer.getInteger("echo6.tcp.port", 8500);
    static final String ECHO6_SOCKET_IP = System.getProperty("echo6.ip", "192.168.48.1");
    static final String ECHO6_HTTP_HOST = System.getProperty("echo6.http", "192.168.48.1");
    static final int ECHO6_SOCKET_TIMEOUT = 10000; // Time to wait to connect.

    private static final String IP_ADDRESS_NOT_AVAILABLE_MESSAGE = "IP Address not available";

    protected Context context;

    EchoSocketClient(Context context) {
        this.context = context;
    }

    /**
     * A connect failure never propagates. The thread sleeps 500 ms after any failure, so repeated
     * calls are spaced at least that far apart.
     */
    void startConnection() {
        Log.i(TAG, "Socket connecting");

        try {
            connectSocket();

        } catch (IOException exception) {
            // Failures are told apart by message text, so a subclass must throw IOException with
            // exactly these constants to be logged as a warning; anything else is logged as an
            // error.
            if (WAITING_ON_WIFI_NETWORK_MESSAGE.equals(exception.getMessage())) {
                Log.w(TAG, WAITING_ON_WIFI_NETWORK_MESSAGE);
            } else if (IP_ADDRESS_NOT_AVAILABLE_MESSAGE.equals(exception.getMessage())) {
                Log.w(TAG, IP_ADDRESS_NOT_AVAILABLE_MESSAGE);
            } else {
                Log.e(TAG, exception);
            }
            Global.sleep(500);
        }
    }

    /**
     * Reads the socket.
     */
    abstract byte[] read();

    abstract void stopConnection();

    abstract boolean isConnected();

    /**
     * Returns the first network that is both Wi-Fi and connected, or null when there is none. The
     * TCP client turns that null into the waiting-on-Wi-Fi exception.
     */
    Network findWifiNetwork() {
        Network wifiNetwork = null;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected()) {
                wifiNetwork = network;
                break;
            }
        }

        return wifiNetwork;
    }

    abstract protected void connectSocket() throws IOException;
}
