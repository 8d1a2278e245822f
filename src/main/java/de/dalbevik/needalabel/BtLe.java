/*
 * Opens a Bluetooth LE GATT link to the printer and exchanges raw bytes over one characteristic.
 * verbinden may first find the device with an address-filtered scan. oeffnen then connects,
 * requests a larger MTU, discovers services, picks the characteristic and enables its
 * notifications; each step blocks on a one-shot latch that the GATT callback counts down, and a
 * disconnect counts down every latch so no wait hangs. Outgoing data is split by schreibgroesse
 * and written one packet at a time, serialized by a one-permit semaphore that
 * onCharacteristicWrite releases, while notifications are copied into a queue that lesen drains.
 * Callers connect once, then send, read or abwarten, and finally schliessen.
 */
package de.dalbevik.needalabel;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth-LE-Verbindung zum Drucker: geschrieben wird ohne Antwort auf ein
 * Merkmal, dessen Benachrichtigungen in einer Warteschlange landen, die
 * {@link #lesen} abholt.
 */
public final class BtLe
{
  /** Dienst und Merkmal des Druckers. */
  static final UUID DIENST = UUID.fromString(
    "e7810a71-73ae-499d-8c15-faa9aef0c3f2");
  /**
   * Tried first in merkmalFinden; when the service or this characteristic is missing, the search
   * falls back to characteristic properties.
   */
  static final UUID MERKMAL = UUID.fromString(
    "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
  /**
   * Descriptor that oeffnen writes with ENABLE_NOTIFICATION_VALUE so the printer starts sending
   * notifications.
   */
  private static final UUID CCCD = UUID.fromString(
    "00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Services whose UUID ends with this suffix are skipped by the fallback search in merkmalFinden.
   */
  private static final String NORM_ENDUNG = "-0000-1000-8000-00805f9b34fb";

  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic merkmal;
  /**
   * Notification payloads in arrival order, filled from the GATT callback and drained by lesen.
   */
  private final LinkedBlockingQueue<byte[]> eingang
    = new LinkedBlockingQueue<byte[]>();
  /**
   * One permit means at most one write waits for its onCharacteristicWrite: schreiben takes it,
   * the callback or a disconnect gives it back, and abwarten borrows it briefly.
   */
  private final Semaphore schreibfrei = new Semaphore(1);
  /**
   * Each latch marks one setup step and opens once, by its matching callback or by a disconnect,
   * whichever comes first.
   */
  private final CountDownLatch verbunden = new CountDownLatch(1);
  private final CountDownLatch dienste = new CountDownLatch(1);
  private final CountDownLatch beschrieben = new CountDownLatch(1);
  private final CountDownLatch mtuDa = new CountDownLatch(1);
  /**
   * Set on disconnect or by schliessen; checked after waits because a disconnect also opens the
   * latches.
   */
  private volatile boolean getrennt;
  private volatile int schreibStatus = BluetoothGatt.GATT_SUCCESS;
  /** Ausgehandelte MTU; 23 bis die MTU-Anfrage beantwortet ist. */
  private volatile int mtu = 23;

  private BtLe()
  {
  }

  /**
   * Verbindet mit der Adresse und liefert die offene Verbindung.
   *
   * @param ms so lange wird vorher per LE-Scan nach dem Gerät gesucht; 0: nicht.
   */
  public static BtLe verbinden(Context kontext, String adr, int ms)
    throws IOException
  {
    BluetoothAdapter a = Bruecke.adapter(kontext);
    if(!Bruecke.darfVerbinden(kontext))
      throw new IOException("needalabel darf Bluetooth nicht nutzen – bitte "
        + "„Geräte in der Nähe“ erlauben");
    // The address is trimmed and upper-cased before validation, so " aa:bb:cc:dd:ee:ff " is
    // accepted.
    String norm = adr.trim().toUpperCase();
    if(!BluetoothAdapter.checkBluetoothAddress(norm))
      throw new IOException("ungültige Bluetooth-Adresse " + adr);
    try
     {a.cancelDiscovery();}
    catch(SecurityException ignoriert)
    {}
    // Erst das Gerät aus einem frischen Scan, sonst direkt über die Adresse.
    BluetoothDevice gefunden = finden(a, kontext, norm, ms);
    if(gefunden == null)
      gefunden = a.getRemoteDevice(norm);
    BtLe l = new BtLe();
    try
     {l.oeffnen(kontext, gefunden, norm);}
    catch(IOException | RuntimeException e)
    {
      // On any failure the half-open GATT is closed and the error rethrown as IOException, with
      // SecurityException turned into a permission message and other runtime errors into their
      // toString.
      l.schliessen();
      throw e instanceof SecurityException ? new IOException(
        "Bluetooth-Berechtigung fehlt") : e instanceof IOException ? (IOException)e
          : new IOException(e.toString());
    }
    return l;
  }

  /**
   * Das per LE-Scan gefundene Gerät mit dieser Adresse – oder null nach ms.
   */
  private static BluetoothDevice finden
    (BluetoothAdapter a, Context k, String adr, int ms)
  {
    // Returns null at once when ms is zero or negative, when scanning is not permitted, or when no
    // LE scanner exists.
    if(ms <= 0 || !Bruecke.darfSuchen(k))
      return null;
    BluetoothLeScanner s = a.getBluetoothLeScanner();
    if(s == null)
      return null;
    // The one-element array lets the callback hand the device back; the latch ends the wait at the
    // first result passing the address filter.
    final BluetoothDevice[] gefunden
      = new BluetoothDevice[1];
    final CountDownLatch da = new CountDownLatch(1);
    ScanCallback rueckruf = new ScanCallback()
     {@Override public void onScanResult(int typ, ScanResult ergebnis)
       {
       gefunden[0] = ergebnis.getDevice();
       da.countDown();
     }};
    try
    {
      s.startScan(Collections.singletonList(new ScanFilter.Builder()
        .setDeviceAddress(adr).build()), new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), rueckruf);
      // Scan failures, an invalid filter address and interruption all end in returning whatever
      // was found, possibly null; the finally block stops the scan in every case.
      da.await(ms, TimeUnit.MILLISECONDS);
    }
    catch(SecurityException | IllegalArgumentException | InterruptedException e)
     {}
    finally
    {
      try
       {s.stopScan(rueckruf);}
      catch(Exception ignoriert)
      {}
    }
    return gefunden[0];
  }

  @SuppressLint("MissingPermission")
  private void oeffnen(Context kontext, BluetoothDevice dev,
    String adr) throws IOException
  {
    gatt = dev.connectGatt(kontext.getApplicationContext(), false, rueckruf,
      BluetoothDevice.TRANSPORT_LE);
    if(gatt == null)
      throw new IOException("Bluetooth LE ließ sich nicht öffnen");
    // A disconnect also opens this latch, which is why getrennt is checked right after.
    warten(verbunden, 20000, adr + ": keine Antwort – ist der Drucker an und "
      + "nicht mit der NIIMBOT-App verbunden?");
    if(getrennt)
      throw new IOException("Verbindung zu " + adr + " fehlgeschlagen");
    // If the MTU request is accepted, up to 3 s are spent waiting for onMtuChanged; a refused or
    // failed request keeps mtu at 23, so writes stay at 20 bytes.
    if(gatt.requestMtu(247))
      try
       {mtuDa.await(3, TimeUnit.SECONDS);}
      catch(InterruptedException ignoriert)
      {}
    if(!gatt.discoverServices())
      throw new IOException("Dienste des Druckers ließen sich nicht abfragen");
    // Opens on onServicesDiscovered whatever its status; merkmalFinden then decides whether a
    // usable characteristic exists.
    warten(dienste, 15000, "Der Drucker nennt seine Dienste nicht");
    merkmal = merkmalFinden(gatt);
    if(merkmal == null)
      throw new IOException("Keine passende Bluetooth-Schnittstelle gefunden – "
        + "ist das ein NIIMBOT-Drucker?");
    // Local notification delivery is switched on first, then the descriptor on the printer is
    // written; the API 33 call returns a status code, the older one a boolean.
    if(!gatt.setCharacteristicNotification(merkmal, true))
      throw new IOException("Benachrichtigungen des Druckers ließen sich nicht "
        + "einschalten");
    BluetoothGattDescriptor d = merkmal.getDescriptor(CCCD);
    if(d != null)
    {
      byte[] wert = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
      boolean ok;
      if(Build.VERSION.SDK_INT >= 33)
        ok = gatt.writeDescriptor(d, wert)
          == android.bluetooth.BluetoothStatusCodes.SUCCESS;
      else
        ok = alterDeskriptor(d, wert);
      // Without the descriptor nothing is written, and the wait for onDescriptorWrite happens only
      // when the write was accepted.
      if(ok)
        warten(beschrieben, 5000,
          "Der Drucker bestätigt die Benachrichtigungen nicht");
    }
    // A disconnect during setup opens the waits, so it is checked once more before the link is
    // handed out.
    if(getrennt)
      throw new IOException("Verbindung zu " + adr + " gleich wieder getrennt");
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("MissingPermission")
  private boolean alterDeskriptor(BluetoothGattDescriptor d, byte[] wert)
  {
    // Before API 33 the value travels inside the descriptor object, so it is set before the write.
    d.setValue(wert);
    return gatt.writeDescriptor(d);
  }

  private static BluetoothGattCharacteristic merkmalFinden(BluetoothGatt g)
  {
    BluetoothGattService s = g.getService(DIENST);
    if(s != null && s.getCharacteristic(MERKMAL) != null)
      return s.getCharacteristic(MERKMAL);
    // Fallback: the first characteristic, outside skipped services, that supports both notify and
    // write without response; the order of getServices decides among several.
    for(BluetoothGattService sv: g.getServices())
    {
      if(sv.getUuid().toString().endsWith(NORM_ENDUNG))
        continue; // normierte Dienste (Name, Akku, …) tragen den Drucker nicht.
      for(BluetoothGattCharacteristic m: sv.getCharacteristics())
      {
        int p = m.getProperties();
        if((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
          && (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
          return m;
      }
    }
    return null;
  }

  private void warten(CountDownLatch riegel, int ms, String meldung)
    throws IOException
  {
    try
    {
      // A timeout and an interruption both become IOException with the step-specific message.
      if(!riegel.await(ms, TimeUnit.MILLISECONDS))
        throw new IOException(meldung);
    }
    catch(InterruptedException e)
    {
      throw new IOException(meldung);
    }
  }

  /** Größtes einzelnes Schreiben, mindestens 20 Bytes. */
  public int schreibgroesse()
  {
    // Three bytes of each packet are overhead; example: MTU 247 gives 244-byte writes, the default
    // 23 gives 20.
    return Math.max(20, mtu - 3);
  }

  // ---------- Schreiben ----------

  /**
   * Zerteilt nach {@link #schreibgroesse()} und schreibt der Reihe nach
   * auf das Merkmal. Kommt der Ablauf nicht voran, wird nicht stillschweigend
   * verworfen, sondern gemeldet.
   */
  public void senden(byte[] daten) throws IOException
  {
    // Example: 500 bytes at 244 per write go out as 244, 244 and 12; an empty array sends nothing.
    int portion = schreibgroesse();
    for(int pos = 0; pos < daten.length; pos += portion)
      schreiben(Arrays.copyOfRange(daten, pos,
        Math.min(daten.length, pos + portion)));
  }

  /**
   * Schreibt ein Paket ohne Antwort auf das Merkmal. Vorher wird gewartet, bis
   * der vorige Schreibauftrag über onCharacteristicWrite bestätigt ist; lehnt
   * Android den Auftrag ab, wird bis zu 50-mal erneut versucht.
   */
  private void schreiben(byte[] packet) throws IOException
  {
    // Noch ein offener Write → bis zu 5 s warten, nicht stillschweigend verwerfen.
    for(int versuch = 0; !getrennt; versuch++)
    {
      try
      {
        // The permit is free only once the previous write was confirmed; more than 5 s means the
        // printer takes no more data.
        if(!schreibfrei.tryAcquire(5, TimeUnit.SECONDS))
          throw new IOException("Der Drucker nimmt keine Daten an");
      }
      catch(InterruptedException e)
       {throw new IOException("unterbrochen");}
      if(getrennt) // das Trennen gibt den Semaphor frei und weckt so den Warter.
      {
        schreibfrei.release();
        throw new IOException("Bluetooth-LE-Verbindung getrennt");
      }
      // The previous packet was confirmed with a failure: reported once instead of sending on.
      if(schreibStatus != BluetoothGatt.GATT_SUCCESS)
      {
        schreibStatus = BluetoothGatt.GATT_SUCCESS;
        schreibfrei.release();
        throw new IOException("Der Drucker hat ein Paket nicht angenommen");
      }
      boolean gesetzt;
      try
       {gesetzt = schreibenEinmal(packet);}
      catch(SecurityException e)
      {
        schreibfrei.release();
        throw new IOException("Bluetooth-Berechtigung fehlt");
      }
      // On success the permit stays taken until onCharacteristicWrite releases it, which is what
      // serializes the packets.
      if(gesetzt)
        return;
      // abgelehnt: freigeben, kurz warten, erneut versuchen.
      schreibfrei.release();
      // Rejections retry every 10 ms; the rejection at versuch 50, the 51st attempt, fails the
      // send.
      if(versuch >= 50)
        throw new IOException("Bluetooth ist ausgelastet, Schreiben zum Drucker "
          + "scheitert");
      try
       {Thread.sleep(10);}
      catch(InterruptedException e)
       {throw new IOException("unterbrochen");}
    }
    throw new IOException("Bluetooth-LE-Verbindung getrennt");
  }

  /** Ein einzelner Schreibauftrag auf das eingestellte Merkmal. */
  @SuppressWarnings("deprecation")
  @SuppressLint("MissingPermission")
  private boolean schreibenEinmal(byte[] packet)
  {
    // API 33 passes value and write type in the call and returns a status code; older versions set
    // both on the characteristic object first.
    if(Build.VERSION.SDK_INT >= 33)
      return gatt.writeCharacteristic(merkmal, packet,
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
          == android.bluetooth.BluetoothStatusCodes.SUCCESS;
    merkmal.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    merkmal.setValue(packet);
    return gatt.writeCharacteristic(merkmal);
  }

  // ---------- Lesen ----------

  public byte[] lesen(int ms) throws IOException
  {
    byte[] erste = null;
    // Negative timeouts count as zero, and an interrupt counts as no data.
    try
     {erste = eingang.poll(Math.max(ms, 0), TimeUnit.MILLISECONDS);}
    catch(InterruptedException ignoriert)
    {}
    // No data within the time gives an empty array while connected, and an IOException once
    // disconnected.
    if(erste == null)
    {
      if(getrennt)
        throw new IOException("Bluetooth-LE-Verbindung getrennt");
      return new byte[0];
    }
    // hinterher aufsammeln, was sonst schon angekommen ist.
    ByteArrayOutputStream sammel = new ByteArrayOutputStream();
    // Further notifications already queued are appended without waiting, so one call may return
    // several packets joined.
    sammel.write(erste, 0, erste.length);
    for(byte[] weiter = eingang.poll(); weiter != null;
      weiter = eingang.poll())
      sammel.write(weiter, 0, weiter.length);
    return sammel.toByteArray();
  }

  /** Wartet, bis auch das letzte Paket zum Drucker gereicht ist. */
  public void abwarten(int ms)
  {
    try
    {
      // Taking and at once returning the permit waits until the last write is confirmed or ms
      // pass; a timeout returns silently.
      if(schreibfrei.tryAcquire(Math.max(ms, 0), TimeUnit.MILLISECONDS))
        schreibfrei.release();
    }
    catch(InterruptedException ignoriert)
    {}
  }

  // ---------- Rückruf ----------

  private final BluetoothGattCallback rueckruf = new BluetoothGattCallback()
   {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int neu)
    {
      // Only a successful connect opens verbunden directly; a disconnect opens every latch and the
      // write permit so no waiting thread stays blocked.
      if(neu == BluetoothProfile.STATE_CONNECTED
        && status == BluetoothGatt.GATT_SUCCESS)
        verbunden.countDown();
      else if(neu == BluetoothProfile.STATE_DISCONNECTED)
      {
        getrennt = true;
        verbunden.countDown();
        dienste.countDown();
        beschrieben.countDown();
        mtuDa.countDown();
        schreibfrei.release(); // niemand soll mehr noch auf ein Write warten.
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
      dienste.countDown();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g,
      BluetoothGattDescriptor d, int status)
    {
      beschrieben.countDown();
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int neu, int status)
    {
      // Only a successful change updates mtu; the latch opens either way so oeffnen moves on.
      if(status == BluetoothGatt.GATT_SUCCESS)
        mtu = neu;
      mtuDa.countDown();
    }

    @Override
    public void onCharacteristicWrite
      (BluetoothGatt g, BluetoothGattCharacteristic m, int status)
    {
      // Releasing here lets the next schreiben proceed.
      schreibStatus = status;
      schreibfrei.release();
    }

    @Override
    public void onCharacteristicChanged // Android 12 und älter
      (BluetoothGatt g, BluetoothGattCharacteristic m)
    {
      byte[] wert = m.getValue();
      // The value is copied before queueing, and empty values are dropped.
      if(wert != null && wert.length > 0)
        eingang.add(wert.clone());
    }

    @Override
    public void onCharacteristicChanged // Android 13 und neuer
      (BluetoothGatt g, BluetoothGattCharacteristic m, byte[] wert)
    {
      if(wert != null && wert.length > 0)
        eingang.add(wert.clone());
    }
  };

  public void schliessen()
  {
    // A second call does nothing once gatt is null; getrennt is set so lesen and schreiben report
    // a disconnect afterwards.
    BluetoothGatt g = gatt;
    if(g == null)
      return;
    try
    {
      g.disconnect();
      g.close();
    }
    catch(SecurityException ignoriert)
    {}
    getrennt = true;
    gatt = null;
  }
}
