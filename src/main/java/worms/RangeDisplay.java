package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class RangeDisplay
  {
  public RangeDisplay(Texture2D texture) {}
  public final void setup(int player,boolean b,Debris debris) {}
  public final void setPosition(int x,int y) {}
  public final void setAngle(int angle) {}
  public final void setPower(int power) {}
  public final void render(Graphics3D g) {}
  }
