/*
 * Models a square particle at a random spot in its world that grows by a speed-scaled step each
 * call.
 */
package app.linkage;

/**
 * 粒子
 */
class Particle {
    private float posX, posY;

    final World parent;

    private float size;

    private float speed;

    public void draw(Canvas2 canvas) {
        canvas.drawRect(this.posX - this.size, this.posY - this.size, this.size * 2, this.size * 2);
    }

    public Particle(World parent, Bounds3 worldSize) {
        this.parent = parent;
        this.posX = (float) (Math.random() * worldSize.getExtent());
        this.posY = (float) (Math.random() * worldSize.getExtent());
        // Speed lies in [1, 2).
        this.speed = (float) (1 + Math.random() * 1);
    }

    public void grow(int scl) {
        // Speed 1.5 with scl 2 adds 1.2.
        this.size += this.speed * scl * 0.4f;
    }
}
