package es.upm.woa.ontology;

/**
 *	Ground is plain land: nothing to exploit, free to build on.
 */

public class Ground extends CellContent {
}
