/*
 * Agent action carrying a newly created unit's AID and the cell where it stands, as a plain bean
 * with getters and setters.
 */
package es.upm.woa.ontology;

import jade.content.AgentAction;
import jade.core.AID;

public class NotifyNewUnit implements AgentAction {
	private Cell location;
	private AID newUnit;
	
	// Getters and setters
	public void setLocation(Cell value) {
		this.location = value;
	}
	public Cell getLocation() {
		return this.location;
	}
	public void setNewUnit(AID value) {
		this.newUnit = value;
	}
	public AID getNewUnit() {
		return this.newUnit;
	}

}
