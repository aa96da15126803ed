package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *  This action is sent by units to their respective tribes right after moving 1 cell over, so that the tribe has an up to date sight of the map.
 */

public class NotifyUnitPosition implements AgentAction {

	// New position (cell) of unit, and the unit tribe
	private Cell cell;
	/**
	 * A tribe is named by a String here, by an int in RegisterTribe and by an AID in Unit.
	 */
	private String tribeId;
	
	// getters and setters of the attributes
	public void setCell(Cell value) {
		this.cell = value;
	}
	public Cell getCell() {
		return this.cell;
	}
	public void setTribeId(String value) {
		this.tribeId = value;
	}
	public String getTribeId() {
		return this.tribeId;
	}
}
