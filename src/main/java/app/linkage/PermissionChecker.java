/*
 * Gates modules' use of a shared tracked state on top of TrackedState's running, pending, previous
 * and current bookkeeping. checkAccess may reset and release the previous holder before acquiring,
 * isBlocked tells whether a module would be held back, and checkWrite holds only for the running
 * previous holder while nothing is pending. A static enabled flag is set to true when the class
 * loads.
 */
package app.linkage;

public class PermissionChecker extends TrackedState
{
    private static boolean enabled2;
    
    public static void setEnabled(final boolean enabled2) {
        PermissionChecker.enabled2 = enabled2;
    }
    
    /**
     * The reset only happens for acquisitions marked by b. In that case the previous module is
     * released first. Acquire runs in every case.
     */
    public boolean checkAccess(final Module module, final boolean b) {
        // Preemption also needs a present CameraSettings value and a module that differs from the
        // previous holder.
        if (b && this.isRunning() && !this.matchesPrevious(module) && CameraSettings.INSTANCE.isPresent()) {
            final RotationController renderer = CameraSettings.INSTANCE.get();
            // An active renderer forces the reset even when the new module does not outweigh the
            // holder.
            if (this.outweighs(module) || renderer.isActive()) {
                this.reset();
                this.checkExecute(this.previous);
            }
        }
        return this.acquire(module);
    }
    
    public boolean isBlocked(final Module module) {
        boolean b = false;
        // A running state owned by another module blocks any module that does not outweigh it.
        if (this.isRunning() && !this.matchesPrevious(module)) {
            if (!this.outweighs(module)) {
                b = true;
            }
        }
        if (!this.isPending()) {
            return b;
        }
        if (this.matchesCurrent(module)) {
            return b;
        }
        // While something is pending, a module other than current is blocked whenever
        // outweighs(current) holds; current itself keeps the earlier result.
        if (!this.outweighs(this.current)) {
            return b;
        }
        return true;
    }
    
    public static boolean isEnabled() {
        return PermissionChecker.enabled2;
    }
    
    public PermissionChecker() {
        super(true);
    }
    
    public boolean checkRead(final Module module) {
        // Reads never pass the reset flag, so they only acquire.
        return this.checkAccess(module, false);
    }
    
    public boolean checkWrite(final Module module) {
        return this.isRunning() && this.matchesPrevious(module) && !this.isPending();
    }
    
    public boolean isReady() {
        return this.isRunning();
    }
    
    public boolean checkExecute(final Module module) {
        return this.release(module);
    }
    
    public static boolean isDisabled() {
        return !isEnabled();
    }
    
    static {
        if (!isEnabled()) {
            setEnabled(true);
        }
    }
}
