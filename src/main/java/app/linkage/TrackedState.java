/*
 * Decides which Module may run. tryStart admits a module and remembers it as previous, acquire may
 * queue a stronger rival as current with the pending flag set, and release ends or cancels a
 * claim. These checks apply only when enabled is true; with enabled false, tryStart always
 * succeeds and release always stops running. Weights from setWeight decide strength, and modules
 * without an entry count as 0.
 */
package app.linkage;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackedState {
    protected Module current;
    protected Module previous;
    private final AtomicBoolean pending = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();
    private final HashMap<Module, Integer> weights = new HashMap<Module, Integer>();
    private static int[] sharedCounts;
    private final boolean enabled;
   
   
    static {
      if (getSharedCounts() != null)
        setSharedCounts(new int[2]);
    }
    /**
     * Clears only the pending claim; running and previous are left as they are.
     */
    public void reset() {
        pending.set(false);
        this.current = null;
    }
    public TrackedState() {
      this(false);
    }
  
    /**
     * When enabled, releasing the pending module only cancels that claim, and releasing any module
     * other than previous is refused. Otherwise previous is cleared and running stops.
     */
    protected boolean release(Module module) {
        try {        
          
          if(this.enabled) {
              if(this.matchesCurrent(module)) {
                  this.reset();
                  return true;
              }
              
              if (!this.matchesPrevious(module))
                return false;
          }
          
          this.previous = null;
          running.set(false);
          return true;
          
        }
        catch(RenderException ex) {
          throw ex;
        }
    }
    /**
     * Returns true only when tryStart admits the module. A refused module that is stronger, not
     * the previous one, and not losing to a different pending module is stored as the pending
     * current one and false is still returned, so its next tryStart can succeed.
     */
    public boolean acquire(Module module) {
        try {
          
          if (tryStart(module))
            return true;
            
          if(this.enabled) {
              boolean finishing = this.isPending();
              boolean currentMatch = this.matchesCurrent(module);
              boolean stronger = this.outweighs(module);
              if (!isRunning())
                return false;
              if(this.matchesPrevious(module))
                return false;
              if(finishing && !currentMatch)
                return false;
              if (!stronger)
                return false;
              this.setCurrent(module);
          }
          return false;
          
      }
      catch(RenderException ex) {
        throw ex;
      }
    }
    public static void setSharedCounts(int[] value) {
        sharedCounts = value;
    }
    public void stop() {
        running.set(false);
    }
    
    public void setCurrent(Module value) {
        this.pending.set(true);
        this.current = value;
    }
    
    public Module getCurrent() {
        return current;
    }
    
    public void setRunning(boolean value) {
        this.running.set(value);
    }
    
    /**
     * When enabled, fails while running or while another module is pending; a successful start
     * drops the pending claim.
     */
    protected boolean tryStart(Module module) {
        try {
       
          if (this.enabled) {
              if(running.get())
                return false;
              if(this.isPending()) {
                  if (!this.matchesCurrent(module))
                    return false;
              }
              this.reset();
          }
          
          this.previous = module;
          running.set(true);
          return true;
          
      }
      catch(RenderException ex) {
        throw ex;
      }
      
    }
    
    public boolean isRunning() {
      return running.get();
    }
    
    protected boolean matchesPrevious(Module module) {
        try {
         
          if(this.previous == null)
           return false;
           return this.previous.equals(module);
           
        }
        catch(RenderException ex) {
            throw ex;
        }
        
    }
    
    public static int[] getSharedCounts() {
        return sharedCounts;
    }
    
    protected boolean matchesCurrent(Module module) {
        try {
          
          if (this.current == null)
            return false;
          return this.current.equals(module);
          
        }
        catch(RenderException ex) {
            throw ex;
        }
        
    }
    
    public Module getPrevious() {
        return previous;
    }
    
    public boolean isPending() {
      return pending.get();
    }
    
    public void start() {
        running.set(true);
    }
    
    public HashMap<Module, Integer> getWeights() {
        return weights;
    }
    
    public void setWeight(Module module, int weight) {
        weights.put(module, Integer.valueOf(weight));
    }
  
 
    public TrackedState(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Compares against the previous module's weight, both defaulting to 0; for example weight 3
     * against an unweighted previous gives 3 > 0, true, while equal weights give false.
     */
    protected boolean outweighs(Module module) {
        return weights.getOrDefault(module, 0).intValue() > weights.getOrDefault(previous, 0).intValue();
    }
}
