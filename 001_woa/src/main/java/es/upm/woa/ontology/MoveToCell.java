package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked when the unit is requesting to move into another cell. If it is a valid move and direction, the returned predicate is positive, and the newlyArrivedCell value
 *	is the new cell of the unit.
 */

public class MoveToCell implements AgentAction {
	
	// Movement direction
	private int targetDirection;
	
	// Newly arrived cell at target position
	private Cell newlyArrivedCell;
	
	// getters and setters
	public void setTargetDirection(int value) {
		// Plain int; no range of valid directions is enforced here.
		this.targetDirection = value;
	}
	public int getTargetDirection() {
		return this.targetDirection;
	}
	/**
	 * Stays null until set; the class comment says it carries the new cell once a move is
	 * accepted.
	 */
	public void setNewlyArrivedCell(Cell value) {
		this.newlyArrivedCell = value;
	}
	public Cell getNewlyArrivedCell() {
		return this.newlyArrivedCell;
	}
	
	
}
