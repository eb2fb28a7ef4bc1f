package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Particle
  {
  public boolean active;

  public Particle(Texture2D texture) {}
  public final void spawn(int kind,int frame,int count,int x,int y,int z,int delay,boolean loop) {}
  public final void render(Graphics3D g) {}
  }
