package worms;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraControl extends Camera
  {
  public static int mode,modeTimer,posX,firstColumn,lastColumn,leftEdge,rightEdge;

  public static final void follow(int x,int y) {}
  public static final void moveTo(int x,int y,int z,boolean b) {}
  public static final void track(Entity e,boolean a,boolean b) {}
  public static final void focus(int x1,int y1,int x2,int y2) {}
  public static final void pan(int direction) {}
  public static final void scroll(int dz) {}
  public static final void showOverview(boolean value) {}
  public static final void setPosition(int x,int y,int z) {}
  public static final void setTarget(int x,int y,int z) {}
  public static final void update() {}
  public static final void finishMove() {}
  public static final Camera getCamera() { return null; }
  public static final Transform getTransform() { return null; }
  }
