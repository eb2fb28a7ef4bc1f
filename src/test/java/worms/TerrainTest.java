/*
 * Plays level 3 once and checks the terrain through the running game: column geometry, height
 * interpolation and slope, crater cutting, ruin clearing and regrowth in the turn phases, the HUD
 * image and the fixed-point trigonometry. The tests change the shared game, so d relies on the
 * crater that c cuts in column 5.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game for all tests, in name order: level 3 (a rocky ridge) of a hot-seat game started from the menus.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerrainTest
  {
  static Harness h;

  @BeforeClass
  public static void startLevel() throws Exception
    {
    h = Harness.startInTitle();
    h.play(3,3);
    h.ticks(5);
    }

  @AfterClass
  public static void stop() throws Exception
    {
    h.stop();
    }

  int height(int x) throws Exception
    {
    return (Integer)h.call("Terrain.heightAt",x);
    }

  @Test
  public void a_levelUnitsStandOnTheirSidesGround() throws Exception
    {
    assertEquals(8,h.getInt("GameCanvas.unitCount"));
    assertEquals(24,h.getInt("GameCanvas.range"));

    int heights[] = (int[])h.get("Terrain.heights");

    // units spawn on their column's centre, where the ground is the column's height
    for(int i = 0;i < 8;i++)
      {
      int x = h.getInt("GameCanvas.units[" + i + "].x");
      int column = (Integer)h.call("GameCanvas.columnOf",x);

      // Columns are 128 wide starting at -3072, so the centre of column 24 is 24 * 128 + 64 - 3072
      // = 64.
      assertEquals(column * 128 + 64 - 3072,x);
      assertEquals("unit " + i + " stands on the ground",heights[column],h.getInt("GameCanvas.units[" + i + "].baseY"));
      // With range 24, units 0..3 stand on columns 0..23 and units 4..7 on columns 24..47.
      assertEquals("unit " + i + " is on its side",i < 4,column < 24);
      }

    // the ridge: rock and high ground in the middle, low ground at the edges
    assertEquals(1,h.call("Terrain.columnType",23));
    // x 0 is the middle of the level and x -3000 falls in column 0.
    assertTrue(height(0) > height(-3000) + 250);
    }

  @Test
  public void b_heightAndSlopeAcrossAColumn() throws Exception
    {
    // column 14 climbs the ridge: its centre holds the column height, its edges meet the neighbours halfway
    int left = 14 * 128 - 3072;
    int h13 = h.getInt("Terrain.heights[13]");
    int h14 = h.getInt("Terrain.heights[14]");
    int h15 = h.getInt("Terrain.heights[15]");

    assertEquals(h14,height(left + 64));
    assertEquals((h13 + h14) / 2,height(left),1);
    assertEquals((h14 + h15) / 2,height(left + 128),1);
    // Three quarters of the way across is halfway from the centre to the right edge: h14 + ((h14 +
    // h15) / 2 - h14) / 2. The tolerance of 1 covers integer rounding.
    assertEquals(h14 + (h15 - h14) / 4,height(left + 96),1);

    int slope = (Integer)h.call("Terrain.slopeAt",14);

    assertTrue(slope > 0);
    // The slope is the rise across the column's 128 units, right edge minus left edge, which works
    // out to (h15 - h13) / 2.
    assertEquals(height(left + 128) - height(left),slope,1);
    }

  @Test
  public void c_blastCutsACraterThatBuildingsStandIn() throws Exception
    {
    // the stronghold of player 0 stands on columns 3 and 4; the blast hits the ground beside it
    int x = 5 * 128 + 64 - 3072;
    // The array is cloned because the blast changes the game's own array.
    int before[] = (int[])((int[])h.get("Terrain.heights")).clone();

    // Passing true as the fifth argument lets the blast cut ground; UnitTest.blast passes false
    // for blasts that leave the ground alone.
    h.call("GameCanvas.applyExplosion",0,100,x,height(x),true,true);

    int after[] = (int[])h.get("Terrain.heights");

    // The centre column loses exactly 106, its neighbours lose less, and columns three away lose
    // nothing.
    assertEquals(before[5] - 106,after[5]);
    assertTrue(after[4] < before[4] && after[6] < before[6] && after[4] > after[5]);
    assertEquals(before[2],after[2]);
    assertEquals(before[8],after[8]);
    assertEquals(2,h.call("Terrain.columnType",5));
    // The stronghold is reseated on the lower of its two columns.
    assertEquals(Math.min(after[3],after[4]),h.getInt("GameCanvas.buildings[0].baseY"));
    }

  @Test
  public void d_ruinsAreClearedAndTheGroundRegrowsOnItsSidesTurn() throws Exception
    {
    // the stronghold falls; phase 1 after player 1's turn works on player 0's columns 0..23
    h.set("GameCanvas.buildings[0].active",false);
    assertNull(h.call("Terrain.buildingAt",3));

    h.set("GameCanvas.cyclePhase",0);
    h.set("GameCanvas.currentPlayer",1);
    // This runs one phase by hand. The first call clears the ruin, setting column 3 to type 2 and
    // emptying its occupant slot.
    h.call("GameCanvas.updateTurnPhase");

    assertEquals(2,h.call("Terrain.columnType",3));
    assertNull(h.get("Terrain.occupants[3]"));

    // Phase and player are set again so the second call runs the same phase, which regrows columns
    // 3 and 5 to type 0.
    h.set("GameCanvas.cyclePhase",0);
    h.set("GameCanvas.currentPlayer",1);
    h.call("GameCanvas.updateTurnPhase");

    assertEquals(0,h.call("Terrain.columnType",3));
    assertEquals(0,h.call("Terrain.columnType",5));
    }

  @Test
  public void e_hudImageFollowsAmmoAndOrientation() throws Exception
    {
    Object image = h.call("Terrain.getHudImage");

    assertEquals(100,h.call("Terrain.getHudImage").getClass().getMethod("getWidth").invoke(image));

    ((byte[][])h.get("GameCanvas.weaponAmmo"))[h.getInt("GameCanvas.currentPlayer")][0]++;
    // Raising the current player's first ammo count in place must give a different image object.
    assertNotSame(image,h.call("Terrain.getHudImage"));

    // With orientation false the image is 20 wide and 100 high, instead of 100 wide.
    h.call("Terrain.setOrientation",false);
    image = h.call("Terrain.getHudImage");

    assertEquals(20,image.getClass().getMethod("getWidth").invoke(image));
    assertEquals(100,image.getClass().getMethod("getHeight").invoke(image));
    }

  @Test
  public void f_columnsAndAngles() throws Exception
    {
    assertEquals(0,h.call("GameCanvas.columnOf",-3072));
    assertEquals(24,h.call("GameCanvas.columnOf",64));
    // These points match (x + 3072) / 128: -3072 gives 0, 64 gives 24 and 3071 gives 47.
    assertEquals(47,h.call("GameCanvas.columnOf",3071));

    int angles[] = {0,30,90,180,270,-90,390,22};
    // Sines are scaled by 4096 and angles are in degrees. 390 wraps to 30, and sin 22 is about
    // 0.3746 * 4096, which is 1534.
    int sines[] = {0,2048,4096,0,-4096,-4096,2048,1534};

    for(int i = 0;i < angles.length;i++)
      {
      assertEquals("sin " + angles[i],sines[i],h.call("FixedMath.sin",angles[i]));
      }

    assertEquals(-4096,h.call("FixedMath.cos",180));
    assertEquals(2048,h.call("FixedMath.cos",-60));
    }
  }
