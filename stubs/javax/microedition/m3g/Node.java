// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Node
  {
  float translation[] = new float[3];
  float scale[] = {1.0F,1.0F,1.0F};
  float orientation[] = new float[4];

  public void setTranslation(float x,float y,float z)
    {
    translation[0] = x;
    translation[1] = y;
    translation[2] = z;
    }

  public void setScale(float x,float y,float z)
    {
    scale[0] = x;
    scale[1] = y;
    scale[2] = z;
    }

  /**
   * Stored raw; JSR 184 throws on a zero axis with a nonzero angle.
   */
  public void setOrientation(float angle,float ax,float ay,float az)
    {
    orientation[0] = angle;
    orientation[1] = ax;
    orientation[2] = ay;
    orientation[3] = az;
    }
  }
