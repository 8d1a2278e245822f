/*
 * Gives activities access to Bluetooth for the printer: it fetches an enabled adapter, checks and
 * requests the runtime permissions for the current API level, opens links, and searches for
 * devices. A search started by sucheStarten runs in one of two ways. One is an LE scan that the
 * main-thread handler stops after 10 seconds. The other lists bonded devices and then runs classic
 * discovery, whose results arrive through a receiver registered once on the application context.
 * Both paths feed merken, which keeps one entry per address in a shared static list; callers then
 * poll ergebnisse and laeuft, and sucheBeenden stops both kinds of search.
 */
package de.dalbevik.needalabel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bluetooth-Zugang für den Drucker: Adapter, Berechtigungen, Gerätesuche
 * (klassisch und Bluetooth LE) und das Öffnen von Links.
 */
public final class Bruecke
{
  /** Treffer der letzten Suche, je «Name&#9;AA:BB:CC:DD:EE:FF». */
  private static final ArrayList<String> gefunden = new ArrayList<String>();
  /**
   * Set while a scan or discovery is believed to run; volatile because laeuft() reads it without
   * the class lock, while the receiver and the handler callback write it from other paths.
   */
  private static volatile boolean laeuft;
  /**
   * Created and registered on the first classic search; later searches reuse it because
   * sucheStarten only registers while this is null.
   */
  private static BroadcastReceiver empfaenger;
  /**
   * Callback and scanner of the running LE scan, both non-null only between a successful leStarten
   * and the next leBeenden; klassischFertig treats a non-null scanner as an LE scan still in
   * progress.
   */
  private static ScanCallback leRueckruf;
  private static BluetoothLeScanner leScanner;

  /**
   * Main-thread handler that runs leEnde, so an LE scan stops 10 seconds after it started unless
   * leBeenden removes the pending callback first.
   */
  private static final Handler haupt = new Handler(Looper.getMainLooper());
  private static final Runnable leEnde = () -> leBeenden();

  private Bruecke()
  {
  }

  /**
   * Throws IOException with a message meant for the user when the service or adapter is missing or
   * Bluetooth is off, so sucheStarten can return getMessage() directly.
   */
  static BluetoothAdapter adapter(Context kontext) throws IOException
  {
    BluetoothManager mgr = (BluetoothManager)kontext.getSystemService(
      Context.BLUETOOTH_SERVICE);
    BluetoothAdapter a = mgr == null ? null : mgr.getAdapter();
    if(a == null)
      throw new IOException("Dieses Gerät hat kein Bluetooth");
    if(!a.isEnabled())
      throw new IOException("Bluetooth ist ausgeschaltet");
    return a;
  }

  // ---------- Berechtigungen ----------

  private static boolean hat(Context kontext, String recht)
  {
    return kontext.checkSelfPermission(recht)
      == PackageManager.PERMISSION_GRANTED;
  }

