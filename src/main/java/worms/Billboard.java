package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public class Billboard
  {
  public int frame;
  public boolean tracking,pulsing,blinking;

  public Billboard(Texture2D texture,int width,int height,int x,int y,int z,int frame,int frameWidth,int frameHeight,int scale,boolean a,int originX,int originY,boolean b,Object c) {}
  public final void setPosition(int x,int y,int z) {}
  public final void setRotation(int angle) {}
  public final void setScale(int a,int b,int c,int d,boolean e) {}
  public final void setTexture(Texture2D texture,int frameWidth,int frameHeight,int scale) {}
  public final void setFrame(int frame,boolean flip,boolean b) {}
  public final void refresh() {}
  public final void setX(int x) {}
  public final void animate(int first,int last,boolean loop) {}
  public final void render(Graphics3D g) {}
  }
