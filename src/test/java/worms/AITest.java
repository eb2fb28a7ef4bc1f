package worms;

import org.junit.Test;

public class AITest
  {
  @Test
  public void explore() throws Exception
    {
    Harness h = Harness.startInTitle();
    h.call("GameCanvas.handleCommand",51);
    h.call("GameCanvas.handleCommand",19 + Integer.getInteger("lvl",8));
    h.waitFor("GameCanvas.gameState",2,20000);
    long t0 = System.currentTimeMillis();
    boolean fl = false;
    String last = "";
    for(int i = 0;i < 6000 && !h.getBool("GameCanvas.gameOver");i++)
      {
      String st = "gs " + h.get("GameCanvas.gameState") + " step " + h.get("AIPlayer.step") + " im " + h.get("GameCanvas.inputMode") + " cam " + h.get("CameraControl.mode") + " pl " + h.get("GameCanvas.currentPlayer") + " w " + h.get("GameCanvas.weaponId");
      if(!st.equals(last)) System.out.println("t " + (System.currentTimeMillis() - t0) + " " + st + " units " + h.get("GameCanvas.levelCounts[7]") + "/" + h.get("GameCanvas.levelCounts[17]"));
      last = st;
      boolean f = h.getBool("GameCanvas.activeDebris.flying");
      if(fl && !f) System.out.println("LAND " + h.get("GameCanvas.activeDebris.x") + "," + h.get("GameCanvas.activeDebris.y") + " type " + h.get("GameCanvas.activeDebris.type"));
      fl = f;
      Thread.sleep(40);
      }
    System.out.println("END over " + h.get("GameCanvas.gameOver") + " units " + h.get("GameCanvas.levelCounts[7]") + "/" + h.get("GameCanvas.levelCounts[17]") + " msg " + java.util.Arrays.toString((Object[])h.get("GameCanvas.messageLines")) + " campaign " + h.get("GameCanvas.campaignLevel"));
    h.stop();
    }
  }
