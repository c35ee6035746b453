/*
 * Records one call-graph node: an int start plus the int ids of its callers and callees. Callers
 * keep insertion order and allow duplicates. Callees are a hash set, so repeated ids collapse into
 * one.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallGraphNode {
    private int start;
    private Set<Integer> callees;
    private List<Integer> callers = new ArrayList<>();

    /**
     * Returns the live set rather than a copy, so changes made through it alter this node.
     */
    public Collection<Integer> getCallees() {
        return this.callees;
    }

    public Collection<Integer> getCallers() {
        return this.callers;
    }

    public int getStart() {
        return this.start;
    }

    /**
     * The second argument becomes the first caller, so a new node never has an empty caller list.
     */
    public CallGraphNode(int n, int n2) {
        this.callees = new HashSet<>();
        this.start = n;
        this.callers.add(n2);
    }

    public boolean hasCallee(int n) {
        return this.callees.contains(n);
    }

    @Override
    public String toString() {
        return "start = " + this.start + " callers = " + this.callers.toString();
    }

    public void addCaller(int n) {
        this.callers.add(n);
    }

    public void addCallee(int n) {
        this.callees.add(n);
    }
}
