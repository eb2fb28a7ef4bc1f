/*
 * Computes integer sine and cosine, scaled by 4096, for any whole-degree angle by folding it onto
 * the 0..90 table; cosine is sine moved by 90 degrees.
 */
package worms;

/**
 * Sine and cosine of whole degrees in fixed point, 4096 = 1.0, from a quarter-wave table.
 */
public final class FixedMath
  {
  // sin(0..90 degrees) * 4096, rounded.
  private static final short SINES[] =
  {
    0,71,143,214,286,357,428,499,570,641,711,782,852,921,991,1060,1129,1198,1266,1334,
    1401,1468,1534,1600,1666,1731,1796,1860,1923,1986,2048,2110,2171,2231,2290,2349,2408,2465,2522,2578,
    2633,2687,2741,2793,2845,2896,2946,2996,3044,3091,3138,3183,3228,3271,3314,3355,3396,3435,3474,3511,
    3547,3582,3617,3650,3681,3712,3742,3770,3798,3824,3849,3873,3896,3917,3937,3956,3974,3991,4006,4021,
    4034,4046,4056,4065,4074,4080,4086,4090,4094,4095,4096,
  };

  public static final int sin(int degrees)
    {
    // Any angle, negatives too, folds into 0..359 and then into the first quarter.
    int a = degrees % 360;

    if(a < 0)
      {
      a += 360;
      }

    // The table has 91 entries, so 90 itself indexes it directly. As a folding example, 200
    // degrees falls in the third quarter and gives -SINES[20] = -1401.
    if(a <= 90)
      {
      return SINES[a];
      }

    if(a <= 180)
      {
      return SINES[180 - a];
      }

    if(a <= 270)
      {
      return -SINES[a - 180];
      }

    return -SINES[360 - a];
    }

  public static final int cos(int degrees)
    {
    // cos(0) reads sin(90) = 4096, and cos(180) reads sin(270) = -4096.
    return sin(degrees + 90);
    }
  }
