/*
 * Tests the Bluetooth game in two ways. One test joins a level hosted by a second JVM over
 * BlueCove's emulated stack and sees the link drop when that JVM is killed. The other builds each
 * NetMessages message with its static builder, applies it to a single game and checks the state it
 * leaves. main is the host side of the first test: it runs as a child process and reports its
 * level on standard output.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

public class NetworkTest
  {
  /**
   * Also passed to the child JVM, so both use the same registry port.
   */
  private static final String PORT = "bluecove.emu.rmiRegistryPort";

  // BlueCove keeps one radio per JVM, so the joining game runs here and the hosting one in a child
  // JVM; this JVM also runs the emulator's server, which the child reaches on a free port.
  @Test(timeout = 180000)
  public void joinerStartsTheHostsLevelAndSeesTheLinkLost() throws Exception
    {
    // Binding port 0 gets a free port from the system; it is closed at once so the registry can
    // take it.
    ServerSocket socket = new ServerSocket(0);
    String port = "" + socket.getLocalPort();
    socket.close();
    System.setProperty("bluecove.stack","emulator");
    System.setProperty("bluecove.emu.rmiRegistryHost","localhost");
    System.setProperty(PORT,port);
    System.setProperty("bluecove.emu.rmiRegistry","true");
    // Starts this JVM's Bluetooth stack, and with it the emulator server, before either game looks
    // for a device.
    LocalDevice.getLocalDevice();
    Harness h = Harness.startInTitle();
    h.call("GameCanvas.handleCommand",2);
    assertEquals(10,h.getInt("GameCanvas.gameState"));
    // Surefire's test classpath when set, otherwise this JVM's own.
    String path = System.getProperty("surefire.test.class.path",System.getProperty("java.class.path"));
    // The child runs main with level 4 and merges its error output into standard output, so one
    // reader sees everything and the child never blocks on a full error pipe.
    Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java","-cp",path,"-Dsun.reflect.inflationThreshold=2147483647",
                                      "-Dbluecove.stack=emulator",
                                      "-Dbluecove.emu.rmiRegistryHost=localhost","-D" + PORT + "=" + port,NetworkTest.class.getName(),"4")
                                      .redirectErrorStream(true).start();
    try
      {
      BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()));
      String line;
      // Skips output until the host's report; line is null if the child ends without one.
      while((line = out.readLine()) != null && !line.startsWith("host level "))
        {
        }
      assertNotNull("the host did not start a level",line);
      h.waitFor("GameCanvas.gameState",2,30000);
      // Both games must be in the same level and variant, as the host printed them.
      assertEquals(line,"host level " + h.get("GameCanvas.levelNumber") + " " + h.get("GameCanvas.variant"));
      assertEquals(4,h.getInt("GameCanvas.levelNumber"));
      assertTrue(h.getBool("GameCanvas.connected"));
      }
    finally
      {
      // Killing the host drops the link, which this game must show as state 17 with connected
      // false within 30 seconds.
      host.destroy();
      }
    h.waitFor("GameCanvas.gameState",17,30000);
    assertFalse(h.getBool("GameCanvas.connected"));
    h.stop();
    }

  // The hosting game of the test above: picks the level, waits until it plays, says which, and
  // ends when it fails or the test closes its input.
  public static void main(String[] args) throws Exception
    {
    try
      {
      Harness h = Harness.startInTitle();
      h.call("GameCanvas.handleCommand",1);
      h.call("GameCanvas.handleCommand",19 + Integer.parseInt(args[0]));
      h.waitFor("GameCanvas.gameState",2,120000);
      System.out.println("host level " + h.get("GameCanvas.levelNumber") + " " + h.get("GameCanvas.variant"));
      System.in.read();
      }
    finally
      {
      // Ends the JVM, which the game's never-ending thread would otherwise keep running.
      System.exit(0);
      }
    }

  private static void replay(Harness h,String builder,Object... args) throws Exception
    {
    // builder names a static NetMessages method; its return value is the message that apply takes.
    Object message = h.call("NetMessages." + builder,args);
    synchronized(h.get("GameCanvas.lock"))
      {
      h.call("NetMessages.apply",message);
      }
    }

  // Each message as the other phone builds it, applied here as the reader thread applies it.
  @Test
  public void eachMessageReplaysWhatTheOtherPhoneDid() throws Exception
    {
    Harness h = Harness.startInTitle();
    replay(h,"startLevel",3,2);
    assertEquals(3,h.getInt("GameCanvas.levelNumber"));
    assertEquals(2,h.getInt("GameCanvas.variant"));
    assertEquals(2,h.getInt("GameCanvas.gameState"));
    int x = h.getInt("GameCanvas.currentWorm.x");
    replay(h,"command",133);
    assertEquals(x + 24,h.getInt("GameCanvas.currentWorm.x"));
    replay(h,"initialWind",4);
    assertEquals(4,h.getInt("GameCanvas.wind"));

    // The other phone in portrait (layout 1) points at weapon 9; here in landscape that is cell 5.
    replay(h,"weaponMenu",1);
    assertEquals(1,h.getInt("GameCanvas.gameState"));
    replay(h,"cursor",17);
    assertEquals(5,h.getInt("GameCanvas.cursor"));
    replay(h,"command",131);
    assertEquals(2,h.getInt("GameCanvas.gameState"));

    replay(h,"weapon",0,0);
    assertEquals(3,h.getInt("GameCanvas.inputMode"));
    replay(h,"command",144);
    assertTrue(h.getInt("GameCanvas.currentWorm.power") > 0);
    replay(h,"shot",-1000,900,40,30);
    assertEquals(30,h.getInt("GameCanvas.currentWorm.angle"));
    assertEquals(0,h.getInt("GameCanvas.currentWorm.power"));
    assertTrue(h.getBool("GameCanvas.shotFired"));
    replay(h,"detonate",-900,800);
    assertFalse(h.getBool("GameCanvas.activeDebris.flying"));

    int player = h.getInt("GameCanvas.currentPlayer");
    // A wind message also ends the turn: the other player becomes current.
    replay(h,"wind",-3,player);
    assertEquals(-3,h.getInt("GameCanvas.wind"));
    assertEquals(1 - player,h.getInt("GameCanvas.currentPlayer"));
    replay(h,"mine",10,2);
    assertEquals(2,h.getInt("GameCanvas.placedMine.kind"));
    assertEquals(1,h.getInt("GameCanvas.activeMines"));
    replay(h,"victory",1);
    assertTrue(h.getBool("GameCanvas.gameOver"));
    // Command 160 clears the game over and removes the placed mine.
    replay(h,"command",160);
    assertFalse(h.getBool("GameCanvas.gameOver"));
    assertEquals(0,h.getInt("GameCanvas.activeMines"));

    // A strike: the camera goes where the sender's was, and the strike uses ammo.
    h.set("GameCanvas.weaponId",6);
    h.set("GameCanvas.strikeType",5);
    // Strike type 5 draws on slot 4 of the current player's ammo row.
    int ammo = ((byte[][])h.get("GameCanvas.weaponAmmo"))[h.getInt("GameCanvas.currentPlayer")][4];
    replay(h,"strike",700);
    assertEquals(700,h.getInt("CameraControl.posX"));
    assertEquals(ammo - 1,((byte[][])h.get("GameCanvas.weaponAmmo"))[h.getInt("GameCanvas.currentPlayer")][4]);

    // Back to the title keeps the link and is not echoed (no link here to echo on).
    h.set("GameCanvas.connected",true);
    replay(h,"command",159);
    assertEquals(3,h.getInt("GameCanvas.gameState"));
    assertTrue(h.getBool("GameCanvas.connected"));
    h.set("GameCanvas.connected",false);

    // The host's crate waits for this phone's own turn phase 1, its wind until the shot here is over.
    h.set("GameCanvas.cyclePhase",0);
    assertFalse((Boolean)h.call("NetMessages.ready",h.call("NetMessages.mine",10,2)));
    h.set("CameraControl.mode",4);
    assertFalse((Boolean)h.call("NetMessages.ready",h.call("NetMessages.wind",1,0)));
    h.set("GameCanvas.cyclePhase",1);
    assertTrue((Boolean)h.call("NetMessages.ready",h.call("NetMessages.mine",10,2)));
    h.stop();
    }
  }
