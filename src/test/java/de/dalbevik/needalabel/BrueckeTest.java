/*
 * Tests Bruecke under Robolectric against a Drucker printer that each test builds fresh, with a
 * plain Activity to ask for permissions and start activities. The tests cover permission requests,
 * an LE search that finds the printer and stops after ten seconds, a classic search that keeps one
 * entry per address, stopping both kinds of search, the messages for a switched-off or missing
 * adapter, and opening links. The static helpers ADR, erlauben and fehler are shared with
 * BtLeTest.
 */
package de.dalbevik.needalabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrueckeTest
{
  /**
   * Address of the printer in every test here and in BtLeTest and StartTest.
   */
  static final String ADR = "12:34:56:78:9A:BC";
  private final Application app = RuntimeEnvironment.getApplication();
  private Drucker drucker;
  private Activity act;

  @Before
  public void vorbereiten() throws Exception
  {
    // Jeder Test ist ein neuer Prozess: der Empfänger gehört zur Anwendung des vorigen Tests.
    Field f = Bruecke.class.getDeclaredField("empfaenger");
    f.setAccessible(true);
    // Clearing the static field means each test starts with no receiver left over from an earlier
    // test's application.
    f.set(null, null);
    // Built before the activity, so the adapter is already on, the printer is bonded and an LE
    // scan result is ready when the test begins.
    drucker = new Drucker("Drucker", ADR);
    act = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void aufraeumen()
  {
    // Ends any search a test left running, because Bruecke keeps its search state across tests.
    Bruecke.sucheBeenden(app);
  }

  static void erlauben()
  {
    // Grants the same two permissions that sucheStarten asks for in ohneBerechtigungWirdGefragt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
  }

  private BluetoothAdapter adapter()
  {
    return app.getSystemService(BluetoothManager.class).getAdapter();
  }

  private static void idle(int sekunden)
  {
    // Advances the main looper's clock, so delayed posts such as the end of a search or Drucker's
    // one-second announcement run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sekunden));
  }

  @Test
  public void ohneBerechtigungWirdGefragt()
  {
    assertFalse(Bruecke.darfSuchen(app));
    assertFalse(Bruecke.darfVerbinden(app));
    // Without permissions, sucheStarten returns a message instead of "", asks for both permissions
    // with request code 1, and starts no search.
    assertEquals("Bitte erst „Geräte in der Nähe“ erlauben, dann noch einmal suchen.",
      Bruecke.sucheStarten(act, true));
    ShadowActivity.PermissionsRequest anfrage = shadowOf(act).getLastRequestedPermission();
    assertEquals(1, anfrage.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_SCAN}, anfrage.requestedPermissions);
    assertFalse(Bruecke.laeuft());
    erlauben();
    assertTrue(Bruecke.darfSuchen(app));
    assertTrue(Bruecke.darfVerbinden(app));
  }

  @Test
  public void leSucheFindetDruckerUndEndetNachZehnSekunden()
  {
    erlauben();
    // An empty string means the search started; the printer is listed at once because the shadow
    // scanner delivers its result straight away.
    assertEquals("", Bruecke.sucheStarten(act, true));
    assertArrayEquals(new String[]{"Drucker\t" + ADR}, Bruecke.ergebnisse());
    assertTrue(Bruecke.laeuft());
    idle(9);
    assertTrue(Bruecke.laeuft());
    // Still running at 9 s, stopped at 10 s, and the LE scan callback has been removed.
    idle(1);
    assertFalse(Bruecke.laeuft());
    assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  private void fund(BluetoothDevice d)
  {
    // Sends the broadcast a classic discovery would send, then idles the looper so Bruecke's
    // receiver handles it before the assertions.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void klassischeSucheEinEintragJeAdresse()
  {
    erlauben();
    assertEquals("", Bruecke.sucheStarten(act, false));
    // Gekoppelt: sofort in der Liste.
    assertArrayEquals(new String[]{"Drucker\t" + ADR}, Bruecke.ergebnisse());
    assertTrue(Bruecke.laeuft());
    BluetoothDevice d = adapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
    fund(d);
    // A device with no name is listed with an empty part before the tab.
    assertEquals("\tAA:BB:CC:DD:EE:01", Bruecke.ergebnisse()[1]);
    shadowOf(d).setName("Zweiter");
    fund(d);
    shadowOf(d).setName(null);
    // Finding the same address again updates its entry instead of adding one, and a later null
    // name keeps "Zweiter".
    fund(d);
    assertArrayEquals(new String[]{"Drucker\t" + ADR, "Zweiter\tAA:BB:CC:DD:EE:01"},
      Bruecke.ergebnisse());
    // Der Drucker meldet sich, dann endet die Suche.
    idle(1);
    // After one second Drucker announces itself and ends discovery; the list stays at two because
    // the printer's address is already there.
    assertFalse(Bruecke.laeuft());
    assertEquals(2, Bruecke.ergebnisse().length);
  }

  @Test
  public void sucheBeendenHaeltBeideArtenAn()
  {
    erlauben();
    Bruecke.sucheStarten(act, true);
    Bruecke.sucheBeenden(act);
    assertFalse(Bruecke.laeuft());
    assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    Bruecke.sucheStarten(act, false);
    assertTrue(adapter().isDiscovering());
    Bruecke.sucheBeenden(act);
    assertFalse(Bruecke.laeuft());
    assertFalse(adapter().isDiscovering());
  }

  static String fehler(Context kontext, String adr)
  {
    try
    {
      BtLe.verbinden(kontext, adr, 0);
      return null;
    }
    catch(IOException e)
     {return e.getMessage();}
  }

  @Test
  public void meldungenOhneOderMitAusgeschaltetemBluetooth()
  {
    erlauben();
    shadowOf(adapter()).setEnabled(false);
    assertEquals("Bluetooth ist ausgeschaltet", Bruecke.sucheStarten(act, true));
    assertEquals("Bluetooth ist ausgeschaltet", fehler(act, ADR));
    // Bruecke and BtLe report the same message for a switched-off adapter and for a device without
    // Bluetooth.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals("Dieses Gerät hat kein Bluetooth", Bruecke.sucheStarten(act, false));
    assertEquals("Dieses Gerät hat kein Bluetooth", fehler(act, ADR));
  }

  @Test
  public void linkOeffnen()
  {
    Bruecke.oeffnen(act, "http://example.org/");
    Intent i = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("http://example.org/", i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // From here on Robolectric starts only activities that resolve, so the second call finds no
    // viewer and shows a toast.
    shadowOf(app).checkActivities(true);
    Bruecke.oeffnen(act, "http://example.org/");
    assertEquals("Kein Programm zum Öffnen von Links gefunden.",
      ShadowToast.getTextOfLatestToast());
  }
}
