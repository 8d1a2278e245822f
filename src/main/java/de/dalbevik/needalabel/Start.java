/*
 * The app's start: one screen that joins Bruecke and BtLe. Its buttons start an LE or a classic
 * search or stop it; the list shows Bruecke.ergebnisse() while the search runs, and tapping an
 * entry connects with BtLe.verbinden on a worker thread. Bytes typed in hex are sent to the
 * printer, and what it answers is shown in hex. Views are built in code, so no layouts are needed.
 */
package de.dalbevik.needalabel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

/** Startbildschirm: Drucker suchen, verbinden, Bytes senden und lesen. */
public final class Start extends Activity
{
  /**
   * Status line for progress, success and IOException messages, written from both the main and
   * worker threads via melden.
   */
  private TextView zustand;
  private TextView suche;
  private TextView empfangen;
  private EditText hex;
  /**
   * Rows from Bruecke.ergebnisse(), each "name\taddress"; the tapped row's text goes to verbinden.
   */
  private ArrayAdapter<String> liste;
  /**
   * Volatile because verbinden sets it on a worker thread while senden and trennen read it on the
   * main thread.
   */
  private volatile BtLe verbindung;
  /** Der zuletzt gestartete Arbeitsfaden (Verbinden oder Senden). */
  Thread arbeit;
  private final Handler haupt = new Handler(Looper.getMainLooper());
  /**
   * One shared instance, so removeCallbacks can find the runnable that auffrischen posted.
   */
  private final Runnable auffrischen = () -> auffrischen();

  /** Ein Schritt, der außerhalb des Hauptfadens läuft. */
  private interface Schritt
  {
    void tun() throws IOException;
  }

  @Override
  protected void onCreate(Bundle zustandAlt)
  {
    super.onCreate(zustandAlt);
    LinearLayout spalte = new LinearLayout(this);
    spalte.setOrientation(LinearLayout.VERTICAL);
    LinearLayout knoepfe = new LinearLayout(this);
    knoepfe.addView(knopf("LE-Suche", v -> suchen(true)));
    knoepfe.addView(knopf("Klassisch", v -> suchen(false)));
    knoepfe.addView(knopf("Stopp", v ->
    {
      Bruecke.sucheBeenden(this);
      // Refreshing after the stop shows "Keine Suche", and because laeuft is now false the refresh
      // loop does not post again.
      auffrischen();
    }));
    spalte.addView(knoepfe);
    zustand = new TextView(this);
    zustand.setText("Bereit");
    suche = new TextView(this);
    spalte.addView(zustand);
    spalte.addView(suche);
    hex = new EditText(this);
    hex.setHint("Bytes in Hex, etwa 1b 40");
    spalte.addView(hex);
    LinearLayout senden = new LinearLayout(this);
    senden.addView(knopf("Senden", v -> senden()));
    senden.addView(knopf("Trennen", v -> trennen()));
    spalte.addView(senden);
    empfangen = new TextView(this);
    spalte.addView(empfangen);
    liste = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    ListView lv = new ListView(this);
    lv.setAdapter(liste);
    lv.setOnItemClickListener((eltern, v, pos, id) -> verbinden(liste.getItem(pos)));
    // Height 0 with weight 1 lets the list take the space left below the other views.
    spalte.addView(lv, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(spalte);
    Bruecke.anfragen(this);
  }

  private Button knopf(String text, View.OnClickListener tun)
  {
    Button b = new Button(this);
    b.setText(text);
    b.setOnClickListener(tun);
    return b;
  }

  private void suchen(boolean le)
  {
    String meldung = Bruecke.sucheStarten(this, le);
    // An empty string from sucheStarten means the search started; any other string is an error or
    // permission message shown as is.
    zustand.setText(meldung.isEmpty() ? "Suche gestartet" : meldung);
    // Drops a pending refresh first, so pressing a search button again does not start a second 500
    // ms loop.
    haupt.removeCallbacks(auffrischen);
    auffrischen();
  }

  /** Zeigt die Treffer; solange gesucht wird, alle halbe Sekunde erneut. */
  private void auffrischen()
  {
    liste.clear();
    liste.addAll(Bruecke.ergebnisse());
    boolean laeuft = Bruecke.laeuft();
    suche.setText((laeuft ? "Suche läuft" : "Keine Suche") + " – "
      + liste.getCount() + " Geräte");
    // Reposts itself only while a search runs, so the loop ends by itself when Bruecke reports the
    // search finished.
    if(laeuft)
      haupt.postDelayed(auffrischen, 500);
  }

  private void verbinden(String eintrag)
  {
    // "Drucker\t12:34:56:78:9A:BC" yields the part after the tab; with no tab, indexOf gives -1,
    // so the whole entry is used.
    String adr = eintrag.substring(eintrag.indexOf('\t') + 1);
    zustand.setText("Verbinde mit " + adr + " …");
    arbeiten(() ->
    {
      BtLe l = BtLe.verbinden(this, adr, 3000);
      // Set only after verbinden returns; if it throws, the IOException message goes to zustand
      // and verbindung keeps its old value.
      verbindung = l;
      melden(zustand, "Verbunden mit " + adr + ", " + l.schreibgroesse()
        + " Bytes je Paket");
    });
  }

  private void senden()
  {
    // Whitespace is removed first, so "1b 40" becomes "1b40".
    String text = hex.getText().toString().replaceAll("\\s", "");
    // Empty input, an odd count of digits such as "1b4", or any non-hex character is refused
    // before the connection is checked.
    if(text.isEmpty() || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]+"))
    {
      zustand.setText("Bitte Bytes in Hex eingeben, etwa 1b 40");
      return;
    }
    // Read once into a local, so a trennen during the send cannot turn it null mid-way.
    BtLe l = verbindung;
    if(l == null)
    {
      zustand.setText("Nicht verbunden – bitte erst einen Drucker antippen");
      return;
    }
    byte[] daten = new byte[text.length() / 2];
    for(int i = 0; i < daten.length; i++)
      daten[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    arbeiten(() ->
    {
      l.senden(daten);
      l.abwarten(2000);
      byte[] antwort = l.lesen(1000);
      StringBuilder s = new StringBuilder();
      for(byte b: antwort)
        s.append(String.format("%02x ", b & 0xff));
      melden(zustand, daten.length + " Bytes gesendet");
      melden(empfangen, "Empfangen: " + s.toString().trim());
    });
  }

  private void trennen()
  {
    BtLe l = verbindung;
    // Cleared before closing, so a senden started afterwards reports that there is no connection
    // instead of using a closed one.
    verbindung = null;
    if(l != null)
      l.schliessen();
    zustand.setText("Getrennt");
  }

  private void arbeiten(Schritt schritt)
  {
    arbeit = new Thread(() ->
    {
      // Only IOException is caught; its message is posted to zustand on the main thread.
      try
       {schritt.tun();}
      catch(IOException e)
       {melden(zustand, e.getMessage());}
    });
    arbeit.start();
  }

  private void melden(TextView ziel, String text)
  {
    // Worker threads may not touch views, so the text is set on the UI thread.
    runOnUiThread(() -> ziel.setText(text));
  }

  @Override
  protected void onDestroy()
  {
    // Stops the refresh loop before the views go, then closes the connection and ends any search.
    haupt.removeCallbacks(auffrischen);
    trennen();
    Bruecke.sucheBeenden(this);
    super.onDestroy();
  }
}
