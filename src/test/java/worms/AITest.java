/*
 * Checks the computer player through the harness: one test lets it play a whole turn, and the
 * others give it side 0's unit in a two-player level. Those tests change statics such as
 * difficulty, ammo and the rows in AIPlayer.data, then call AIPlayer's steps directly. Each test
 * starts its own MIDlet and ends with stop.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AITest
  {
  /**
   * Counts standing buildings as the sum of the first seven entries of levelCounts, so one new
   * building raises it by one.
   */
  static int buildings(Harness h) throws Exception
    {
    int counts[] = (int[])h.get("GameCanvas.levelCounts");
    int n = 0;
    for(int i = 0;i < 7;i++)
      {
      n += counts[i];
      }
    return n;
    }

  // Command 54 gives side 0 to the computer: it plays the level's first turn through the weapon menu,
  // with a shot or a building, and the turn passes to the player as after a player's.
  @Test
  public void computerPlaysTurnAndHandsOver() throws Exception
    {
    Harness h = Harness.startInTitle();
    h.set("GameCanvas.levelNumber",8);
    h.call("GameCanvas.handleCommand",54);
    h.waitFor("GameCanvas.gameState",2,20000);
    assertTrue(h.getBool("GameCanvas.computerControlled"));
    int before = buildings(h);
    // Each tick waits 100 ms, so this gives the computer about 30 seconds to fire or build before
    // the checks run.
    for(int i = 0;i < 300 && !h.getBool("GameCanvas.shotFired") && !h.getBool("GameCanvas.builtThisTurn");i++)
      {
      h.ticks(1);
      }
    assertEquals(0,h.getInt("GameCanvas.currentPlayer"));
    // A building must raise the count by exactly one; a shot must leave inputMode 6 for weapons 6
    // to 8 and 3 otherwise.
    if(h.getBool("GameCanvas.builtThisTurn"))
      {
      assertEquals(before + 1,buildings(h));
      }
    else
      {
      int weapon = h.getInt("GameCanvas.weaponId");
      assertTrue(h.getBool("GameCanvas.shotFired"));
      assertEquals(weapon >= 6 && weapon <= 8 ? 6 : 3,h.getInt("GameCanvas.inputMode"));
      }
    h.waitFor("GameCanvas.currentPlayer",1,60000);
    assertFalse(h.getBool("GameCanvas.computerControlled"));
    h.stop();
    }

  // A level of two players, so that nothing plays by itself; the computer is handed side 0's unit.
  static Harness humanLevel() throws Exception
    {
    Harness h = Harness.startInTitle();
    h.play(3,8);
    h.waitFor("CameraControl.mode",0,10000);
    h.call("AIPlayer.takeControl",h.get("GameCanvas.currentWorm"));
    return h;
    }

  @Test
  public void picksOnlyUsableWeapons() throws Exception
    {
    Harness h = humanLevel();
    // Cell % 4 is the cell's column in this layout's grid, as canUseWeapon takes it.
    int grid[] = ((int[][])h.get("GameCanvas.weaponGrid"))[h.getInt("GameCanvas.layoutIndex")];
    byte ammo[] = ((byte[][])h.get("GameCanvas.weaponAmmo"))[0];
    for(int d = 0;d < 5;d++)
      {
      h.set("AIPlayer.difficulty",d);
      int cell = (Integer)h.call("AIPlayer.findCell",false);
      assertTrue(cell >= 0 && (Boolean)h.call("GameCanvas.canUseWeapon",grid[cell],cell % 4,true));
      }
    // Without ammo only the two unit weapons of grid column 0 are left, whatever a row prefers.
    for(int i = 0;i < 10;i++)
      {
      ammo[i] = 0;
      }
    for(int d = 0;d < 5;d++)
      {
      h.set("AIPlayer.difficulty",d);
      int cell = (Integer)h.call("AIPlayer.findCell",false);
      assertTrue(grid[cell] == 0 || grid[cell] == 1);
      }
    // One building a turn: once one stands (builtThisTurn), none is offered.
    h.set("GameCanvas.builtThisTurn",true);
    assertEquals(-1,h.call("AIPlayer.findCell",true));
    h.stop();
    }

  // The angle and power the computer fires with stray from the ones that hit by at most its row's
  // error: level difficulty 0 strays by up to 8 degrees and 10 percent, 4 by up to 1 and 1.
  @Test
  public void harderLevelsAimCloser() throws Exception
    {
    Harness h = humanLevel();
    h.call("GameCanvas.useWeapon",1,0);
    int worst[] = new int[2];
    for(int i = 0;i < 60;i++)
      {
      // Even passes use difficulty 0 and odd ones 4, giving 30 samples each; worst[0] and worst[1]
      // hold their largest error.
      int d = (i & 1) * 4;
      h.set("AIPlayer.difficulty",d);
      h.call("AIPlayer.plan",0);
      int exact = h.getInt("AIPlayer.exactPower");
      // The error is the larger of the angle gap in degrees and the power gap as a percentage of
      // the exact power: exact power 50 and aim 55 give 10.
      int off = Math.max(Math.abs(h.getInt("AIPlayer.aimAngle") - h.getInt("AIPlayer.exactAngle")),Math.abs(h.getInt("AIPlayer.aimPower") - exact) * 100 / exact);
      worst[d >> 2] = Math.max(worst[d >> 2],off);
      }
    assertTrue(worst[1] <= 1);
    assertTrue(worst[0] > 1 && worst[0] <= 10);
    h.stop();
    }
  
  // With nothing in its row it can use, the computer passes the turn (a glide that ends it) rather
  // than hold the game.
  @Test
  public void nothingUsablePassesTurn() throws Exception
    {
    Harness h = humanLevel();
    byte data[] = (byte[])h.get("AIPlayer.data");
    // Each difficulty's row is 24 bytes starting at offset 1, so difficulty 2 starts at byte 49;
    // entries 6 to 23 of it become -1.
    int row = 1 + h.getInt("AIPlayer.difficulty") * 24;
    for(int i = 6;i < 24;i++)
      {
      data[row + i] = -1;
      }
    // With the flag set directly, the turn must pass to player 1 within 30 seconds, with neither a
    // shot nor a building.
    h.set("GameCanvas.computerControlled",true);
    h.waitFor("GameCanvas.currentPlayer",1,30000);
    assertFalse(h.getBool("GameCanvas.shotFired"));
    assertFalse(h.getBool("GameCanvas.builtThisTurn"));
    h.stop();
    }
  }
