/*
 * Contract for work advanced by step calls, with isFinished reporting completion.
 */
package app.linkage;

public interface Steppable
{
    void step();
    
    boolean isFinished();
}
