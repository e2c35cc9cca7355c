/*
 * Listens on a background thread for UDP datagrams on a fixed port. It remembers the sender of a
 * 6-byte datagram as the found device and keeps those 6 bytes as its home ID. start(Context)
 * prepares a Wi-Fi multicast lock and starts the loop, and quit() ends the loop and releases the
 * lock. The loop binds a new socket whenever binding or receiving fails. The listener thread
 * writes the found flag, address and ID, while getIP, getHomeID and resetIP read or clear them
 * from other threads, and 5 seconds with no datagram marks the device as lost.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UDPServer extends Thread {

    /**
     * Single shared listener; getInstance always returns this object, so start and quit act on the
     * same state.
     */
    private static UDPServer instance = new UDPServer();

    /**
     * 0x6222 is port 25122.
     */
    private final int UDP_SERVER_PORT = 0x6222;
    /**
     * Size of the receive buffer; a longer datagram is cut to this size, so its length is never
     * the valid 6.
     */
    private final int MAX_UDP_DATAGRAM_LEN = 100;
    private final int UDP_VALID_LEN = 6;
    /**
     * True from a 6-byte datagram until a receive times out; datagrams of other lengths leave it
     * unchanged.
     */
    private volatile boolean _deviceFound = false;
    private volatile InetAddress _ip = null;
    private byte[] _homeID = new byte[UDP_VALID_LEN];
    private byte[] _msg = new byte[MAX_UDP_DATAGRAM_LEN];
    /**
     * Cleared by quit(); the loop notices at its next check, which can come up to one 5 second
     * receive timeout later.
     */
    private volatile boolean _running = true;
    /**
     * Thread that runs run(); it starts as this object and is replaced by a new Thread wrapping
     * this once it has terminated.
     */
    private Thread _thread = this;

    private WifiManager.MulticastLock lock;

    private UDPServer() {
    }

    public synchronized static UDPServer getInstance() {
        return instance;
    }

    /**
     * Only asks the loop to stop and does not wait for the thread; the lock dropped here is
     * created again by the next start.
     */
    public void quit() {
        Common.logWithTID("UDPServer", "stopping ..."); 
        _running = false;


        if (lock != null) {
            if (lock.isHeld()) {
                lock.release();
            }
            lock = null;
        }
    }

    public void start(Context ctx) {
        if (lock == null) {
            // The lock is created once and kept until quit() drops it.
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);            
            lock = wifi.createMulticastLock("UDPwifi");
        }

        // after quit() the loop runs again, on a new thread (a Thread starts only once)
        _running = true;
        if (!_thread.isAlive()) {
            if (_thread.getState() == Thread.State.TERMINATED) {
                _thread = new Thread(this);
            }
            _thread.setDaemon(true);
            _thread.start(); 
        }
    }

    @Override
    public void run() {
        DatagramPacket dp = new DatagramPacket(_msg, _msg.length);
        DatagramSocket ds = null;

        while (_running) {
            // Binding retries once a second until it succeeds or quit() is called, for example
            // while an earlier socket still holds the port.
            while (_running && ds == null) {
                // create DatagramSocket
                try {
                    App.getLogger().debug("[UDPServer] new DatagramSocket ... "); 
                    ds = new DatagramSocket(UDP_SERVER_PORT);
                    // The 5 second timeout turns a silent period into SocketTimeoutException,
                    // which marks the device as not found.
                    ds.setSoTimeout(5 * 1000);
                } catch (SocketException e) {
                    App.getLogger().debug("[UDPServer] SocketException: " + e.getLocalizedMessage());
                    ds = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) { }
                }
            }
            if (!_running) {
                break;
            }


            try {
                // The multicast lock is held only around a single receive.
                lock.acquire();
                ds.receive(dp);

                // Only a datagram of exactly 6 bytes counts; its sender and bytes are copied out
                // of the receive buffer before the next receive overwrites it.
                if (dp.getLength() == UDP_VALID_LEN) {
                    _ip = dp.getAddress();
                    System.arraycopy(_msg, 0, _homeID, 0, UDP_VALID_LEN);
                    _deviceFound = true;
                }
                lock.release();
            } catch (SocketTimeoutException e) {
                _deviceFound = false;
                App.getLogger().debug("[UDPServer] Device not found."); 
            } catch (SocketException e) {
                // Any other socket failure drops the socket, so the inner loop binds a new one on
                // the next pass.
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
                App.getLogger().debug("[UDPServer] SocketException error, close ds, " +
                        "msg: " + e.getLocalizedMessage()); 
            } catch (IOException e) {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
                App.getLogger().debug("[UDPServer] IOException error, close ds, " +
                        "msg: " + e.getLocalizedMessage()); 
            } catch (Exception e) {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
                App.getLogger().debug("[UDPServer] Unexpected error, close ds, " +
                        "msg: " + e.getLocalizedMessage()); 
            } 

            // Releases the lock when an exception skipped the release inside the try.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }

            if (!_running) {
                break;
            }
            try {
                // One second pause between receives.
                Thread.sleep(1000);
            } catch (InterruptedException e) { }     
        }

        // frees the port for the next start
        if (ds != null) {
            ds.close();
        }
        Common.logWithTID("UDPServer", "stopped");
    }

    /**
     * Clears only the address; the found flag stays set, so getIP returns null until the next
     * 6-byte datagram, except on the sdk model.
     */
    public void resetIP() {
        _ip = null;
    }

    public InetAddress getIP() {
        InetAddress addr = null;

        if (_deviceFound) {
            // When Build.MODEL is "sdk", a fixed address is returned instead of the received one.
            if (Build.MODEL.equals("sdk")) {
                try {
                    addr = InetAddress.getByName("192.168.1.103");
                } catch (UnknownHostException e) {
                }
            } else {
                addr = _ip;
            }
        }
        return addr;
    }

    /**
     * Returns the internal array itself, not a copy, so its contents change when the next valid
     * datagram arrives; returns null while no device is found.
     */
    public byte[] getHomeID() {
        return _deviceFound ? _homeID : null;
    }
}
