/*
 * Exercises the weapons of level 5 through the keys and, for the flight rules, by calling methods
 * of the live shot object directly. Most tests begin with idle, which waits until the turn takes
 * input and returns whose turn it is. pick selects a weapon by its id in the grid, enter puts the
 * current unit into one of its side's buildings, and shotEnds waits until the shot has stopped.
 * Tests r..t flatten the level and remove every building and unit, so they must run after a..g.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One hot-seat game on level 5 (each side has a tower, a castle and ammo for every weapon), in name
// order: a..f the jobs as a player does them, r..t the rules of the flight on flattened, empty ground.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest
  {
  static Harness h;
  /**
   * The game's lock object, which run and the multi-step blocks in e_ and t_ synchronize on.
   */
  static Object lock;
  /**
   * Path of the shot object that every test fires and reads. Its flying and moving flags both
   * clear when a shot is over.
   */
  static final String SHOT = "GameCanvas.activeDebris";

  @BeforeClass
  public static void startLevel() throws Exception
    {
    h = Harness.startInTitle();
    h.play(3,5);
    lock = h.get("GameCanvas.lock");
    }

  @AfterClass
  public static void stop() throws Exception
    {
    h.stop();
    }

  // Calls a method of a game object under the game's lock, as the game thread would.
  static void run(String path,String name,Object... args) throws Exception
    {
    Object o = h.get(path);
    for(Method m : o.getClass().getMethods())
      {
      // Methods are matched by name and argument count only. Java monitors are reentrant, so run
      // still works inside a block that already holds the lock.
      if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
        synchronized(lock)
          {
          m.invoke(o,args);
          }
        }
      }
    }

  // The next turn is ready for input once a finished shot has moved the camera on.
  static int idle() throws Exception
    {
    // inputMode 0 and camera mode 0 together mark a turn that is waiting for input, with the view
    // back on the unit.
    h.waitFor("GameCanvas.inputMode",0,20000);
    h.waitFor("CameraControl.mode",0,20000);
    return h.getInt("GameCanvas.currentPlayer");
    }

  static int ammo(int player,int weapon) throws Exception
    {
    // weaponAmmo rows start at weapon 2, so weapon w is at index w - 2.
    return ((byte[])h.get("GameCanvas.weaponAmmo[" + player + "]"))[weapon - 2];
    }

  static void pick(int weapon) throws Exception
    {
    h.key(35);
    int grid[] = ((int[][])h.get("GameCanvas.weaponGrid"))[h.getInt("GameCanvas.layoutIndex")];
    // Points the cursor at the last of the current layout's 24 cells that holds the weapon, or
    // leaves it where it was if none does. Then -5 confirms and 11 ticks pass.
    for(int i = 0;i < 24;i++)
      {
      if(grid[i] == weapon)
        {
        h.set("GameCanvas.cursor",i);
        }
      }
    h.key(-5);
    h.ticks(11);
    }

  // Into the side's building of the type, as walking there and pressing 8 does.
  static void enter(int player,int type) throws Exception
    {
    for(int i = 0;i < 16;i++)
      {
      String b = "GameCanvas.buildings[" + i + "]";
      // Every active match is entered in turn, with one enterBuilding call each.
      if(h.getBool(b + ".active") && h.getInt(b + ".type") == type && h.getInt(b + ".owner") == player)
        {
        h.set("GameCanvas.currentWorm.building",h.get(b));
        run("GameCanvas.currentWorm","enterBuilding");
        }
      }
    }

  static void shotEnds() throws Exception
    {
    // Waiting for shotFired first keeps the later waits from passing before the shot has left.
    h.waitFor("GameCanvas.shotFired",true,3000);
    h.waitFor(SHOT + ".flying",false,20000);
    h.waitFor(SHOT + ".moving",false,20000);
    }

  @Test
  public void a_weaponMenuMovesPicksAndBacksOut() throws Exception
    {
    idle();
    h.key(35);
    assertEquals(1,h.getInt("GameCanvas.gameState"));
    h.set("GameCanvas.cursor",0);
    h.key(-3);
    // -3 from cell 0 wraps to 3, so rows are four cells wide; -1 from cell 0 wraps to 23, six rows
    // down.
    assertEquals("left wraps in the row",3,h.getInt("GameCanvas.cursor"));
    h.key(-1);
    assertEquals("up wraps to the bottom",23,h.getInt("GameCanvas.cursor"));
    h.key(35);
    assertEquals(2,h.getInt("GameCanvas.gameState"));
    pick(0);
    assertEquals(3,h.getInt("GameCanvas.inputMode"));
    h.key(35);
    assertEquals("back out of aiming",0,h.getInt("GameCanvas.inputMode"));
    }

  @Test
  public void b_unitWeaponAimsChargesShootsAndExplodes() throws Exception
    {
    int p = idle();
    pick(0);
    int angle = h.getInt("GameCanvas.currentWorm.angle");
    h.press(-1);
    h.ticks(4);
    h.release(-1);
    // Angles are compared as absolute values because player 1 aims at negative angles, as r_ shows
    // with -45.
    assertTrue("up aims higher",Math.abs(h.getInt("GameCanvas.currentWorm.angle")) > Math.abs(angle));
    h.press(-5);
    h.ticks(10);
    h.release(-5);
    shotEnds();
    // it came down on the ground or a building and blew up there
    int x = h.getInt(SHOT + ".x"),y = h.getInt(SHOT + ".y");
    assertTrue(y <= (Integer)h.call("Terrain.heightAt",x) || h.call("Terrain.buildingAt",h.call("GameCanvas.columnOf",x)) != null);
    assertEquals(x,h.getInt("GameCanvas.shakeX"));
    assertEquals(y,h.getInt("GameCanvas.shakeY"));
    assertEquals("the turn went on",1 - p,idle());
    }

  @Test
  public void c_mountedWeaponFiresFromOwnTowerWhereTheDisplayShows() throws Exception
    {
    int p = idle(),ammo = ammo(p,3);
    enter(p,0);
    pick(3);
    // with no charge the display shows where a full shot comes down
    int landX = h.getInt("GameCanvas.rangeDisplay.landX");
    h.press(-5);
    h.ticks(30);
    h.release(-5);
    shotEnds();
    assertEquals(ammo - 1,ammo(p,3));
    assertEquals(landX,h.getInt(SHOT + ".x"),2);
    }

  @Test
  public void d_strikeFallsWhereTheMarkerWasMoved() throws Exception
    {
    int p = idle(),ammo = ammo(p,8);
    enter(p,2);
    // With no wind the strike falls straight down onto the marker's x.
    h.set("GameCanvas.wind",0);
    pick(8);
    int x = h.getInt("CameraControl.posX");
    h.key(-4);
    int target = h.getInt("CameraControl.posX");
    assertTrue(target > x);
    assertEquals("the marker follows",target,h.getInt("GameCanvas.marker.x"));
    h.key(-5);
    shotEnds();
    assertEquals(ammo - 1,ammo(p,8));
    assertEquals(target,h.getInt(SHOT + ".x"));
    }

  // The view called back to the unit while the bomb falls: the turn still passes once it has landed.
  @Test
  public void d_strikeTurnPassesThoughTheCameraKeyIsPressedWhileItFalls() throws Exception
    {
    int p = idle();
    enter(p,2);
    pick(8);
    h.key(-5);
    h.key(42);
    assertTrue("the view left the bomb",h.getInt("CameraControl.mode") != 4);
    shotEnds();
    h.waitFor("GameCanvas.currentPlayer",1 - p,20000);
    }

  @Test
  public void e_explosionCutsGroundHurtsShakesFlashesAndThrowsChunks() throws Exception
    {
    // Picks the first unit of the side that is not playing: unit 4 when player 0 plays, unit 0
    // otherwise.
    String u = "GameCanvas.units[" + (idle() == 0 ? 4 : 0) + "]";
    int x = h.getInt(u + ".x") + 60,health = h.getInt(u + ".health"),ground = (Integer)h.call("Terrain.heightAt",x);
    for(int i = 0;i < 10;i++)
      {
      // All ten slots are freed so that slot 9 is free for the chunk the kind check below expects.
      h.set("GameCanvas.projectiles[" + i + "].active",false);
      }
    synchronized(lock)
      {
      run(SHOT,"setType",1,0);
      run(SHOT,"setPosition",x,ground + 10,0);
      run(SHOT,"launch",90,0);
      // The shot is set, launched and detonated under one hold of the lock. The asserts read the
      // flash, the shake and the chunk before the lock is released, and shakeTimer is still at 30.
      run(SHOT,"detonate",true);
      assertTrue(h.getInt("GameCanvas.flashCount") > 0);
      assertEquals(30,h.getInt("GameCanvas.shakeTimer"));
      assertEquals(3,h.getInt("GameCanvas.projectiles[9].kind"));
      }
    assertTrue("ground cut",(Integer)h.call("Terrain.heightAt",x) < ground);
    assertTrue("unit hurt",h.getInt(u + ".health") < health);
    shotEnds();
    }

  @Test
  public void f_windPushesTheDrift() throws Exception
    {
    idle();
    h.set("GameCanvas.wind",4);
    h.call("GameCanvas.spawnWindDrift");
    int x = h.getInt("GameCanvas.projectiles[9].x");
    assertEquals(5,h.getInt("GameCanvas.projectiles[9].kind"));
    h.ticks(5);
    // Positive wind must push the drift, kind 5 in slot 9, to the right within five ticks.
    assertTrue(h.getInt("GameCanvas.projectiles[9].x") > x);
    }

  // With all 16 building slots taken the tower is refused and the menu stays open; a fallen building frees one.
  @Test
  public void g_noBuildingWhileEverySlotIsTaken() throws Exception
    {
    idle();
    int free = 0;
    while(h.getBool("GameCanvas.buildings[" + free + "].active"))
      {
      free++;
      }
    // Notes the first free slot, then fills every slot until spawnBuilding returns null.
    while(h.call("GameCanvas.spawnBuilding",0,7,-1,false) != null)
      {
      }
    pick(12);
    assertEquals(1,h.getInt("GameCanvas.gameState"));
    // The tower is refused: the menu (gameState 1) stays open and placement (inputMode 4) does not
    // start.
    assertEquals(0,h.getInt("GameCanvas.inputMode"));
    h.set("GameCanvas.buildings[" + free + "].active",false);
    h.key(-5);
    assertEquals(4,h.getInt("GameCanvas.inputMode"));
    h.key(35);
    }

  // Flat ground at 0 and nothing standing: only the flight decides where a shot from (0, 1000) lands.
  static int fly(int type,int player,int angle,int power,int wind) throws Exception
    {
    synchronized(lock)
      {
      int heights[] = (int[])h.get("Terrain.heights");
      java.util.Arrays.fill(heights,0);
      for(int i = 0;i < 16;i++)
        {
        h.set("GameCanvas.buildings[" + i + "].active",false);
        }
      h.set("GameCanvas.unitCount",0);
      h.set("GameCanvas.wind",wind);
      run(SHOT,"setType",type,player);
      run(SHOT,"setPosition",0,1000,0);
      run(SHOT,"launch",angle,power);
      }
    // Type 10 keeps flying under power, so fly returns at once and t_ steers it.
    if(type == 10)
      {
      return 0;
      }
    shotEnds();
    return h.getInt(SHOT + ".x");
    }

  @Test
  public void r_shotWithoutWindLandsWhereAngleAndPowerSendIt() throws Exception
    {
    double v = 50 * ((int[])h.get("Debris.SPEED"))[1] / 64.0,g = ((int[])h.get("Debris.GRAVITY"))[1] / 4096.0;
    // Speed is power * SPEED[1] / 64 and gravity is GRAVITY[1] / 4096. At 45 degrees vy equals vx,
    // so solving 1000 + vx t - g t² / 2 = 0 gives the landing time t. The range is vx * t, allowed
    // to be off by one step's travel, vx.
    double vx = v * Math.cos(Math.PI / 4),t = (vx + Math.sqrt(vx * vx + 2 * g * 1000)) / g;
    assertEquals(vx * t,fly(1,0,45,50,0),vx);
    // Player 1's mirrored shot must land the same distance to the left.
    assertEquals("player 1 shoots the other way",-vx * t,fly(1,1,-45,50,0),vx);
    }

  @Test
  public void s_windShiftsTheShot() throws Exception
    {
    int still = fly(1,0,45,50,0);
    // A wind of 5 either way must move the landing point by more than 100.
    assertTrue(fly(1,0,45,50,5) > still + 100);
    assertTrue(fly(1,0,45,50,-5) < still - 100);
    }

  @Test
  public void t_steerAndDetonateInFlight() throws Exception
    {
    fly(10,1,0,50,0);
    h.ticks(4);
    // At angle 0 under power the shot holds y 1000 for four ticks.
    assertEquals("level flight under power",1000,h.getInt(SHOT + ".y"));
    assertTrue("player 1 flies left",h.getInt(SHOT + ".x") < 0);
    run(SHOT,"steer",30);
    h.ticks(4);
    assertTrue("steered up",h.getInt(SHOT + ".y") > 1010);
    int x,y;
    // The position is read and the shot detonated under one hold of the lock, so the shake centre
    // must equal the position read.
    synchronized(lock)
      {
      x = h.getInt(SHOT + ".x");
      y = h.getInt(SHOT + ".y");
      run(SHOT,"detonate",true);
      }
    assertEquals(false,h.get(SHOT + ".flying"));
    assertEquals(x,h.getInt("GameCanvas.shakeX"));
    assertEquals(y,h.getInt("GameCanvas.shakeY"));
    shotEnds();
    }

  @Test
  public void z_cheatCodeEndsTheRound() throws Exception
    {
    idle();
    for(int digit : new int[] {8,3,7,6,3,7})
      {
      h.key(48 + digit);
      }
    assertTrue(h.getBool("GameCanvas.gameOver"));
    assertEquals(8,h.getInt("GameCanvas.gameState"));
    }
  }
