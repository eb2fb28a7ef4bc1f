package worms;

public final class ImageCodec
  {
  public static final byte[] decode(byte[] data)
    {
    return data;
    }
  }
