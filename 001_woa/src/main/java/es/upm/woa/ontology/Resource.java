package es.upm.woa.ontology;

/**
 *	Resource contains attributes pertaining to a resource of whatever type (Food, Gold, Wood, Stone).
 */

public class Resource extends CellContent {
	private String resourceType;
	/**
	 * Plain int, with no 0 to 100 range enforced here. resourceAmount is not checked either, so it
	 * can be negative.
	 */
	private int goldPercentage;
	private int resourceAmount;
	
	//Getters and setter for the attributes
	public void setResourceType(String value) {
		this.resourceType = value;
	}
	public String getResourceType() {
		return this.resourceType;
	}	
	public void setGoldPercentage(int value) {
		this.goldPercentage = value;
	}
	public int getGoldPercentage() {
		return this.goldPercentage;
	}
	public void setResourceAmount(int value) {
		this.resourceAmount = value;
	}
	public int getResourceAmount() {
		return this.resourceAmount;
	}
}
