package worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class WormsForts3D extends MIDlet
  {
  public Display display;
  public boolean paused;

  protected void startApp() {}
  protected void pauseApp() {}
  protected void destroyApp(boolean unconditional) {}
  public final void exit() {}
  }
