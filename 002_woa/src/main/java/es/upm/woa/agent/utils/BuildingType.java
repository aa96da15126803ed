package es.upm.woa.agent.utils;

/**
 * Enum for the buildings of the game, with the name that CreateBuilding and Building carry
 */
public enum BuildingType {
    TOWN_HALL("Town Hall"),
    STORE("Store"),
    FARM("Farm");

    private final String name;

    BuildingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The building type with this name, or null for any other name.
     */
    public static BuildingType getEnumfromString(String name) {
        for (BuildingType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
