package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Debris extends Entity
  {
  public int type,state;
  public boolean flying,visible;

  public Debris(int i,Texture2D texture,int a,int b,int c,int d,int e,int f,Appearance appearance) {}
  public final void setType(int type,int player) {}
  public final void setPosition(int x,int y,int z) {}
  public final void launch(int angle,int power) {}
  public final void launchTo(int x,int y) {}
  public final void detonate(boolean b) {}
  public final void steer(int d) {}
  public final void render(Graphics3D g) {}
  }
