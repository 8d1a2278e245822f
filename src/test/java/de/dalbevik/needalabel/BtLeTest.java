/*
 * Tests BtLe against the Drucker printer: refusal without permission or with a bad address,
 * connecting with and without a scan, sending in packets and reading the echo, the fallback
 * characteristic, a link dropped by the printer, and use after schliessen. Drucker grants MTU 247,
 * echoes each written packet as a notification, and keeps each packet in geschrieben.
 */
package de.dalbevik.needalabel;

import static de.dalbevik.needalabel.BrueckeTest.ADR;
import static de.dalbevik.needalabel.BrueckeTest.erlauben;
import static de.dalbevik.needalabel.BrueckeTest.fehler;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtLeTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private Drucker drucker;

  @Before
  public void vorbereiten()
  {
    drucker = new Drucker("Drucker", ADR);
  }

  @Test
  public void verweigertOhneBerechtigungUndBeiFalscherAdresse()
  {
    assertEquals("needalabel darf Bluetooth nicht nutzen – bitte „Geräte in der Nähe“ erlauben",
      fehler(app, ADR));
    erlauben();
    // With permission granted, an address with only two parts is rejected and named in the
    // message.
    assertEquals("ungültige Bluetooth-Adresse 12:34", fehler(app, "12:34"));
  }

  @Test
  public void verbindenOhneUndMitScan() throws IOException
  {
    erlauben();
    // Surrounding spaces and lower-case hex digits are accepted; with MTU 247 granted,
    // schreibgroesse reports 244.
    BtLe l = BtLe.verbinden(app, " 12:34:56:78:9a:bc ", 0);
    assertEquals(244, l.schreibgroesse());
    l.schliessen();
    // Der Scan findet den Drucker sofort, statt die ganze Zeit zu warten.
    long anfang = System.nanoTime();
    l = BtLe.verbinden(app, ADR, 5000);
    // With a 5000 ms scan time the call returns within 4 s, because the scan finds the printer
    // straight away.
    assertTrue(System.nanoTime() - anfang < 4_000_000_000L);
    assertEquals(244, l.schreibgroesse());
  }

  @Test
  public void sendenInStueckenUndLesen() throws IOException
  {
    erlauben();
    BtLe l = BtLe.verbinden(app, ADR, 0);
    byte[] daten = new byte[500];
    for(int i = 0; i < daten.length; i++)
      daten[i] = (byte)i;
    l.senden(daten);
    l.abwarten(1000);
    // 500 bytes at 244 per packet give 244 + 244 + 12; the third packet starts at index 488, which
    // the byte cast turns into 232.
    assertEquals(3, drucker.geschrieben.size());
    assertEquals(244, drucker.geschrieben.get(0).length);
    assertEquals(244, drucker.geschrieben.get(1).length);
    assertArrayEquals(new byte[]{(byte)232, (byte)233}, java.util.Arrays.copyOf(
      drucker.geschrieben.get(2), 2));
    // Die drei Rückmeldungen kommen zusammengefügt zurück, danach nichts mehr.
    assertArrayEquals(daten, l.lesen(100));
    // After the three echoes have been read, lesen returns an empty array once its 10 ms are up.
    assertEquals(0, l.lesen(10).length);
  }

  @Test
  public void ersatzMerkmalNurAusserhalbDerNormdienste() throws IOException
  {
    erlauben();
    drucker.dienst = UUID.fromString("11111111-2222-3333-4444-555555555555");
    drucker.merkmal = UUID.fromString("11111111-2222-3333-4444-666666666666");
    // A service and characteristic outside the standard base UUID are accepted as a fallback, and
    // writing reaches the printer.
    BtLe.verbinden(app, ADR, 0).senden(new byte[]{1, 2});
    assertArrayEquals(new byte[]{1, 2}, drucker.geschrieben.get(0));
    drucker.dienst = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    // Once the service UUID has the standard base form, no matching interface is found and
    // connecting fails.
    assertTrue(fehler(app, ADR).startsWith("Keine passende Bluetooth-Schnittstelle gefunden"));
  }

  @Test
  public void lesenNachDemTrennenDesDruckers() throws IOException
  {
    erlauben();
    BtLe l = BtLe.verbinden(app, ADR, 0);
    drucker.trennen();
    try
    {
      // After the printer drops the link, lesen throws instead of waiting for data.
      l.lesen(10);
      fail();
    }
    catch(IOException e)
     {assertEquals("Bluetooth-LE-Verbindung getrennt", e.getMessage());}
  }

  @Test
  public void nachSchliessenKeinSenden() throws IOException
  {
    erlauben();
    BtLe l = BtLe.verbinden(app, ADR, 0);
    l.schliessen();
    // Closing twice does not throw; a later senden throws, and nothing reaches the printer.
    l.schliessen();
    try
    {
      l.senden(new byte[]{1});
      fail();
    }
    catch(IOException e)
     {assertEquals("Bluetooth-LE-Verbindung getrennt", e.getMessage());}
    assertTrue(drucker.geschrieben.isEmpty());
  }
}
