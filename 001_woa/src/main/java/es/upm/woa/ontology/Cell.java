package es.upm.woa.ontology;

import jade.content.Concept;

/**
 *	Cell is one tile of the world map: its coordinates and what stands on it.
 */

public class Cell implements Concept {
	private int x;
	private int y;
	private CellContent content;

	// getters and setters
	public void setX(int value) {
		this.x = value;
	}
	public int getX() {
		return this.x;
	}
	public void setY(int value) {
		this.y = value;
	}
	public int getY() {
		return this.y;
	}
	public void setContent(CellContent value) {
		this.content = value;
	}
	public CellContent getContent() {
		return this.content;
	}
}
