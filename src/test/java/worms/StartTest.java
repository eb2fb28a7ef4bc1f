/*
 * Drives the game through Harness with raw phone key codes and checks three start-up paths: the
 * first-start language choice and how it persists in a file record store, a level launched from
 * the title menu reacting to its first key, and the way Input maps raw codes to game keys. State
 * is read and written through dotted paths into the running game.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest
  {
  // A first start lists the languages; the one picked with the phone's keys opens the title menu and is
  // saved, so the next start goes straight to the title menu in that language.
  @Test
  public void firstStartAsksLanguageNextStartOpensTitle() throws Exception
    {
    // the record store is a file under a home of the test's own, kept from one start to the next
    System.setProperty("user.home",Files.createTempDirectory("start").toString());

    Harness h = Harness.start("--rms","file");
    // Nothing is saved and no labels are loaded until a language has been confirmed.
    assertFalse(h.getBool("GameCanvas.savedGameExists"));
    assertNull(h.get("GameCanvas.labels"));
    // One step down and then -5 to confirm, which the asserts below expect to select language 1.
    h.key(-2);
    h.key(-5);
    h.waitUntilSet("GameCanvas.labels",10000);
    assertEquals(1,h.getInt("GameCanvas.language"));
    // Entry 21 of the /tg1 table, read by strings, must match the labels now loaded.
    assertEquals(strings("/tg1")[21],((String[])h.get("GameCanvas.labels"))[21]);
    assertEquals(0,h.getInt("MenuSystem.current"));
    h.stop();

    h = Harness.start("--rms","file");
    // The save from the first start is found because user.home still names the same temporary
    // directory.
    assertTrue(h.getBool("GameCanvas.savedGameExists"));
    assertEquals(1,h.getInt("GameCanvas.language"));
    assertEquals(strings("/tg1")[21],((String[])h.get("GameCanvas.labels"))[21]);
    assertEquals(0,h.getInt("MenuSystem.current"));
    h.stop();
    }

  // The title menu counts roundCounter up; a level started from it must still take its first key.
  @Test
  public void levelStartedFromMenuTakesFirstKey() throws Exception
    {
    Harness h = Harness.startInTitle();
    h.ticks(3);
    h.call("GameCanvas.handleCommand",19);
    h.waitFor("GameCanvas.gameState",2,20000);
    h.key(48);
    h.waitFor("GameCanvas.zoomed",true,5000);
    assertEquals(2,h.getInt("GameCanvas.gameState"));
    h.stop();
    }

  // Each phone key gives its game key once a press and is held until released; other codes give none.
  @Test
  public void phoneKeysMapToGameKeys()
    {
    // These are parallel arrays: raw[i] should give game[i], and -66 is what poll returns with no
    // key queued, so codes 0 and 127 give no game key.
    int raw[] = {48,53,57,-1,-2,-3,-4,42,-6,-7,-8,-5,35,0,127};
    int game[] = {0,5,9,2,8,4,6,10,12,13,16,17,18,-66,-66};
    Input.clear();
    for(int i = 0;i < raw.length;i++)
      {
      Input.press(raw[i]);
      boolean held = game[i] >= 0 && Input.isHeld(game[i]);
      Input.release(raw[i]);
      // For unmapped codes both sides are false, because held is false whenever game[i] is
      // negative.
      assertEquals(game[i] >= 0,held && !Input.isHeld(game[i]));
      assertEquals(game[i],Input.poll());
      assertEquals(-66,Input.poll());
      }
    // clear must drop both the held state and the queued press.
    Input.press(-5);
    Input.clear();
    assertFalse(Input.isHeld(17));
    assertEquals(-66,Input.poll());
    }

  private static String[] strings(String path) throws Exception
    {
    DataInputStream in = new DataInputStream(StartTest.class.getResourceAsStream(path));
    // The table is a readInt count followed by that many readUTF strings.
    String s[] = new String[in.readInt()];
    for(int i = 0;i < s.length;i++)
      {
      s[i] = in.readUTF();
      }
    return s;
    }
  }
