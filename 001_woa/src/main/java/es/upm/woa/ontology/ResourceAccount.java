package es.upm.woa.ontology;

import jade.content.Concept;

/**
 * 	ResourceAccount is a concept containing the amount of each resource pertaining to a certain tribe.  
 */

public class ResourceAccount implements Concept {
	/**
	 * Holds the same four resources as Tribe's balances. Unset amounts read 0, and negative values
	 * are allowed.
	 */
	private int wood;
	private int stone;
	private int food;
	private int gold;
	
	// getters and setters
	public void setWood(int value) {
		this.wood = value;
	}
	public int getWood() {
		return this.wood;
	}
	public void setStone(int value) {
		this.stone = value;
	}
	public int getStone() {
		return this.stone;
	}	
	public void setFood(int value) {
		this.food = value;
	}
	public int getFood() {
		return this.food;
	}
	public void setGold(int value) {
		this.gold = value;
	}
	public int getGold() {
		return this.gold;
	}
}
