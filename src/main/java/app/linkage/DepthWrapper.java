/*
 * Wraps a clause set as a constraint standing for that set nested a given number of levels deep.
 * Resolution and printing both pass the inner set's name and the depth through withDepth, unwrap
 * peels the depth one level at a time back to the inner set, and change tracking goes straight to
 * the inner set.
 */
package app.linkage;

public class DepthWrapper extends Constraint {
    
    public DepthWrapper(ClauseSet inner, int depth) {
        super(null);
        this.inner = inner;
        this.depth = depth;
    }

    private ClauseSet inner;
    private int depth;

    @Override
    public boolean isSimple() {
        return true;
    }

    @Override
    public Operand resolve() {
        // A null from the inner set comes back as null instead of a failed lookup.
        Operand inner2 = inner.resolve();
        if (inner2 == null) {
            return null;
        }
        
        var pool = inner2.getPool();
        // The inner operand's own pool is preferred, so the depth-adjusted name is looked up
        // alongside it; the default pool is only a fallback.
        if (pool == null) {
            pool = ClassPool.getDefault();
        }
        var sig = withDepth(inner2.getName(), depth);
        
        try {
            return pool.get(sig);
        } catch (ReflectionException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String toString() {
        return withDepth(inner.toString(), depth);
    }
    
    @Override
    public int getDepth() {
        return depth;
    }
    
    @Override
    boolean consumeChanged() {
        return inner.consumeChanged();
    }

    @Override
    public Constraint unwrap() {
        // Depth 3 yields a wrapper of depth 2, and depth 1 returns the inner set itself.
        if (depth == 1) {
            return inner;
        }
        
        return new DepthWrapper(inner, depth - 1);
    }
    
    @Override
    public boolean subsetOf(Constraint other) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    public boolean covers(Constraint candidate) {
        // Anything resolving to one of the root types is always covered
        if (isSameOperand(candidate.resolve(), OBJECT.resolve())) return true;
        if (isSameOperand(candidate.resolve(), CLONEABLE.resolve())) return true;
        if (isSameOperand(candidate.resolve(), SERIALIZABLE.resolve())) return true;
        
        // Past the root-type check, only simple candidates are compared by depth.
        if (!candidate.isSimple()) return false;
        
        var base = baseOf(candidate);
        var candidateDepth = candidate.getDepth();
        if (candidateDepth > depth) return false;
        // A shallower candidate, such as depth 1 against depth 2, is covered only when its base
        // resolves to one of the three root types.
        if (candidateDepth < depth) {
            if (isSameOperand(base.resolve(), OBJECT.resolve())) return true;
            if (isSameOperand(base.resolve(), CLONEABLE.resolve())) return true;
            if (isSameOperand(base.resolve(), SERIALIZABLE.resolve())) return true;
            
            return false;
        }

        // At equal depth, the inner set's merge with the candidate's base gives the answer.
        return inner.merge(base);
    }
    
    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public int getKind() {
        return 1;
    }
    
    @Override
    public int hashCode() {
        return inner.hashCode() + depth;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DepthWrapper)) return false;
        
        var other = (DepthWrapper)obj;
        if (!inner.equals(other.inner)) return false;
        if (depth != other.depth) return false;
        
        return true;
    }

}
