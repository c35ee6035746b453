/*
 * Wraps a clip that is created only when load is called. The constructor records a name, a stream
 * and a type code and registers the object with Registry2. load then picks an AudioManager loader
 * by type, reading from the stream if one was kept and from the name otherwise. Every playback
 * method first checks that load produced a clip and then forwards to it, so calling one before
 * load, or after a load that left the clip unset, throws a RuntimeException.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;

public class DeferredSound extends OpenAlSource implements SoundHandle {
    /**
     * Type codes chosen by load; any other value is logged and leaves the clip unset.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_STREAM = 2;
    public static final int TYPE_MEMORY = 3;
    public static final int TYPE_URL = 4;
    private ShapeSource clip;
  private String fileName;
  private InputStream stream;
  private int  soundType;
    
  @Override
  public int findIndex(float timeSeconds, float duration, boolean reverse) {
    ensureLoaded();
    return clip.findIndex(timeSeconds, duration, reverse);
  }
  @Override
  public int advance(float seconds, float maxOffset, boolean reverse, float outerScale, float outerGain, float outerDuration) {
    ensureLoaded();
    return clip.advance(seconds, maxOffset, reverse, outerScale, outerGain, outerDuration);
  }
  @Override
  public int advanceTo(float position, float maxOffset, boolean reverse) {
    ensureLoaded();
    return (clip.advanceTo(position, maxOffset, reverse));
  }
  @Override
  public void reset() {
    ensureLoaded();
    clip.reset();
  }
  public DeferredSound(String name, InputStream stream, int soundType) {
    this.fileName = name;
    this.soundType = soundType;
    // The stream is kept only when its toString equals the name; otherwise it is dropped and load
    // reads from the name instead.
    if(name.equals(stream.toString()))
      this.stream = stream;
    
    Registry2.getInstance().register(this);
  }
  @Override
  public String getFileName() {
    return fileName;
  }
  private void ensureLoaded() {
    try {
          if (clip == null) {
              throw (new RuntimeException("Attempt to use deferred sound before loading"));
          }
    }
    catch (RuntimeException ex) {
        throw ex;
    }
  }
  @Override
  public void load() throws IOException {
    // Saved so the manager's enabled flag can be put back once loading is done, since loading runs
    // with the manager disabled.
    boolean enabled;
      AudioManager manager;
      
    try {
        manager = AudioManager.getInstance();
        enabled = manager.isEnabled();
          manager.setEnabled(false);
          
          if(stream != null) {
              switch (soundType) {
                  case TYPE_FILE:
                      clip = manager.loadFileSound(stream);
                      break;
                  case TYPE_STREAM:
                      clip = manager.loadStreamSound(stream);
                      break;
                  // The memory type has no loader in either branch, so the clip stays null and
                  // later calls through ensureLoaded throw.
                  case TYPE_MEMORY:
                      break;
                  case TYPE_URL:
                      clip = manager.loadUrlSound(stream);
                      break;
                  default:
                    Log.error("Unrecognised sound type: " + soundType);
                    break;
              }
          }
          else {
              switch (soundType) {
              
                case TYPE_FILE:
                  clip = manager.loadFileSound(fileName);
                  break;
                case TYPE_STREAM:
                  clip = manager.loadStreamSound(fileName);
                  break;
                case TYPE_MEMORY:
                  break;
                case TYPE_URL:
                  clip = manager.loadUrlSound(fileName);
                  break;
                default:
                  Log.error("Unrecognised sound type: " + soundType);
                  break;
            }
          }
          manager.setEnabled(enabled);
    }
    catch (IOException ex) {
        throw ex;
    }
  }
  @Override
  public boolean isDone() {
    ensureLoaded();
    return clip.isDone();
  }
}
