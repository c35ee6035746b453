/*
 * ClauseSet narrows a keyed set of alternative operands, plus an optional catch-all rest
 * constraint, as it is merged or intersected with other constraints. merge and intersect build a
 * fresh entry map from both sides. If several alternatives remain, or one plus a rest, the set
 * keeps the new entries. Otherwise it collapses into resolved, which then answers every later
 * call. Sets linked through parent share state: each new resolved value, or new entries and rest,
 * is copied up the parent chain.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a set of alternative values, keyed by name.
 *
 */
public class ClauseSet extends Constraint {
  /** Once we reduce to one value, just represent it directly. */
  private Constraint resolved;

  /** The set of possible values at this point. */
  private Map<String, Operand> entries;

  /** The remaining possibilities that haven't been seen. */
  private Constraint rest;

  /** Next clause set in the chain that shares this one's state. */
  private ClauseSet parent;

  /** Set when the entries change; cleared by consumeChanged(). */
  private boolean changed = false;

  public ClauseSet(Map<String, Operand> entries) {
    this(entries, null);
  }

  public ClauseSet(Map<String, Operand> entries, Constraint rest) {
    super(null);
    this.entries = entries;
    this.rest = rest;
  }

  /**
   * Keys the copy by each operand's name plus its leaves. A later entry with a duplicate key
   * overwrites an earlier one.
   */
  private Map<String, Operand> collectEntries(ClauseSet clauses) {
    Map<String, Operand> ret = new HashMap<>();
    for (Operand entry : clauses.entries.values()) {
      ret.put(entry.getName(), entry);
      collectLeaves(entry, ret);
    }
    return ret;
  }

  /**
   * Starts at parent, not this, and gives every ancestor this set's resolved value.
   */
  private void propagateResolved() {
    ClauseSet p = parent;
    while (p != null) {
      p.resolved = resolved;
      p = p.parent;
    }
  }

  /**
   * Ancestors receive the same map reference and rest, so the whole chain sees one entry map.
   */
  private void propagateEntries() {
    ClauseSet p = parent;
    while (p != null) {
      p.entries = entries;
      p.rest = rest;
      p = p.parent;
    }
  }

  /** Merge the values from clauses in a set of entries. */
  private Map<String, Operand> mergeEntries(ClauseSet cs1, ClauseSet cs2) {
    return combineEntries(collectEntries(cs1), collectEntries(cs2));
  }

  private Map<String, Operand> mergeEntries(ClauseSet cs1, Constraint c) {
    // The other constraint is resolved to an operand before its leaves are collected.
    return combineEntries(collectEntries(cs1), collectLeaves(c.resolve(), null));
  }

  @Override
  public Operand resolve() {
    // With no resolved value, the result is EMPTY's, even while several entries remain.
    if (resolved != null) {
      return resolved.resolve();
    }
    return EMPTY.resolve();
  }

  public boolean merge(Constraint c) {
    if (resolved != null) {
      // Once resolved, merge only tests c against resolved and changes nothing.
      return c.subsetOf(resolved);
    }
    if (EMPTY.equals(c)) {
      return true;
    }
    // Dropping rest means it no longer counts as an alternative, which lets a single merged entry
    // collapse below.
    if (rest != null && !c.subsetOf(rest)) {
      rest = null;
    }
    Map<String, Operand> merged = mergeEntries(this, c);
    // Example: merged {a} with rest null resolves to a; merged {a} with rest kept stays a clause
    // set.
    if (merged.size() == 1 && rest == null) {
      resolved = of(merged.values().iterator().next());
      propagateResolved();
    } else if (merged.size() >= 1) {
      entries = merged;
      propagateEntries();
    } else if (rest != null) {
      resolved = rest;
      propagateResolved();
    } else {
      return false;
    }
    return true;
  }

  /**
   * True when cs is this set or one of its ancestors; used so parent never links into a cycle.
   */
  private boolean isInChain(ClauseSet cs) {
    while (cs != null) {
      if (cs == this) {
        return true;
      }
      cs = cs.parent;
    }
    return false;
  }

  @Override
  public Constraint intersect(Constraint c) {
    if (this == c) {
      return this;
    }
    if (c == ANY) {
      return this;
    }
    if (c == NONE) {
      return NONE;
    }
    if (c == null) {
      return this;
    }
    if (resolved != null) {
      return resolved.intersect(c);
    }
    if (rest != null) {
      Constraint newRest = rest.intersect(c);
      // consumeChanged runs only when the rests are equal, and it clears newRest's flag as a side
      // effect.
      if (!newRest.equals(rest) || newRest.consumeChanged()) {
        rest = EMPTY.equals(newRest) ? null : newRest;
        changed = true;
      }
    }
    Map<String, Operand> merged;
    if (c instanceof ClauseSet) {
      ClauseSet cs2 = (ClauseSet)c;
      if (cs2.resolved != null) {
        merged = mergeEntries(this, cs2.resolved);
      } else {
        // Linking this to cs2 copies this set's later entries, rest or resolved value into cs2 and
        // its ancestors.
        merged = mergeEntries(cs2, this);
        if (!isInChain(cs2)) {
          parent = cs2;
        }
      }
    } else {
      merged = mergeEntries(this, c);
    }
    // More than one alternative left: stay a clause set.
    if (merged.size() > 1 || (merged.size() == 1 && rest != null)) {
      // Example: entries {a,b,c} and merged {a,b} differ in size, so changed is set; {a,b} to
      // {a,d} has equal sizes but the key loop sets it.
      if (merged.size() != entries.size()) {
        changed = true;
      } else if (!changed) {
        for (String s : merged.keySet()) {
          if (!entries.containsKey(s)) {
            // A leaf value was replaced.
            changed = true;
          }
        }
      }
      entries = merged;
      propagateEntries();
      return this;
    }
    // Collapse order: the single entry, else the rest, else EMPTY; the resolved value is returned
    // instead of this.
    if (merged.size() == 1) {
      resolved = of(merged.values().iterator().next());
    } else if (rest != null) {
      resolved = rest;
    } else {
      resolved = EMPTY;
    }
    propagateResolved();
    return resolved;
  }

  @Override
  boolean consumeChanged() {
    boolean ret = changed;
    changed = false;
    return ret;
  }

  @Override
  public boolean isStable()  {
    return true;
  }

  @Override
  public boolean isSimple() {
    return false;
  }

  @Override
  public boolean subsetOf(Constraint c) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public Constraint unwrap() {
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    // Unresolved sets compare only key sets, ignoring operands and rest; hashCode follows the same
    // rule.
    if (!(obj instanceof ClauseSet)) {
      return false;
    }
    ClauseSet c2 = (ClauseSet)obj;
    if (resolved != null) {
      return resolved.equals(c2.resolved);
    }
    if (c2.resolved != null) {
      return false;
    }
    return entries.keySet().equals(c2.entries.keySet());
  }

  @Override
  public int hashCode() {
    if (resolved != null) {
      return resolved.hashCode();
    }
    return entries.keySet().hashCode();
  }

  @Override
  public String toString() {
    if (resolved != null) {
      return resolved.toString();
    }
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (String key : entries.keySet()) {
      sb.append(key).append(", ");
    }
    if (rest != null) {
      sb.append('*').append(rest.toString());
    } else {
      // Without a rest, this trims the trailing ", " after the last key.
      sb.setLength(sb.length() - 2);
    }
    sb.append('}');
    return sb.toString();
  }

  @Override
  public int getKind() {
    return 1;
  }
}
