package worms;

public final class Input
  {
  public static final int digitKeys[] = {48,49,50,51,52,53,54,55,56,57};

  public static final void press(int key) {}
  public static final void release(int key) {}
  public static final int poll() { return -66; }
  public static final boolean isHeld(int key) { return false; }
  public static final void clear() {}
  }
