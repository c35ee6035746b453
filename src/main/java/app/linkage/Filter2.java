package app.linkage;

import java.util.Vector;

class Filter2 implements PathOptions<PathNode> {

    final PathfinderModule owner;

    final BodyHandle delegate;

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public boolean accepts(BlockPos3 p) {
        return BlockCollisions.matchesPattern(this.delegate.createSample(p.getX(), p.getY(), p.getZ()));
    }

    Filter2(PathfinderModule owner, BodyHandle delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public int parse(Vector<PathNode> list) {
        return PathfinderModule.evaluateRoute(this.owner, this.delegate, list);
    }
}
