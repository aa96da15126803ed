package es.upm.woa.ontology;

import jade.content.AgentAction;
import jade.content.onto.annotations.AggregateSlot;
import jade.core.AID;
import jade.util.leap.ArrayList;
import jade.util.leap.Iterator;
import jade.util.leap.List;

/**
 *	This action is sent by the world to a registered tribe when the game starts: its starting cell and resources, its units and the size of the map.
 */

public class InitalizeTribe implements AgentAction {
	private Cell startingPosition;
	private ResourceAccount startingResources;
	private List unitList = new ArrayList();
	private int mapHeight;
	private int mapWidth;

	// getters and setters
	public void setStartingPosition(Cell value) {
		this.startingPosition = value;
	}
	public Cell getStartingPosition() {
		return this.startingPosition;
	}
	public void setStartingResources(ResourceAccount value) {
		this.startingResources = value;
	}
	public ResourceAccount getStartingResources() {
		return this.startingResources;
	}
	public void setUnitList(List value) {
		this.unitList = value;
	}
	@AggregateSlot(type = AID.class)
	public List getUnitList() {
		return this.unitList;
	}
	public void addUnitList(AID value) {
		this.unitList.add(value);
	}
	public Iterator getAllUnitList() {
		return this.unitList.iterator();
	}
	public void setMapHeight(int value) {
		this.mapHeight = value;
	}
	public int getMapHeight() {
		return this.mapHeight;
	}
	public void setMapWidth(int value) {
		this.mapWidth = value;
	}
	public int getMapWidth() {
		return this.mapWidth;
	}
}
