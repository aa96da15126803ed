package es.upm.woa.object;

/**
 * A point of the map: the new position of a hex move, a map's initial position, or the tile of an
 * interface post.
 */
public class Position {
	private int x;
	private int y;

	/**
	 * Used by Jackson when a map's initial positions are read.
	 */
	public Position() {
	}

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
