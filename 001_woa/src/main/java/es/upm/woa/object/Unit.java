/*
 * Holds one unit's agent identity, current cell, owning tribe's AID, birth time and the cells it
 * has discovered. addCell and cellKnown work on the same list that the getter exposes and the
 * setter replaces.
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
	
	/**
	 * Appends without checking, so the same cell can be stored more than once.
	 */
	public void addCell(Cell c) {
		listOfDiscoveredCells.add(c);
	}

	/**
	 * Uses List.contains, so it matches by Cell.equals rather than by the coordinate comparison in
	 * Tribe.isAKnownCell.
	 */
	public boolean cellKnown(Cell c) {
		
		if(listOfDiscoveredCells.contains(c)) {
			return true;
		}
		return false;
	}

	public List<Cell> getListOfDiscoveredCells() {
		return listOfDiscoveredCells;
	}

	public void setListOfDiscoveredCells(List<Cell> listOfDiscoveredCells) {
		this.listOfDiscoveredCells = listOfDiscoveredCells;
	}
}
