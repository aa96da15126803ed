package es.upm.woa.ontology;

import jade.content.Concept;

/**
 *	CellContent is an abstract representation of the actual content of a cell, which must be one of the elements it inherits from:
 *	 -Building
 *	 -Resource
 *	 -Empty
 */

public class CellContent implements Concept {

	
}
