package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked when the player wants to create a new unit. There is no creation parameter because units are the same no matter what, and can be customized later. 
 */

public class CreateUnit implements AgentAction {
	
	// There's no creation parameter
	
	public CreateUnit() {
		
	}
	
}
