package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is invoked for the game to register a tribe into the game server. Tribes are the "teams" and are the focal point of the game. A tribe can receive initial cell assignment from the game server, which is an advantage compared to just relying on units on discovering the map.
 *	Please note that a tribe cannot manage units without registering first to the game server.
 */

public class RegisterTribe implements AgentAction {
	// Name of the tribe and its unique id within the game server
	private String teamName;
	/**
	 * The class says this is unique on the server, but nothing here checks that. It reads 0 if it
	 * was never set.
	 */
	private int teamNumber;

	// Getters and setters for attributes
	public void setTeamName(String value) {
		this.teamName = value;
	}
	public String getTeamName() {
		return this.teamName;
	}
	public void setTeamNumber(int value) {
		this.teamNumber = value;
	}
	public int getTeamNumber() {
		return this.teamNumber;
	}
}
