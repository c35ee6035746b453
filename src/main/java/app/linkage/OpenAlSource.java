/*
 * Plays one OpenAL buffer through an AudioManager and keeps the handle of the source it last
 * started; -1 means none, in which case isDone returns false and reset does nothing. Playback
 * position is read and set directly through the source's AL_SEC_OFFSET, and requested times are
 * wrapped by the buffer length computed in the constructor.
 */
package app.linkage;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

public class OpenAlSource implements ShapeSource
{
  private AudioManager           manager;
  private int                 bufferId;
  private int               sourceHandle = -1;
  private float                   duration;


  @Override
  public int advance( float currentTime, float speed, boolean loop,
      float gainFocus, float gain, float maxGainFrac )
  {
    sourceHandle = manager.play( bufferId, currentTime, speed, loop, gainFocus, gain, maxGainFrac );
    return manager.getSourceId( sourceHandle );
  }


  @Override
  public int findIndex( float speed, float factor, boolean arg2 )
  {
    sourceHandle = manager.play( bufferId, speed, factor, arg2 );
    return manager.getSourceId( sourceHandle );
  }

  @Override
  public boolean isDone()
  {
    try
    {
      if( sourceHandle != -1 )
      {
        return manager.isDone( sourceHandle );
      }

      return false;
    }
    catch( RenderException e )
    {
      throw unwrap(e);
    }
  }

  @Override
  public void reset()
  {
    try
    {
      if( sourceHandle != -1 )
      {
        manager.stop( sourceHandle );
        sourceHandle = -1;
      }
    }
    catch( RenderException e )
    {
      throw unwrap(e);
    }

  }

  @Override
  public int getState()
  {
    return bufferId;
  }

  public static void pauseAll()
  {
    AudioManager.getInstance().pauseAll();
  }

  @Override
  public float getSpeed()
  {
    // Returns the source's current playback offset in seconds.
    return AL10.alGetSourcef( manager.getSourceId(sourceHandle), AL11.AL_SEC_OFFSET );
  }

  public static void resumeAll()
  {
    AudioManager.getInstance().resumeAll();
  }

  private static RenderException unwrap(RenderException e) {
    return e;
  }

  protected OpenAlSource()
  {
  }

  @Override
  public int advanceTo( float speed, float factor, boolean arg2 )
  {
    manager.playOnFirstSource( bufferId, speed, factor, arg2 );
    // The handle is set to 0 to match the source id read for handle 0 below.
    sourceHandle = 0;
    return manager.getSourceId( 0);
  }

  @Override
  public boolean isInRange( float t )
  {
    // The float remainder wraps the time into one buffer length: with duration 2.0, t = 5.5
    // becomes 1.5.
    t = t % duration;
    try
    {
      AL10.alSourcef( manager.getSourceId(sourceHandle), AL11.AL_SEC_OFFSET, t );
    }
    catch( RenderException e )
    {
      throw unwrap(e);
    }
    // Any pending AL error after setting the offset makes the result false.
    if( AL10.alGetError() != AL10.AL_NO_ERROR ) return false;
    return true;
  }

  OpenAlSource( AudioManager manager, int bufferId )
  {
    this.manager = manager;
    this.bufferId = bufferId;

    int size = AL10.alGetBufferi( bufferId, AL10.AL_SIZE );
    int bits = AL10.alGetBufferi( bufferId, AL10.AL_BITS );
    int channels = AL10.alGetBufferi( bufferId, AL10.AL_CHANNELS );
    int freq = AL10.alGetBufferi( bufferId, AL10.AL_FREQUENCY );
    // Bytes divided by bytes per sample, sample rate and channel count give seconds: 176400 bytes
    // of 16-bit stereo at 44100 Hz gives 88200 / 44100 / 2 = 1.0. bits / 8 is integer division.
    duration = ((float) (size / (bits / 8))/freq / channels);
  }
}
