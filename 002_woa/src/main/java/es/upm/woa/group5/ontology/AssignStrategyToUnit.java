package es.upm.woa.group5.ontology;

import jade.content.AgentAction;

/**
 *	This action is sent by a tribe to one of its units: the strategy it follows (a StrategyType name), the direction it moves in, and the resource it exploits (may be null).
 */

public class AssignStrategyToUnit implements AgentAction {
	private String strategy;
	private int targetDirection;
	private String resourceToExploit;

	// getters and setters
	public void setStrategy(String value) {
		this.strategy = value;
	}
	public String getStrategy() {
		return this.strategy;
	}
	public void setTargetDirection(int value) {
		this.targetDirection = value;
	}
	public int getTargetDirection() {
		return this.targetDirection;
	}
	public void setResourceToExploit(String value) {
		this.resourceToExploit = value;
	}
	public String getResourceToExploit() {
		return this.resourceToExploit;
	}
}
