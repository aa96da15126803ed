package es.upm.woa.ontology;

import jade.content.Concept;

/**
 *	GainedResource is the amount of one resource (food, wood, stone, gold) that an exploitation brought in.
 */

public class GainedResource implements Concept {
	private String resourceName;
	private int amount;

	// getters and setters
	public void setResourceName(String value) {
		this.resourceName = value;
	}
	public String getResourceName() {
		return this.resourceName;
	}
	public void setAmount(int value) {
		this.amount = value;
	}
	public int getAmount() {
		return this.amount;
	}
}
