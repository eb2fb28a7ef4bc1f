/*
 * Holds the single Bluetooth link as static state shared by the game. open takes an accepted or
 * opened StreamConnection and opens its data streams; close shuts every part down and nulls the
 * fields so that another link can be opened. open does not close a link that is already held.
 */
package worms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between the two phones: the server notifier while the joining phone waits to
 * be found, then the connection and its streams.
 */
public final class BtConnection
  {
  public static StreamConnectionNotifier notifier;
  public static StreamConnection link;
  public static DataInputStream input;
  public static DataOutputStream output;

  public static final void open(StreamConnection connection) throws IOException
    {
    link = connection;
    input = connection.openDataInputStream();
    output = connection.openDataOutputStream();
    }

  public static final void close()
    {
    // Closing unblocks a waiting acceptAndOpen or a read, whose thread then ends. A part that was
    // never opened is null, and its close is skipped by the catch.
    try
      {
      notifier.close();
      }
    catch(Exception err)
      {
      }

    try
      {
      output.close();
      }
    catch(Exception err)
      {
      }

    try
      {
      input.close();
      }
    catch(Exception err)
      {
      }

    try
      {
      link.close();
      }
    catch(Exception err)
      {
      }

    // Nulled fields make a repeated close harmless, since each close then throws into its catch.
    notifier = null;
    link = null;
    input = null;
    output = null;
    }
  }
