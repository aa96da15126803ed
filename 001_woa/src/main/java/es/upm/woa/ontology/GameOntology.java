package es.upm.woa.ontology;

import jade.content.onto.BeanOntology;
import jade.content.onto.BeanOntologyException;
import jade.content.onto.Ontology;

/**
 *	GameOntology holds every concept and action of this package. It is built from the beans themselves, so CellContent is the parent of Building, Resource, Empty and Ground.
 */

public class GameOntology extends BeanOntology {
	private static final String ONTOLOGY_NAME = "GameOntology";

	private static final Ontology instance = new GameOntology();

	public static Ontology getInstance() {
		return instance;
	}

	private GameOntology() {
		super(ONTOLOGY_NAME);
		try {
			add(GameOntology.class.getPackage().getName());
		} catch (BeanOntologyException e) {
			throw new IllegalStateException(e);
		}
	}
}
