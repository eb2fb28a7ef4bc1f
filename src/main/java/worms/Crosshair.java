package worms;

import javax.microedition.m3g.Graphics3D;

public final class Crosshair extends Entity
  {
  public int angle,offset;

  public Crosshair(int a,int b,int c,int d) {}
  public final void setPosition(int x,int y,int z) {}
  public final void setPower(int power) {}
  public final void render(Graphics3D g) {}
  }
