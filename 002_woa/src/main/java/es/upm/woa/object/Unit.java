/*
 * Records one unit's agent AID, its current cell, the AID of its tribe, its birth time, and the
 * cells it has discovered. addCell appends without checking for duplicates, and cellKnown looks
 * positions up by X and Y.
 */
package es.upm.woa.object;

import es.upm.woa.ontology.Cell;

import jade.core.AID;

import java.util.ArrayList;
import java.util.List;

public class Unit {
	private AID AID;
	private Cell cell;
	private AID tribe;
	private Integer birthTime;
	private List<Cell> listOfDiscoveredCells = new ArrayList<Cell>();
    
	public AID getAID() {
		return AID;
	}

	public void setAID(AID aID) {
		AID = aID;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	public AID getTribe() {
		return tribe;
	}

	public void setTribe(AID tribe) {
		this.tribe = tribe;
	}

	public Integer getBirthTime() {
		return birthTime;
	}

	public void setBirthTime(Integer birthTime) {
		this.birthTime = birthTime;
	}
	public void addCell(Cell c) {
		listOfDiscoveredCells.add(c);
	}
	/**
	 * Streams the list for the first cell at the same X and Y; a null match means the position is
	 * unknown, and duplicates do not change the result.
	 */
	public boolean cellKnown(Cell c) {
		Cell matchingCell = listOfDiscoveredCells.stream()
					.filter(cell -> cell.getX() == c.getX() && cell.getY() == c.getY())
					.findFirst()
					.orElse(null);
		if (matchingCell == null)
			return false;
		return true;
	}
	public List<Cell> getListOfDiscoveredCells() {
		return listOfDiscoveredCells;
	}

	public void setListOfDiscoveredCells(List<Cell> listOfDiscoveredCells) {
		this.listOfDiscoveredCells = listOfDiscoveredCells;
	}
}
