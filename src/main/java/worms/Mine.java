package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Mine extends Entity
  {
  public boolean active;
  public int kind,column;

  public Mine(Texture2D texture,int a,int b,int c,int d,int e,Appearance appearance) {}
  public final void place(int kind,int column) {}
  public final void render(Graphics3D g) {}
  }
