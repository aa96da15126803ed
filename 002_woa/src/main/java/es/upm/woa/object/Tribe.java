/*
 * Keeps one tribe's game state: resource stock, counts of owned buildings, its units, the cells it
 * has seen, and the map size. The pay methods subtract fixed costs from Constants, and the refund
 * methods add the same amounts back. The add methods raise a resource but cap it at
 * storageCapacity and return how much was really gained. getScore reads the counters and list
 * sizes and turns them into one weighted total.
 */
package es.upm.woa.object;

import es.upm.woa.agent.utils.BuildingType;
import es.upm.woa.agent.utils.Constants;
import es.upm.woa.ontology.Cell;

import jade.core.AID;

import java.util.ArrayList;

public class Tribe {
	private AID AID;
	private int teamNumber;
	private String ID;
	private ArrayList<Unit> listOfUnits;
	private Cell townHall;
	private int food;
	private int gold;
	private int stone;
	private int wood;
	/**
	 * Starts at 0, so until it is set every add method caps the resource at 0; for example,
	 * addFood(10) with food 0 gains 0.
	 */
	private int storageCapacity = 0;
	private int citiesOwned = 0;
	private int storesOwned = 0;
	private int farmsOwned = 0;
	private int mapHeight;
	private int mapWidth;
	/**
	 * Starts empty; isAKnownCell matches entries by coordinates, and getScore counts them.
	 */
	private ArrayList<Cell> listOfKnownCells = new ArrayList<Cell>();

	public Cell getTownHall() {
		return townHall;
	}

	public void setTownHall(Cell townHall) {
		this.townHall = townHall;
	}

	public int getFood() {
		return food;
	}

	public int getGold() {
		return gold;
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
		return ("Food :" + getFood() + " Gold :" + getGold() + " Stone :" + getStone() + " Wood :" + getWood());
	}

	/**
	 * Takes the fixed town-hall cost from gold, wood and stone without reading the current
	 * amounts, so the ints may go below zero.
	 */
	public void payForATownHall() {
		gold -= Constants.BuildingCost.TOWNHALL_GOLD;
		wood -= Constants.BuildingCost.TOWNHALL_WOOD;
		stone -= Constants.BuildingCost.TOWNHALL_STONE;
	}

	public void payForAUnit() {
		food -= Constants.CreateUnitCost.FOOD;
		gold -= Constants.CreateUnitCost.GOLD;
	}

	/**
	 * Exact inverse of payForAUnit, so a failed unit creation can restore the balance.
	 */
	public void refundResourcesForAUnit() {
		food += Constants.CreateUnitCost.FOOD;
		gold += Constants.CreateUnitCost.GOLD;
	}

	/**
	 * Any BuildingType other than these three leaves the resources unchanged.
	 */
	public void refundResourcesForABuilding(BuildingType type) {
		if (type == BuildingType.TOWN_HALL) {
			wood += Constants.BuildingCost.TOWNHALL_WOOD;
			gold += Constants.BuildingCost.TOWNHALL_GOLD;
			stone += Constants.BuildingCost.TOWNHALL_STONE;
		} else if (type == BuildingType.STORE) {
			wood += Constants.BuildingCost.STORE_WOOD;
			gold += Constants.BuildingCost.STORE_GOLD;
			stone += Constants.BuildingCost.STORE_STONE;
		} else if (type == BuildingType.FARM) {
			wood += Constants.BuildingCost.FARM_WOOD;
			gold += Constants.BuildingCost.FARM_GOLD;
			stone += Constants.BuildingCost.FARM_STONE;
		}
	}

	public ArrayList<Cell> getListOfKnownCells() {
		return listOfKnownCells;
	}

	public void setListOfKnownCells(ArrayList<Cell> listOfKnownCells) {
		this.listOfKnownCells = listOfKnownCells;
	}

	/**
	 * Linear scan comparing X and Y rather than object identity, so a different Cell instance at
	 * the same position counts as known.
	 */
	public boolean isAKnownCell(Cell cell) {
		for (Cell cellTemp : listOfKnownCells) {
			if (cell.getX() == cellTemp.getX() && cell.getY() == cellTemp.getY()) {
				return true;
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
	 * Weighted sum of counts and resources; for example, 2 known cells, 1 city, 3 units, gold 10,
	 * wood 5 and food 20 give 200+500+1200+100+5+100 = 2105.
	 */
	public int getScore() {
		return (100 * getListOfKnownCells().size() + 500 * getCitiesOwned() + 250 * getStoresOwned()
				+ 300 * getFarmsOwned() 
				+ 400 * getListOfUnits().size()
				+ 10 * getGold() + 2 * getStone() + 1 * getWood() + 5 * getFood());
	}
	


	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}
	/* Returns the storage capacity*/
	public int getStorageCapacity() {
		return storageCapacity;
	}
	/* Sets the storage capacity*/
	public void setStorageCapacity(int storageCapacity) {
		this.storageCapacity = storageCapacity;
	}

	// ajout de food (resource), retourne le montant ajoute effectivement
	public int addFood(int amountToAdd) {
		
		int actualGainedResourceAmount = 0;
		// Clamps at capacity; for example, capacity 100, food 90, add 25 gives 115 > 100, so 10 is
		// returned and food becomes 100. If food already exceeds capacity, the returned gain is
		// negative and food is lowered to capacity.
		if (food + amountToAdd > getStorageCapacity()) {
			actualGainedResourceAmount = getStorageCapacity() - this.food;
			this.food = getStorageCapacity();
		} else {
			this.food += amountToAdd;
			actualGainedResourceAmount = amountToAdd;
		}
		return actualGainedResourceAmount;

	}

	// ajout de gold (resource), retourne le montant ajoute effectivement
	public int addGold(int amountToAdd) {
		
		// Same clamp as addFood, but it returns from each branch instead of using a shared
		// variable.
		if (gold + amountToAdd > getStorageCapacity()) {
			int actualGainedResourceAmount = this.storageCapacity - this.gold;
			this.gold = this.storageCapacity;
			return actualGainedResourceAmount;
		} else {
			this.gold += amountToAdd;
			return amountToAdd;
		}
	}

	// ajout de stone (resource), retourne le montant ajoute effectivement
	public int addStone(int amountToAdd) {
		
		int actualGainedResourceAmount = 0;
		// Same clamp as addFood, applied to stone through its getter.
		if (getStone() + amountToAdd > getStorageCapacity()) {
			actualGainedResourceAmount = getStorageCapacity() - getStone();
			this.stone = getStorageCapacity();
		} else {
			this.stone = getStone() + amountToAdd;
			actualGainedResourceAmount = amountToAdd;
		}
		return actualGainedResourceAmount;

	}

	// ajout de wood (resource), retourne le montant ajoute effectivement
	public int addWood(int amountToAdd) {
		
		int actualGainedResourceAmount = 0;
		// Same clamp as addFood, applied to wood.
		if (wood + amountToAdd > getStorageCapacity()) {
			actualGainedResourceAmount = getStorageCapacity() - this.wood;
			this.wood = getStorageCapacity();
		} else {
			this.wood += amountToAdd;
			actualGainedResourceAmount = amountToAdd;
		}
		return actualGainedResourceAmount;
	}
}
