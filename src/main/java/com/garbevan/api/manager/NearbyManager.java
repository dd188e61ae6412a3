/*
 * Advertises an RFCOMM service named after the current user's username. A background thread
 * accepts Bluetooth connections and collects them in a list that callers read through getMembers.
 */
package com.garbevan.api.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local match room over Bluetooth, hosted by the current user.
 */
public class NearbyManager {

    /**
     * A fixed service UUID; a client must connect with this same value to reach the room.
     */
    private static final UUID ROOM_UUID = UUID.fromString("6d6f6775-6d6f-6e32-8000-00805f9b34fb");
    /**
     * Copy-on-write, so the accept thread can add sockets while other threads iterate getMembers
     * without a ConcurrentModificationException.
     */
    private final List<BluetoothSocket> mMembers = new CopyOnWriteArrayList<BluetoothSocket>();

    /**
     * Opens an RFCOMM server socket and accepts players on a background thread until it closes.
     */
    public void createRoom() {
        try {
            final BluetoothServerSocket serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
                    "Room of " + GarbevanController.getInstance().getCurrentUser().getUsername(), ROOM_UUID);
            PNLog.i(LogFilter.SOCIAL, "Room created.");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // accept blocks until a client connects; the loop ends only when accept
                        // throws an IOException, such as after the server socket is closed.
                        while (true) {
                            BluetoothSocket socket = serverSocket.accept();
                            mMembers.add(socket);
                            PNLog.i(LogFilter.SOCIAL, "A player joined the room: " + socket.getRemoteDevice().getAddress());
                        }
                    } catch (IOException e) {
                        PNLog.i(LogFilter.SOCIAL, "Room closed.");
                    }
                }
            }).start();
        } catch (IOException e) {
            // Failure to open the listening socket is only logged, and no accept thread starts.
            PNLog.e(e);
        }
    }

    public List<BluetoothSocket> getMembers() {
        return mMembers;
    }
}
