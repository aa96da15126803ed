package es.upm.woa.ontology;

/**
 *	An empty cell has no particular content.
 */

public class Empty extends CellContent {
	// missing content specifies an empty cell
}
