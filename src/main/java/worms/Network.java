package worms;

public final class Network
  {
  public static final void connect(boolean host) {}
  public static final void send(byte[] message) {}
  }
