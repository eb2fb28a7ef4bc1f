/*
 * Plays one hot-seat round of level 0 the way a player would, then starts the intro and the
 * tutorial from the title. Each test starts from where the one before left the game: g_ puts unit
 * 5 into the building that i_ destroys, and j_ ends the round on the title screen that k_ and l_
 * start from. The helpers hold keys for a number of ticks, clear message screens and pass turns.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One hot-seat game of level 0 for the tests in name order, then the intro and the tutorial.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest
  {
  static Harness h;

  @BeforeClass
  public static void startLevel() throws Exception
    {
    h = Harness.startInTitle();
    h.play(3,0);
    h.ticks(5);
    }

  @AfterClass
  public static void stop() throws Exception
    {
    h.stop();
    }

  int intAt(String path) throws Exception
    {
    return h.getInt(path);
    }

  int ground(String unit) throws Exception
    {
    return (Integer)h.call("Terrain.heightAt",intAt(unit + ".x"));
    }

  /**
   * Presses the key for the given ticks, then lets two more ticks pass after the release before
   * the caller reads state.
   */
  void hold(int key,int ticks) throws Exception
    {
    h.press(key);
    h.ticks(ticks);
    h.release(key);
    h.ticks(2);
    }

  /**
   * Presses -7 until gameState leaves 12, the screen l_ waits for before each tutorial move.
   */
  void dismiss() throws Exception
    {
    while(intAt("GameCanvas.gameState") == 12)
      {
      h.key(-7);
      }
    }

  // Passes the turn as a unit with nothing to do does: a glide that ends the turn.
  void endTurn() throws Exception
    {
    h.waitFor("CameraControl.mode",0,5000);
    h.call("CameraControl.moveTo",0,0,0,true);
    }

  // A blast of the shot type at the unit's body that cuts no ground.
  void blast(int kind,String unit) throws Exception
    {
    h.call("GameCanvas.applyExplosion",kind,100,intAt(unit + ".x"),intAt(unit + ".y") + 48,false,true);
    }

  @Test
  public void a_walkAlongTheGround() throws Exception
    {
    int x = intAt("GameCanvas.currentWorm.x");
    hold(-3,4);
    // Four ticks of -3 move the unit at least 72 to the left, 18 or more per tick, and it stays on
    // the ground.
    assertTrue(intAt("GameCanvas.currentWorm.x") <= x - 72);
    assertEquals(ground("GameCanvas.currentWorm"),intAt("GameCanvas.currentWorm.y"));
    }

  @Test
  public void b_jumpAndLand() throws Exception
    {
    int x = intAt("GameCanvas.currentWorm.x");
    h.key(-1);
    // State 2 is the jump, with y above the ground; the state returns to 0 once the unit has
    // landed.
    h.waitFor("GameCanvas.currentWorm.state",2,3000);
    assertTrue(intAt("GameCanvas.currentWorm.y") > ground("GameCanvas.currentWorm"));
    h.waitFor("GameCanvas.currentWorm.state",0,5000);
    assertEquals(ground("GameCanvas.currentWorm"),intAt("GameCanvas.currentWorm.y"));
    assertEquals(0,intAt("GameCanvas.currentWorm.column"));
    assertTrue(intAt("GameCanvas.currentWorm.x") < x);
    }

  @Test
  public void c_buildATowerWithTheMenuKeysWhichEndsTheTurn() throws Exception
    {
    h.key(-6);
    // The cursor is reset so that four downs reach the tower whatever was chosen before.
    h.set("GameCanvas.cursor",0);
    // the tower is four rows down
    for(int n = 0;n < 4;n++)
      {
      h.key(-2);
      }
    h.key(-5);
    // The first -5 picks the tower and opens placement (inputMode 4). The second places it at the
    // unit's column 0, counted in levelCounts[0], and camera mode 3 follows until player 1's turn.
    assertEquals(4,intAt("GameCanvas.inputMode"));
    h.key(-5);
    assertEquals(1,intAt("GameCanvas.levelCounts[0]"));
    assertSame(h.get("GameCanvas.newBuilding"),h.call("Terrain.buildingAt",0));
    assertEquals(3,intAt("CameraControl.mode"));
    h.waitFor("GameCanvas.currentPlayer",1,8000);
    }

  @Test
  public void d_turnPhasesDropACrateThenTheNextPlayerPlaysAndPicksItUp() throws Exception
    {
    // player 0 gets a factory: phase 1 after player 1's turn drops a crate of kind 0 on its side
    int counts[] = (int[])h.get("GameCanvas.levelCounts");
    // This writes straight into the game's array, so the factory count takes effect without set.
    // It is set back to 0 once the crate has dropped.
    counts[5] = 1;
    h.set("GameCanvas.totalWeight",0);
    endTurn();
    h.waitFor("GameCanvas.cyclePhase",2,8000);
    // Mode 4 is the camera following a falling object, as the strike test in WeaponTest also
    // relies on.
    assertEquals(4,intAt("CameraControl.mode"));
    assertEquals(1,intAt("GameCanvas.currentPlayer"));
    h.waitFor("GameCanvas.cyclePhase",0,10000);
    counts[5] = 0;
    assertSame(h.get("GameCanvas.units[1]"),h.get("GameCanvas.currentWorm"));
    int column = intAt("GameCanvas.placedMine.column");
    assertTrue(column < 24);
    assertSame(h.get("GameCanvas.placedMine"),h.call("Terrain.objectAt",column));

    byte ammo[] = (byte[])h.get("GameCanvas.weaponAmmo[0]");
    int before = ammo[0];
    // Putting unit 1 on the centre of the crate's column gathers the crate: weaponAmmo[0][0] rises
    // by one and the column is empty again.
    h.set("GameCanvas.units[1].x",column * 128 + 64 - 3072);
    h.waitFor("GameCanvas.placedMine.active",false,3000);
    assertEquals(before + 1,ammo[0]);
    assertNull(h.call("Terrain.objectAt",column));
    }

  @Test
  public void e_placementRules() throws Exception
    {
    h.waitFor("CameraControl.mode",0,5000);
    // Weapon 12 is building placement, started here without the menu.
    h.call("GameCanvas.useWeapon",12,0);
    // player 0's side ends at column 23 (range 24); its stronghold stands on 4 and 5
    h.set("GameCanvas.newBuilding.column",22);
    h.key(-4);
    assertTrue(h.getBool("GameCanvas.newBuilding.placeable"));
    h.key(-4);
    // From 22, one -4 reaches 23, still player 0's side. The next reaches 24, the other side,
    // where nothing may be placed.
    assertEquals(24,intAt("GameCanvas.newBuilding.column"));
    assertFalse(h.getBool("GameCanvas.newBuilding.placeable"));
    h.set("GameCanvas.newBuilding.column",3);
    h.key(-4);
    // From column 3, -4 moves onto column 4, under the stronghold.
    assertFalse(h.getBool("GameCanvas.newBuilding.placeable"));
    h.key(-6);
    assertEquals(0,intAt("GameCanvas.inputMode"));
    }

  @Test
  public void f_freeCameraPansAndScrolls() throws Exception
    {
    h.key(42);
    assertEquals(3,intAt("CameraControl.mode"));
    int x = intAt("CameraControl.posX");
    hold(-4,3);
    // Three ticks of -4 pan the view at least 96, 32 per tick.
    assertTrue(intAt("CameraControl.posX") >= x + 96);
    int width = intAt("CameraControl.rightEdge") - intAt("CameraControl.leftEdge");
    // at the level's left end the view reaches past column 0, and the drawn columns start at 0
    assertEquals(Math.max(0,(Integer)h.call("GameCanvas.columnOf",intAt("CameraControl.leftEdge"))),intAt("CameraControl.firstColumn"));
    hold(49,3);
    // Key 49 narrows the span between the view's edges.
    assertTrue(intAt("CameraControl.rightEdge") - intAt("CameraControl.leftEdge") < width);
    h.key(42);
    h.waitFor("CameraControl.mode",0,5000);
    // Back in mode 0, the view centres on the unit again, within 8.
    assertEquals(intAt("GameCanvas.currentWorm.x"),intAt("CameraControl.posX"),8);
    }

  @Test
  public void g_hotSeatAlternatesAndAUnitEntersItsBuilding() throws Exception
    {
    endTurn();
    h.waitFor("GameCanvas.currentPlayer",1,8000);
    assertSame(h.get("GameCanvas.units[5]"),h.get("GameCanvas.currentWorm"));
    assertTrue(h.getBool("GameCanvas.aimEnabled"));
    // at player 1's stronghold (columns 42 and 43) key 8 takes the unit in, up to its top
    h.waitFor("CameraControl.mode",0,5000);
    // The centre of column 42 is 42 * 128 + 64 - 3072 = 2368.
    h.set("GameCanvas.units[5].x",42 * 128 + 64 - 3072);
    h.ticks(2);
    h.key(-2);
    assertEquals(intAt("GameCanvas.buildings[1].baseY") + intAt("GameCanvas.buildings[1].height"),intAt("GameCanvas.units[5].y"));
    }

  @Test
  public void h_blastDamageFallsOffWithDistance() throws Exception
    {
    // unit 6 (column 40) at the blast, unit 5 (42) two columns off, unit 4 (34) out of reach; the
    // big bomb's blast (type 11, radius 300) hurts half as much again as a radius of 200
    blast(11,"GameCanvas.units[6]");
    // The full hit at the centre leaves unit 6 with 55 of its 100.
    assertEquals(55,intAt("GameCanvas.units[6].health"));
    int near = intAt("GameCanvas.units[5].health");
    assertTrue(near > 55 && near < 100);
    assertEquals(100,intAt("GameCanvas.units[4].health"));
    }

  @Test
  public void i_aFallenBuildingLosesItsCountAndFreesItsColumns() throws Exception
    {
    while(h.getBool("GameCanvas.buildings[1].active"))
      {
      // Blasts one column in from the building's x and 100 above its base until the building
      // falls.
      h.call("GameCanvas.applyExplosion",0,100,intAt("GameCanvas.buildings[1].x") + 128,intAt("GameCanvas.buildings[1].baseY") + 100,false,true);
      }
    assertEquals(0,intAt("GameCanvas.levelCounts[13]"));
    assertNull(h.call("Terrain.buildingAt",42));
    assertFalse(h.getBool("GameCanvas.units[5].inside"));
    }

  @Test
  public void j_whenASideLosesItsLastUnitTheOtherWins() throws Exception
    {
    for(int u = 4;u < 8;u++)
      {
      // Health is set to 10 so that a single kind-0 blast kills each of player 1's units.
      h.set("GameCanvas.units[" + u + "].health",10);
      blast(0,"GameCanvas.units[" + u + "]");
      assertFalse(h.getBool("GameCanvas.units[" + u + "].alive"));
      }
    assertEquals(0,intAt("GameCanvas.levelCounts[17]"));
    assertEquals(8,intAt("GameCanvas.gameState"));
    // gameState 8 is the end screen, and its message must open with label 58. Key -7 then returns
    // to state 3, the title.
    assertTrue(String.join(" ",(String[])h.get("GameCanvas.messageLines")).startsWith(((String[])h.get("GameCanvas.labels"))[58]));
    h.key(-7);
    assertEquals(3,intAt("GameCanvas.gameState"));
    }

  @Test
  public void k_theIntroWalksInCountsDownAndReturnsToTheTitle() throws Exception
    {
    h.call("GameCanvas.handleCommand",52);
    // Command 52 starts the intro. introState becomes 1 once every unit u has walked to at least
    // 256 + (u - 4) * 64, which is 0 for unit 0 and 448 for unit 7.
    h.waitFor("GameCanvas.introState",1,20000);
    for(int u = 0;u < 8;u++)
      {
      assertTrue(intAt("GameCanvas.units[" + u + "].x") >= 256 + (u - 4) * 64);
      }
    // The countdown shows on building 0's label, and the intro ends back on the title, gameState
    // 3.
    h.waitFor("GameCanvas.buildings[0].label.text","3",20000);
    h.waitFor("GameCanvas.gameState",3,30000);
    }

  @Test
  public void l_theTutorialFollowsThePlayersMoves() throws Exception
    {
    h.call("GameCanvas.handleCommand",0);
    // Command 0 and then 19 start the tutorial level, which opens on a message screen (gameState
    // 12).
    h.call("GameCanvas.handleCommand",19);
    h.waitFor("GameCanvas.gameState",12,20000);
    dismiss();
    hold(-4,3);
    // Walking moves the tutorial on to step 2, and jumping moves it to step 3.
    h.waitFor("GameCanvas.tutorialStep",2,3000);
    dismiss();
    h.key(-1);
    h.waitFor("GameCanvas.tutorialStep",3,3000);
    }
  }
