package es.upm.woa.ontology;

import jade.content.AgentAction;

/**
 *	This action is sent by the world to every tribe and unit when the game is over.
 */

public class EndOfGame implements AgentAction {
}
