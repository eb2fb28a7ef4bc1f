package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Building extends Entity
  {
  public static final int specs[] = new int[9 * 12];

  public boolean active,pending,placeable;
  public int type,owner,column,baseY,width,height,size;
  public Label label = new Label();

  public Building(int i,Texture2D texture,int a,int b,int c) {}
  public static final void markArea(boolean value,int column,int size) {}
  public final void setup(int type,int owner,int column,int offsetY,int width,int depth,int margin,int z,int baseWidth,int height,int strength,int[] extra,int flags) {}
  public final void damage(int kind,boolean deform,int dx,int dy,int dist2) {}
  public final void render(Graphics3D g) {}
  public final void rotate(int direction) {}
  public final void setColumn(int column) {}
  public final void setPlacing(boolean value) {}
  }
