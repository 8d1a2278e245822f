/*
 * Stand-in for the label printer, a Bluetooth device that the tests and the runner (Starter) can't
 * have: built on Robolectric's Bluetooth shadows, not a real printer. It switches the adapter on
 * and grants nothing. The printer is bonded, shows up in LE scans with its name in the scan record,
 * is announced while a classic discovery runs, and on connectGatt offers one service with a
 * notify + write-without-response characteristic and its 0x2902 descriptor, granting MTU 247.
 * Each packet written to it is kept in order and comes back to the app as a notification of the
 * same bytes. trennen() drops the link as a printer switched off would.
 */
package de.dalbevik.needalabel;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Ein Drucker zum Ausprobieren, ohne echtes Gerät. */
public final class Drucker
{
  /** Dienst und Merkmal, unter denen der Drucker schreibt und meldet. */
  public UUID dienst = BtLe.DIENST;
  public UUID merkmal = BtLe.MERKMAL;
  /** Alles, was die App geschrieben hat, je Paket, in Reihenfolge. */
  public final List<byte[]> geschrieben
    = Collections.synchronizedList(new ArrayList<byte[]>());

  private final Context app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter
    = app.getSystemService(BluetoothManager.class).getAdapter();
  private final Handler haupt = new Handler(Looper.getMainLooper());
  private final BluetoothDevice geraet;
  private final String adresse;
  private BluetoothGatt gatt;

  public Drucker(String name, String adresse)
  {
    this.adresse = adresse;
    shadowOf(adapter).setEnabled(true);
    geraet = adapter.getRemoteDevice(adresse);
    shadowOf(geraet).setName(name);
    shadowOf(adapter).setBondedDevices(Collections.singleton(geraet));
    // Werbung: Länge, Typ 0x09 (vollständiger Name), Name.
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    byte[] werbung = new byte[n.length + 2];
    werbung[0] = (byte)(n.length + 1);
    werbung[1] = 0x09;
    System.arraycopy(n, 0, werbung, 2, n.length);
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(geraet,
      ScanRecord.parseFromBytes(werbung), -50, 0));
    shadowOf(geraet).setGattConnectionInterceptor(g -> annehmen(g));
    haupt.postDelayed(this::melden, 1000);
  }

  /** Läuft eine klassische Suche, meldet sich der Drucker, und sie endet. */
  private void melden()
  {
    if(adapter.isDiscovering())
    {
      app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, geraet));
      adapter.cancelDiscovery();
      app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
    haupt.postDelayed(this::melden, 1000);
  }

  private void annehmen(BluetoothGatt g)
  {
    BluetoothGattService s = new BluetoothGattService(dienst,
      BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic m = new BluetoothGattCharacteristic(merkmal,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY
        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE);
    m.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(
      "00002902-0000-1000-8000-00805f9b34fb"),
      BluetoothGattDescriptor.PERMISSION_WRITE));
    s.addCharacteristic(m);
    ShadowBluetoothGatt sg = shadowOf(g);
    sg.addDiscoverableService(s);
    sg.allowCharacteristicNotification(m);
    sg.setGattCallback(new Echo(sg.getGattCallback()));
    gatt = g;
    sg.notifyConnection(adresse);
  }

  /** Der Drucker schaltet ab: die App erfährt, dass die Verbindung getrennt ist. */
  public void trennen()
  {
    shadowOf(gatt).notifyDisconnection(adresse);
  }

  /** Reicht alles an die App weiter, gewährt MTU 247 und meldet Geschriebenes zurück. */
  private final class Echo extends BluetoothGattCallback
  {
    private final BluetoothGattCallback app;

    Echo(BluetoothGattCallback app)
    {
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int neu)
    {
      app.onConnectionStateChange(g, status, neu);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d,
      int status)
    {
      app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int neu, int status)
    {
      app.onMtuChanged(g, Math.min(neu, 247), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g,
      BluetoothGattCharacteristic d, int status)
    {
      byte[] wert = d.getValue().clone();
      geschrieben.add(wert);
      app.onCharacteristicWrite(g, d, status);
      app.onCharacteristicChanged(g, d, wert);
    }
  }
}
