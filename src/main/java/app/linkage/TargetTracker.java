package app.linkage;

/** A steppable element that steps itself; its caption does not step it each frame. */
public interface TargetTracker extends Steppable {
}
