package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Projectile
  {
  public boolean active;
  public int kind;

  public Projectile(Texture2D texture,int a,int b,int c,int d,int e,Appearance appearance) {}
  public final void spawn(int x,int y,int vx,int vy,int kind,boolean bounce,boolean glow) {}
  public final void render(Graphics3D g) {}
  }
