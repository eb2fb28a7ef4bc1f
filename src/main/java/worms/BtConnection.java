package worms;

public final class BtConnection
  {
  public static final void close() {}
  }
