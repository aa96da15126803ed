/*
 * Keeps one tribe's game state: its agent identity, team number, four resource counters, units,
 * known cells and counts of owned cities, stores and farms. The pay and refund methods move the
 * counters by fixed costs from Constants, and getScore folds all of this state into one weighted
 * number. Lists are handed out and replaced by reference, so callers share them with the tribe.
 */
package es.upm.woa.object;

import es.upm.woa.agent.utils.Constants;
import es.upm.woa.ontology.Cell;

import jade.core.AID;

import java.util.ArrayList;
import java.util.Iterator;

public class Tribe {


	private AID AID;
	private int teamNumber;
	private String ID;
	/**
	 * Starts null, unlike the known-cells list, so setListOfUnits must run before getScore or any
	 * other use of getListOfUnits.
	 */
	private ArrayList<Unit> listOfUnits;
	private Cell townHall;
	private int food;
	private int gold;
	private int stone;
	private int wood;

	private int citiesOwned;
	private int storesOwned;
	private int farmsOwned;
	
	
	private ArrayList<Cell> listOfKnownCells = new ArrayList<Cell>();

	
	public Cell getTownHall() {
		return townHall;
	}

	public int getFood() {
		return food;
	}

	public int getGold() {
		return gold;
	}

	public void setTownHall(Cell townHall) {
		this.townHall = townHall;
	}

	public void setFood(int food) {
		this.food = food;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public int getStone() {
		return stone;
	}

	public void setStone(int stone) {
		this.stone = stone;
	}

	public int getWood() {
		return wood;
	}

	public void setWood(int wood) {
		this.wood = wood;
	}

	public AID getAID() {
		return AID;
	}

	public void setAID(AID aID) {
		AID = aID;
	}

	public ArrayList<Unit> getListOfUnits() {
		return listOfUnits;
	}

	public void setListOfUnits(ArrayList<Unit> listOfUnits) {
		this.listOfUnits = listOfUnits;
	}

	public String getCurrentResources() {
		return "Food :" + getFood() + " Gold :" + getGold() + " Stone :" + getStone() + " Wood :" + getWood();
	}

	/**
	 * Subtracts without checking balances, so callers must check funds first;
	 * refundResourcesForABuilding adds the same three town hall amounts back.
	 */
	public void payForATownHall() {
		gold -= Constants.BuildingCost.TOWNHALL_GOLD;
		wood -= Constants.BuildingCost.TOWNHALL_WOOD;
		stone -= Constants.BuildingCost.TOWNHALL_STONE;

	}

	/**
	 * Takes the unit's food and gold cost; refundResourcesForAUnit adds exactly these two amounts
	 * back.
	 */
	public void payForAUnit() {
		food -= Constants.CreateUnitCost.FOOD;
		gold -= Constants.CreateUnitCost.GOLD;

	}

	public void refundResourcesForAUnit() {
		food += Constants.CreateUnitCost.FOOD;
		gold += Constants.CreateUnitCost.GOLD;

	}

	public void refundResourcesForABuilding() {
		wood += Constants.BuildingCost.TOWNHALL_WOOD;
		gold += Constants.BuildingCost.TOWNHALL_GOLD;
		stone += Constants.BuildingCost.TOWNHALL_STONE;
	}

	public ArrayList<Cell> getListOfKnownCells() {
		return listOfKnownCells;
	}

	public void setListOfKnownCells(ArrayList<Cell> listOfKnownCells) {
		this.listOfKnownCells = listOfKnownCells;
	}
	
	
	/**
	 * Matches by x and y coordinates only, not by object identity; an empty list gives false.
	 */
	public boolean isAKnownCell (Cell cell)
	{
		
		
		Cell cellTemp ;
		
		for (Iterator<Cell> iterator = listOfKnownCells.iterator(); iterator.hasNext();) {
			
			cellTemp = iterator.next();
			
			if(cell.getX() == cellTemp.getX() ){
				if(cell.getY() == cellTemp.getY() )
					{
					return true;
					
					}
			}
		
		}
		
		
		return false;

	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public int getCitiesOwned() {
		return citiesOwned;
	}

	public void setCitiesOwned(int citiesOwned) {
		this.citiesOwned = citiesOwned;
	}

	public int getStoresOwned() {
		return storesOwned;
	}

	public void setStoresOwned(int storesOwned) {
		this.storesOwned = storesOwned;
	}

	public int getFarmsOwned() {
		return farmsOwned;
	}

	public void setFarmsOwned(int farmsOwned) {
		this.farmsOwned = farmsOwned;
	}

	public int getTeamNumber() {
		return teamNumber;
	}

	public void setTeamNumber(int teamNumber) {
		this.teamNumber = teamNumber;
	}
	
	/**
	 * Weighted sum: for example, 3 known cells, 1 city, 2 units, gold 10, stone 5, wood 4, food 20
	 * and no stores or farms gives 300+500+800+100+10+4+100 = 1814.
	 */
	public int getScore() {
		
		return 100*getListOfKnownCells().size() +
				500*getCitiesOwned() +
				250*getStoresOwned() +
				300*getFarmsOwned() +
				400*getListOfUnits().size() +
				10*getGold() +
				2*getStone() +
				1*getWood()+
				5*getFood();
		
		
	}

}
