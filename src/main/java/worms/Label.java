package worms;

import javax.microedition.m3g.Graphics3D;

public final class Label
  {
  public final void setText(String text,int size) {}
  public final void clear() {}
  public final void setPosition(int x,int y,int z) {}
  public final void render(Graphics3D g) {}
  }
