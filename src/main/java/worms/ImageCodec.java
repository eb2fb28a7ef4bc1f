/*
 * Hands back the very array it was given, untouched.
 */
package worms;

/**
 * Only loadImage(true) comes here, and nothing asks for that: the game's images ship as plain PNG
 * data, so they pass through as they are.
 */
public final class ImageCodec
  {
  public static final byte[] decode(byte[] data)
    {
    return data;
    }
  }
