package worms;

public final class FixedMath
  {
  public static final int sin(int degrees)
    {
    return 0;
    }

  public static final int cos(int degrees)
    {
    return 0;
    }
  }
