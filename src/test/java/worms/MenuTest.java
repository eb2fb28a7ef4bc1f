/*
 * Walks the menus with harness key presses and checks MenuSystem.current, gameState and saved
 * settings after each step. Each key takes about 280 ms, and the sequences follow each menu's item
 * order. run reaches instance methods of the dialog and the font, which Harness.call, limited to
 * statics, cannot.
 */
package worms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

// Menus run with the phone's keys: UP -1, DOWN -2, FIRE -5, right soft key (back) -7.
public class MenuTest
  {
  private static void keys(Harness h,int... codes) throws Exception
    {
    for(int c : codes)
      {
      h.key(c);
      }
    }

  private static int menu(Harness h) throws Exception
    {
    return h.getInt("MenuSystem.current");
    }

  /**
   * Picks the first public method of the runtime class with this name and argument count.
   */
  private static Object run(Object o,String name,Object... args) throws Exception
    {
    for(java.lang.reflect.Method m : o.getClass().getMethods())
      {
      if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
        return m.invoke(o,args);
        }
      }
    throw new NoSuchMethodException(name);
    }

  @Test
  public void languageIsPickedFirstAndChangedInOptions() throws Exception
    {
    Harness h = Harness.start();
    // The first list starts at language 0, so two DOWNs select language 2.
    keys(h,-2,-2,-5);
    h.waitUntilSet("GameCanvas.labels",10000);
    assertEquals(2,h.getInt("GameCanvas.language"));
    assertEquals("Zurück",h.get("GameCanvas.labels[20]"));
    // Optionen, Sprache, Español
    keys(h,-2,-5,-2,-2,-2,-5,-2,-2,-2,-2,-5);
    assertEquals(4,h.getInt("GameCanvas.language"));
    assertEquals("Atrás",h.get("GameCanvas.labels[20]"));
    assertEquals(22,menu(h));
    h.stop();
    }

  @Test
  public void optionsAreSavedAndBackOnNextStart() throws Exception
    {
    System.setProperty("user.home",Files.createTempDirectory("menu").toString());
    Harness h = Harness.start("--rms","file");
    // English; Options, Screen, Portrait; Vibration, Off
    keys(h,-5,-2,-5,-2,-2,-5,-2,-5,-2,-5,-2,-5);
    assertEquals(1,h.getInt("BitmapFont.orientation"));
    assertFalse(h.getBool("GameCanvas.vibrationOn"));
    h.stop();
    // The second start gets no key presses: the portrait and vibration settings seen here can only
    // come from the record store.
    h = Harness.start("--rms","file");
    assertFalse(h.getBool("GameCanvas.landscape"));
    assertEquals(1,h.getInt("BitmapFont.orientation"));
    assertFalse(h.getBool("GameCanvas.vibrationOn"));
    h.stop();
    }

  @Test
  public void helpTopicScrollsAndBackReturnsToTitle() throws Exception
    {
    Harness h = Harness.startInTitle();
    String labels[] = (String[])h.get("GameCanvas.labels");
    // Padding label 23 with blank lines after every full stop makes the help text long enough to
    // scroll.
    labels[23] = labels[23].replace(".",".\n\n\n\n\n\n");
    // Three DOWNs and FIRE open help in state 15 with menu 232; two more FIREs then show the
    // dialog in gameState 6.
    keys(h,-2,-2,-2,-5);
    assertEquals(15,h.getInt("GameCanvas.gameState"));
    assertEquals(232,menu(h));
    keys(h,-5,-5);
    assertEquals(6,h.getInt("GameCanvas.gameState"));
    Object dialog = h.get("GameCanvas.dialog");
    assertEquals(2,run(dialog,"getState"));
    keys(h,-2);
    assertEquals(1,run(dialog,"getState"));
    keys(h,-1);
    assertEquals(2,run(dialog,"getState"));
    // Back steps out one level at a time: from the topic to menu 190, then to 232, then to the
    // title in state 3.
    keys(h,-7);
    assertEquals(190,menu(h));
    keys(h,-7);
    assertEquals(232,menu(h));
    keys(h,-7);
    assertEquals(3,h.getInt("GameCanvas.gameState"));
    assertEquals(0,menu(h));
    h.stop();
    }

  @Test
  public void quitAsksAndNoReturns() throws Exception
    {
    Harness h = Harness.startInTitle();
    // Back in the title opens menu 240; DOWN then FIRE answers no and leaves the title menu with
    // no submenu open.
    keys(h,-7);
    assertEquals(240,menu(h));
    keys(h,-2,-5);
    assertEquals(0,menu(h));
    assertEquals(0,h.getInt("GameCanvas.menuMode"));
    assertFalse(h.getBool("GameCanvas.inSubmenu"));
    // yes ends the MIDlet, so the key is never released
    keys(h,-7);
    h.press(-5);
    h.waitFor("GameCanvas.exiting",true,5000);
    }

  @Test
  public void newGameMenusAndLevelListBackOut() throws Exception
    {
    Harness h = Harness.startInTitle();
    keys(h,-5,-5);
    assertEquals(100,menu(h));
    assertEquals(1,h.getInt("MenuSystem.count"));
    // Back returns to menu 14, the one the level list came from.
    keys(h,-7);
    assertEquals(14,menu(h));
    // Versus, Two players: every level
    keys(h,-2,-5,-5);
    assertEquals(20,h.getInt("MenuSystem.count"));
    keys(h,-7,-7);
    assertEquals(0,menu(h));
    // a finished campaign offers every level and then its own menu
    h.set("GameCanvas.campaignLevel",20);
    // The same FIRE, FIRE, DOWN, FIRE then ends in menu 106, and back from it still returns to 14.
    keys(h,-5,-5,-2,-5);
    assertEquals(106,menu(h));
    keys(h,-7);
    assertEquals(14,menu(h));
    h.stop();
    }

  @Test
  public void pauseMenuInALevel() throws Exception
    {
    Harness h = Harness.startInTitle();
    // Three FIREs from the title start a level; back in play opens pause menu 120 in state 4.
    keys(h,-5,-5,-5);
    h.waitFor("GameCanvas.gameState",2,20000);
    keys(h,-7);
    assertEquals(4,h.getInt("GameCanvas.gameState"));
    assertEquals(120,menu(h));
    // Options, Language, Deutsch
    keys(h,-2,-2,-5,-2,-2,-2,-5,-2,-2,-5);
    assertEquals(2,h.getInt("GameCanvas.language"));
    assertEquals(124,menu(h));
    // Back to 120, three DOWNs and FIRE reach state 16, and back from there returns to the pause
    // menu.
    keys(h,-7,-2,-2,-2,-5);
    assertEquals(16,h.getInt("GameCanvas.gameState"));
    keys(h,-7);
    assertEquals(4,h.getInt("GameCanvas.gameState"));
    assertEquals(120,menu(h));
    keys(h,-5);
    assertEquals(2,h.getInt("GameCanvas.gameState"));
    // the host pausing the MIDlet, as on an incoming call, brings it back in the pause menu
    h.pauseAndResume();
    assertEquals(4,h.getInt("GameCanvas.gameState"));
    h.stop();
    }

  @Test
  public void introIsReachedFromTheTitle() throws Exception
    {
    Harness h = Harness.startInTitle();
    keys(h,-2,-2,-2,-2,-5);
    h.waitFor("GameCanvas.gameState",11,20000);
    h.stop();
    }

  // back goes by menu id: 18 returns to the game type menu it came from, options submenus to options
  @Test
  public void backFollowsMenuIds() throws Exception
    {
    Harness h = Harness.startInTitle();
    // With Bluetooth unavailable, FIRE, DOWN, FIRE from menu 0 lands in menu 18, and back from it
    // goes to 12.
    h.set("GameCanvas.bluetoothAvailable",false);
    h.call("MenuSystem.open",0);
    keys(h,-5,-2,-5);
    assertEquals(18,menu(h));
    keys(h,-7);
    assertEquals(12,menu(h));
    // Options, Reset campaign: back on its item 2 returns to the options
    keys(h,-7,-2,-5,-2,-2,-2,-2,-5);
    assertEquals(60,menu(h));
    keys(h,-2,-2,-7);
    assertEquals(22,menu(h));
    keys(h,-7);
    assertEquals(0,menu(h));
    h.stop();
    }

  @Test
  public void wrapBreaksAtSpacesAndNewLines() throws Exception
    {
    Harness h = Harness.startInTitle();
    Object font = h.get("GameCanvas.font");
    // The width is exactly that of "one two": those words share a line, three gets its own, and
    // the new line starts four.
    int w = (Integer)run(font,"stringWidth","one two");
    assertArrayEquals(new String[] {"one two","three","four"},(String[])run(font,"wrap","one two three\nfour",w));
    // A word wider than the width is cut: onetwo at the width of "one" splits into one and two.
    w = (Integer)run(font,"stringWidth","one");
    assertArrayEquals(new String[] {"one","two"},(String[])run(font,"wrap","onetwo",w));
    h.stop();
    }
  }
