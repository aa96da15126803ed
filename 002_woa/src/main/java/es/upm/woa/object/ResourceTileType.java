package es.upm.woa.object;

/* The kinds of tile a unit can stand on, by the names the map uses */
public enum ResourceTileType {
	Ground, Forest, Ore, Farm
}
