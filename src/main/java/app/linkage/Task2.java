package app.linkage;

/** A step that a widget or screen runs later. */
public interface Task2 extends Runnable {
}
