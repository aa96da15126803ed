package es.upm.woa.object;

import es.upm.woa.ontology.ResourceAccount;

import java.util.List;

/**
 * The map file as read by Jackson: its size, its tiles, the tribes' initial positions and their
 * initial resources.
 */
public class MapInfo {
	private int mapHeight;
	private int mapWidth;
	private List<Tile> tiles;
	private List<Position> initialPositions;
	private ResourceAccount initialResources;

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public List<Tile> getTiles() {
		return tiles;
	}

	public void setTiles(List<Tile> tiles) {
		this.tiles = tiles;
	}

	public List<Position> getInitialPositions() {
		return initialPositions;
	}

	public void setInitialPositions(List<Position> initialPositions) {
		this.initialPositions = initialPositions;
	}

	public ResourceAccount getInitialResources() {
		return initialResources;
	}

	public void setInitialResources(ResourceAccount initialResources) {
		this.initialResources = initialResources;
	}

	/**
	 * One tile of the map: its coordinates, its resource name (Ground, Forest or Ore) and, for a
	 * resource, its gold percentage and amount.
	 */
	public static class Tile {
		private int x;
		private int y;
		private String resource;
		private int goldPercentage;
		private int resourceAmount;

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public int getGoldPercentage() {
			return goldPercentage;
		}

		public void setGoldPercentage(int goldPercentage) {
			this.goldPercentage = goldPercentage;
		}

		public int getResourceAmount() {
			return resourceAmount;
		}

		public void setResourceAmount(int resourceAmount) {
			this.resourceAmount = resourceAmount;
		}
	}
}
