// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node
  {
  boolean scaled;
  Image2D image;
  Appearance appearance;
  /**
   * Starts all zero; JSR 184 starts it at the whole image.
   */
  int crop[] = new int[4];

  public Sprite3D(boolean scaled,Image2D image,Appearance appearance)
    {
    this.scaled = scaled;
    this.image = image;
    this.appearance = appearance;
    }

  public void setCrop(int x,int y,int width,int height)
    {
    crop[0] = x;
    crop[1] = y;
    crop[2] = width;
    crop[3] = height;
    }

  public void setImage(Image2D image)
    {
    this.image = image;
    }
  }
