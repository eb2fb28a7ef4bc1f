/*
 * Connects the phone's MIDlet lifecycle to the game: startApp builds the canvas and starts its
 * thread once, pauseApp flags the pause and sends a running game to its pause menu, and destroyApp
 * sets GameCanvas.exiting. exit runs destroyApp before notifyDestroyed, so painting stops before
 * the host ends the MIDlet.
 */
package worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows one GameCanvas and runs its thread. GameCanvas reads
 * paused every tick, so a paused MIDlet stops the game loop until startApp runs again.
 */
public final class WormsForts3D extends MIDlet
  {
  public Display display;
  /**
   * Set by pauseApp, cleared by startApp.
   */
  public boolean paused;

  private GameCanvas canvas;

  protected void startApp()
    {
    paused = false;

    // startApp runs again after every pauseApp: the canvas and its thread are made only once.
    if(canvas == null)
      {
      display = Display.getDisplay(this);

      canvas = new GameCanvas(this);

      display.setCurrent(canvas);

      canvas.start();
      }
    }

  protected void pauseApp()
    {
    paused = true;

    // As on an incoming call: a game in play waits in the pause menu when the MIDlet comes back.
    GameCanvas.pauseGame();
    }

  protected void destroyApp(boolean unconditional)
    {
    // stops painting while the host tears the MIDlet down
    GameCanvas.exiting = true;
    }

  public final void exit()
    {
    destroyApp(true);

    notifyDestroyed();
    }
  }
