// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node
  {
  float perspective[] = new float[4];

  /**
   * This stub stores any values, while the JSR 184 Camera throws IllegalArgumentException for an
   * argument of zero or less, or for a field of view of 180 or more.
   */
  public void setPerspective(float fovy,float aspectRatio,float near,float far)
    {
    perspective[0] = fovy;
    perspective[1] = aspectRatio;
    perspective[2] = near;
    perspective[3] = far;
    }
  }
