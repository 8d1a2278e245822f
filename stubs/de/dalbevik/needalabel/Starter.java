/*
 * Runner that plays the host's part, not part of the app: it starts the real Start activity under
 * Robolectric with the stand-in printer (Drucker) present and the permissions granted as a user
 * would grant them, carries out the steps given in the system property "schritte" (separated by
 * ";") and prints what the screen shows after each one. Steps:
 *   tippe <Knopftext>   eintrag <N>   hex <Text>   warte <Sekunden>   bild <Datei.png>
 * Run: mvn -q test -Dtest=Starter -Dschritte="tippe LE-Suche; eintrag 1; ..."
 */
package de.dalbevik.needalabel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Starter
{
  @Test
  public void starten() throws Exception
  {
    Start a = starten(new Drucker("Etikettendrucker", "12:34:56:78:9A:BC"));
    System.out.println(bildschirm(a));
    for(String s: System.getProperty("schritte", "").split(";"))
      if(!s.isBlank())
      {
        schritt(a, s.trim());
        System.out.println("> " + s.trim() + "\n" + bildschirm(a));
      }
  }

  static Start starten(Drucker drucker)
  {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.ACCESS_FINE_LOCATION);
    return Robolectric.buildActivity(Start.class).setup().get();
  }

  static void schritt(Start a, String s) throws Exception
  {
    String[] t = s.split(" ", 2);
    String rest = t.length > 1 ? t[1].trim() : "";
    View wurzel = a.getWindow().getDecorView();
    switch(t[0])
    {
      case "tippe":
        finden(wurzel, rest).performClick();
        break;
      case "eintrag":
        ((ListView)finden(wurzel, ListView.class)).performItemClick(null,
          Integer.parseInt(rest) - 1, 0);
        break;
      case "hex":
        ((EditText)finden(wurzel, EditText.class)).setText(rest);
        break;
      case "warte":
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
        break;
      case "bild":
        Bitmap bild = Bitmap.createBitmap(wurzel.getWidth(), wurzel.getHeight(),
          Bitmap.Config.ARGB_8888);
        wurzel.draw(new Canvas(bild));
        try(FileOutputStream aus = new FileOutputStream(rest))
         {bild.compress(Bitmap.CompressFormat.PNG, 100, aus);}
        break;
      default:
        throw new IllegalArgumentException("unbekannter Schritt: " + s);
    }
    // Verbinden und Senden laufen auf einem eigenen Faden; ihr Ergebnis kommt über den Hauptfaden.
    if(a.arbeit != null)
      a.arbeit.join();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Der Knopf mit diesem Text, oder die erste Ansicht dieser Klasse. */
  static View finden(View v, Object was)
  {
    if(was.equals(v.getClass()) || v instanceof Button && ((Button)v).getText().toString().equals(was))
      return v;
    if(v instanceof ViewGroup)
      for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
      {
        View f = finden(((ViewGroup)v).getChildAt(i), was);
        if(f != null)
          return f;
      }
    return null;
  }

  /** Was der Bildschirm zeigt: Texte, Eingabefeld und Liste, ohne die Knöpfe. */
  static String bildschirm(Start a)
  {
    StringBuilder s = new StringBuilder();
    zeigen(a.getWindow().getDecorView(), s);
    return s.toString();
  }

  private static void zeigen(View v, StringBuilder s)
  {
    if(v instanceof ListView)
      for(int i = 0; i < ((ListView)v).getCount(); i++)
        s.append("  ").append(i + 1).append(": ").append(((ListView)v).getItemAtPosition(i))
          .append('\n');
    else if(v instanceof EditText)
      s.append("  Hex: ").append(((EditText)v).getText()).append('\n');
    else if(v instanceof TextView && !(v instanceof Button))
      s.append("  ").append(((TextView)v).getText()).append('\n');
    else if(v instanceof ViewGroup)
      for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
        zeigen(((ViewGroup)v).getChildAt(i), s);
  }
}
