/*
 * Checks that a successful discoverable request makes the game host a Bluetooth room and that a
 * connecting device joins the nearby manager's members.
 */
package jp.co.belvatia.mogumon2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.garbevan.GarbevanController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

@Config(shadows = NearbyTest.Bt.class)
public class NearbyTest extends SdkTest {

    @Implements(BluetoothAdapter.class)
    public static class Bt extends ShadowBluetoothAdapter {
        /**
         * Holds the last listening socket opened, so the test can make a device connect to it.
         */
        static BluetoothServerSocket room;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return room = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Test
    public void resultHostsRoomThatPlayersJoin() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        a.startActivityForResult(i, 300);
        // Delivers a non-zero result for this request; Bt.room being set afterwards shows that
        // this result opened the listening socket.
        shadowOf(a).receiveResult(i, 120, null);
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothServerSocket) Shadow.extract(Bt.room)).deviceConnected(d);
        List<BluetoothSocket> m = GarbevanController.getInstance().getNearbyManager().getMembers();
        waitFor(() -> m.size() == 1);
        assertEquals(d, m.get(0).getRemoteDevice());
    }
}
