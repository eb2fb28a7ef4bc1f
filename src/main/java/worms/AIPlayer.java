package worms;

public final class AIPlayer
  {
  public static byte[] data;
  public static int difficulty;

  public static final void takeControl(Worm worm) {}
  public static final void update() {}
  }
