package es.upm.woa.group5.ontology;

import jade.content.onto.BeanOntology;
import jade.content.onto.BeanOntologyException;
import jade.content.onto.Ontology;

/**
 *	StrategyOntology carries a tribe's orders to its own units. Its name is the one AgTribe sets on those messages.
 */

public class StrategyOntology extends BeanOntology {
	private static final String ONTOLOGY_NAME = "Strategy";

	private static final Ontology instance = new StrategyOntology();

	public static Ontology getInstance() {
		return instance;
	}

	private StrategyOntology() {
		super(ONTOLOGY_NAME);
		try {
			add(AssignStrategyToUnit.class);
		} catch (BeanOntologyException e) {
			throw new IllegalStateException(e);
		}
	}
}
