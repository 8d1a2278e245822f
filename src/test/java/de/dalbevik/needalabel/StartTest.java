/*
 * Drives the real Start screen through Starter's steps with a Drucker printer present and checks
 * the text it shows: search, tap the first entry, send hex and see the same bytes echoed, then
 * disconnect. A second test checks that an empty hex field sends nothing.
 */
package de.dalbevik.needalabel;

import static de.dalbevik.needalabel.BrueckeTest.ADR;
import static de.dalbevik.needalabel.Starter.bildschirm;
import static de.dalbevik.needalabel.Starter.schritt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  /**
   * Field initializers run in order, so the printer exists before Starter.starten builds the
   * activity.
   */
  private final Drucker drucker = new Drucker("Drucker", ADR);
  private final Start a = Starter.starten(drucker);

  @Test
  public void suchenVerbindenSendenTrennen() throws Exception
  {
    schritt(a, "tippe LE-Suche");
    assertTrue(bildschirm(a).contains("1: Drucker\t" + ADR));
    schritt(a, "eintrag 1");
    assertTrue(bildschirm(a).contains("Verbunden mit " + ADR + ", 244 Bytes je Paket"));
    schritt(a, "hex 1b 40");
    schritt(a, "tippe Senden");
    // Drucker echoes each written packet, so the bytes that were sent come back as the received
    // hex.
    assertTrue(bildschirm(a).contains("Empfangen: 1b 40"));
    schritt(a, "tippe Trennen");
    schritt(a, "tippe Senden");
    // After Trennen the connection is null, so senden stops before sending.
    assertTrue(bildschirm(a).contains("Nicht verbunden"));
  }

  @Test
  public void leeresFeldWirdNichtGesendet() throws Exception
  {
    schritt(a, "tippe LE-Suche");
    schritt(a, "eintrag 1");
    schritt(a, "tippe Senden");
    assertTrue(bildschirm(a).contains("Bitte Bytes in Hex eingeben"));
    // The format check in senden refuses the empty field, so the printer receives no packet.
    assertEquals(0, drucker.geschrieben.size());
  }
}
