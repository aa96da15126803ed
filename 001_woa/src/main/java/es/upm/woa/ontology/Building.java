package es.upm.woa.ontology;

import jade.core.AID;

/**
 * 	Building specifies, as the name implies, a building which occupies a cell. It contains the type of the building as well as the owner.
 */

public class Building extends CellContent {
	/**
	 * A free string that is not checked against any set of building types. owner stays null until
	 * set.
	 */
	private String type;
	private AID owner;
	
	
	//getters and setters
	public void setType(String value) {
		this.type = value;
	}
	public String getType() {
		return this.type;
	}
	public void setOwner(AID value) {
		this.owner = value;
	}
	public AID getOwner() {
		return this.owner;
	}
}
