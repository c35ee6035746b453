package app.linkage;

public class Marker3 {
	private float posX;
	private float posY;
	private RectSpace owner;

	public Marker3(float posX, float posY, RectSpace owner) {
		this.posX = posX;
		this.posY = posY;
		this.owner = owner;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public float distanceSquared(float x, float y) {
		return (x - posX) * (x - posX) + (y - posY) * (y - posY);
	}

	public RectSpace getOwner() {
		return owner;
	}

}
