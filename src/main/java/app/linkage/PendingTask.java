/*
 * Holds an EntryList2 owner, a Project listener and a Runnable, stored as passed in mutable
 * package-visible fields.
 */
package app.linkage;

class PendingTask
{
    EntryList2 owner;
    Project listener;
    Runnable task;

    public PendingTask (EntryList2 owner, Project listener, Runnable task)
    {
        this.owner = owner;
        this.listener = listener;
        this.task = task;
    }
}
