package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked by the unit (and a trible initially) when a new fog cell is discovered for the first time. This explores the fog of war, and also gives the tribe the ability
 *	to keep track of changes in the cells.
 */

public class NotifyNewCellDiscovery implements AgentAction {
	/**
	 * Only for the first sighting of a fog cell; later changes go in NotifyCellDetail.
	 */
	private Cell newCell;
	
	// Getters and setters
	public void setNewCell(Cell value) {
		this.newCell = value;
	}
	public Cell getNewCell() {
		return this.newCell;
	}
}