  private static String[] rechte()
  {
    // API 31 and up use the nearby-devices permissions; older versions ask for fine location
    // instead.
    if(Build.VERSION.SDK_INT >= 31)
      return new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
        android.Manifest.permission.BLUETOOTH_SCAN};
    return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
  }

  public static boolean darfVerbinden(Context kontext)
  {
    // Below API 31 there is no separate connect permission, so connecting counts as allowed.
    return Build.VERSION.SDK_INT < 31
      || hat(kontext, android.Manifest.permission.BLUETOOTH_CONNECT);
  }

  public static boolean darfSuchen(Context kontext)
  {
    if(Build.VERSION.SDK_INT >= 31)
      return hat(kontext, android.Manifest.permission.BLUETOOTH_SCAN);
    return hat(kontext, android.Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public static void anfragen(Activity act)
  {
    String[] rechte = rechte();
    boolean alle = true;
    for(String r: rechte)
      if(!hat(act, r))
        alle = false;
    // The request is made only when at least one permission is missing; it runs on the UI thread
    // with request code 1 and is not awaited, so callers have to check again later.
    if(!alle)
      act.runOnUiThread(() -> act.requestPermissions(rechte, 1));
  }

  /**
   * Einen Link im Browser öffnen ({@link android.app.Activity#startActivity}),
   * auf dem Hauptfaden. Geht das nicht, sagt es eine Einblendung.
   */
  public static void oeffnen(Activity act, String url)
  {
    act.runOnUiThread(() ->
    {
      try
      {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The link opens in its own task; failures become a short toast instead of an exception,
        // with ActivityNotFoundException caught before the general RuntimeException.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
      }
      catch(ActivityNotFoundException e)
       {Toast.makeText(act, "Kein Programm zum Öffnen von Links gefunden.",
        Toast.LENGTH_SHORT).show();}
      catch(RuntimeException e)
       {Toast.makeText(act, "Link lässt sich nicht öffnen: " + e.getMessage(),
        Toast.LENGTH_SHORT).show();}
    });
  }

  // ---------- Suche ----------

  /**
   * Sucht Drucker. Liefert "" oder eine Meldung für die Anzeige, etwa
   * Berechtigung erteilen oder Bluetooth einschalten. {@link #ergebnisse()}
   * liefert danach die Geräte, und {@link #laeuft()} klärt, ob noch gesucht wird.
   *
   * @param le true: nur Bluetooth LE suchen;
   *           false: gekoppelte Geräte und klassische Suche.
   */
  public static synchronized String sucheStarten(Activity act, boolean le)
  {
    BluetoothAdapter a;
    try
     {a = adapter(act);}
    catch(IOException e)
     {return e.getMessage();}
    // Permissions are checked only after the adapter, so a missing grant triggers a request and
    // returns a hint instead of starting any search.
    if(!darfSuchen(act) || !darfVerbinden(act))
    {
      anfragen(act);
      return "Bitte erst „Geräte in der Nähe“ erlauben, dann noch einmal suchen.";
    }
    // Each search starts from an empty list, so ergebnisse() shows only devices from this search.
    gefunden.clear();
    if(le)
    {
      // A classic discovery still running is cancelled, so its finds stay out of the LE results.
      try
       {a.cancelDiscovery();}
      catch(SecurityException ignoriert)
      {}
      return leStarten(a);
    }
    // Erst die schon gekoppelten Geräte, dann die klassische Suche.
    leBeenden();
    // Any LE scan is stopped first; bonded devices are listed right away, and a SecurityException
    // just leaves them out.
    try
    {for(BluetoothDevice d: a.getBondedDevices())
      merken(d);}
    catch(SecurityException ignoriert)
    {}
    if(empfaenger == null)
    {
      // Collects ACTION_FOUND devices and hands ACTION_DISCOVERY_FINISHED to klassischFertig;
      // registering on the application context keeps it independent of the activity.
      empfaenger = new BroadcastReceiver()
       {@Override public void onReceive(Context c, Intent i)
         {
         if(BluetoothDevice.ACTION_FOUND.equals(i.getAction()))
         {
           BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
           if(d != null)
             merken(d);
         }
         else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(i.getAction()))
           klassischFertig(c);
       }};
      IntentFilter f = new IntentFilter();
      f.addAction(BluetoothDevice.ACTION_FOUND);
      f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      Context app = act.getApplicationContext();
      // From API 33 registerReceiver needs an explicit export flag.
      if(Build.VERSION.SDK_INT >= 33)
        app.registerReceiver(empfaenger, f, Context.RECEIVER_EXPORTED);
      else
        app.registerReceiver(empfaenger, f);
    }
    try
    {
      // A running discovery is cancelled before a fresh one starts; the boolean from
      // startDiscovery becomes laeuft, and false turns into the returned message.
      a.cancelDiscovery();
      laeuft = a.startDiscovery();
    }
    catch(SecurityException e)
     {return "Bluetooth-Berechtigung fehlt";}
    return laeuft ? ""
      : "Die Bluetooth-Suche ließ sich nicht starten";
  }

  /**
   * Ende der klassischen Suche. Läuft noch ein LE-Scan oder wird schon wieder
   * gesucht, bleibt die Suche als laufend gemeldet.
   */
  private static synchronized void klassischFertig(Context kontext)
  {
    // Returns early while an LE scan is registered, or when the adapter is discovering again after
    // a restart, so laeuft stays true; an adapter error falls through to clearing laeuft.
    if(leScanner != null) // fertig ist erst, wenn auch LE beendet ist.
      return;
    try
     {if(adapter(kontext).isDiscovering())
       return;} // ein Neustart hat übernommen.
    catch(Exception ignoriert)
    {}
    laeuft = false;
  }

  private static String leStarten(BluetoothAdapter a)
  {
    // Stops a previous LE scan and cancels its timer first, so only one scan callback is
    // registered at a time.
    leBeenden();
    BluetoothLeScanner s = a.getBluetoothLeScanner();
    if(s == null)
      return "Bluetooth LE ist nicht verfügbar";
    ScanCallback rueckruf = new ScanCallback()
     {@Override public void onScanResult(int typ, ScanResult ergebnis)
       {
       // Prefers the advertised name from the scan record; merken falls back to the device name
       // when that is null or empty.
       String name = ergebnis.getScanRecord() == null ? null
         : ergebnis.getScanRecord().getDeviceName();
       merken(ergebnis.getDevice(), name);
     }};
    try
    {
      // Null filters scan for every LE device. State is stored only after startScan succeeds, so a
      // SecurityException leaves leScanner null.
      s.startScan(null, new ScanSettings.Builder().setScanMode(
        ScanSettings.SCAN_MODE_LOW_LATENCY).build(), rueckruf);
    }
    catch(SecurityException e)
     {return "Bluetooth-Berechtigung fehlt";}
    leScanner = s;
    leRueckruf = rueckruf;
    laeuft = true;
    // After 10000 ms leEnde runs on the main thread, which calls leBeenden and clears laeuft.
    haupt.postDelayed(leEnde, 10000);
    return "";
  }

  private static synchronized void leBeenden()
  {
    // Clears the pending timer, stops the scan with the same callback that started it while
    // ignoring any exception, and resets all LE state including laeuft.
    haupt.removeCallbacks(leEnde);
    BluetoothLeScanner s = leScanner;
    ScanCallback rueckruf = leRueckruf;
    if(s != null && rueckruf != null)
    {
      try
       {s.stopScan(rueckruf);}
      catch(Exception ignoriert)
      {}
    }
    leScanner = null;
    leRueckruf = null;
    laeuft = false;
  }

  private static void merken(BluetoothDevice d)
  {
    merken(d, null);
  }

  private static synchronized void merken
    (BluetoothDevice d, String name)
  {
    // An empty or missing name is replaced by the device name, which may throw without permission
    // and then counts as unknown.
    if(name == null || name.isEmpty())
    {
      try
       {name = d.getName();}
      catch(SecurityException ignoriert)
       {name = null;}
    }
    // Ein Eintrag je Adresse. Ein späterer Fund mit Namen ersetzt den
    // bisherigen Eintrag, einer ohne Namen lässt ihn stehen.
    String adr = d.getAddress();
    // Example: a first nameless find of AA:BB:CC:DD:EE:FF stores a tab plus the address; a later
    // find named P1 replaces it with P1, tab, address, while another nameless find leaves that
    // unchanged.
    String eintrag = (name == null ? "" : name) + "\t" + adr;
    for(int i = 0; i < gefunden.size(); i++)
      if(gefunden.get(i).endsWith("\t" + adr))
      {
        if(name != null)
          gefunden.set(i, eintrag);
        return;
      }
    gefunden.add(eintrag);
  }

  public static synchronized String[] ergebnisse()
  {
    // Copies the list under the class lock, so callers get a snapshot while callbacks keep adding.
    return gefunden.toArray(new String[0]);
  }

  public static boolean laeuft()
  {
    return laeuft;
  }

  public static void sucheBeenden(Context kontext)
  {
    // Stops LE scan and classic discovery alike; adapter errors are ignored and laeuft is cleared
    // regardless.
    leBeenden();
    try
     {adapter(kontext).cancelDiscovery();}
    catch(Exception ignoriert)
    {}
    laeuft = false;
  }
}
