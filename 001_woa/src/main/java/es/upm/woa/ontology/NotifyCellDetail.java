package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked by the unit and sent to the tribe to notify a cell detail update. The newCell parameter holds the updated, up-to-date content of the cell.
 *  It should be noted that if the cell used to be in fog, this action will not be sent to the tribe, a NotifyNewCellDiscovery will be used instead.
 */

public class NotifyCellDetail implements AgentAction {
	// New Cell details to be saved 
	private Cell newCell;
	
	// getters and setters
	public void setNewCell(Cell value) {
		// Carries the whole cell as it is now, not only the fields that changed.
		this.newCell = value;
	}
	public Cell getNewCell() {
		return this.newCell;
	}
}
