package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked when a unit wants to create a building in the cell it's currently standing on
 */

public class CreateBuilding implements AgentAction {
	
	// Type of building to create
	private String buildingType;
	
	// getters and setters
	public void setBuildingType(String value) {
		// Stored as given, with no check that it names a real building type.
		this.buildingType = value;
	}
	public String getBuildingType() {
		return this.buildingType;
	}	
}
