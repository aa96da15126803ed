/*
 * Central table of game parameters: world size, timing values, resource capacity, costs of
 * creating units, moving and building, harvesting rates, the map file name, and the URL path
 * suffixes that InterfaceAPIUtils appends to its server address when posting game events. The
 * top-level fields and the path strings are static but not final, so any class can reassign them
 * while the program runs. The values inside the cost and harvesting classes are final.
 */
package es.upm.woa.agent.utils;

public class Constants {

    /**
     * Bounds of the world grid along X and Y.
     */
    public static int WORLD_BOUNDS_X =  8;
    public static int WORLD_BOUNDS_Y =  6;
    /**
     * The underscore is only a digit separator, so the value is thirty thousand.
     */
    public static int REGISTRATION_TIME = 30_000;

    public static int TOTAL_GAMETIME = 300;
    public static int UNIT_TIME = 100;
    public static int RESOURCE_CAPACITY = 500;
    public static int STORE_UPGRADE_AMOUNT = 100;

    /**
     * Relative name, resolved against the process working directory: InterfaceAPIUtils.startGame
     * opens it with Paths.get and no parent folder.
     */
    public static String MAP_FILENAME = "map2.json";


    public static class CreateUnitCost {
        public static final Integer GOLD = 150;
        public static final Integer FOOD = 50;
        public static final Integer TIME = 50;
    }

    public static class MoveUnitCost {
        public static final Integer TIME = 6;
    }

    /**
     * Each harvesting class pairs a time with the amount gained for that time.
     */
    public static class FARM_HARVESTING{
        public static final int TIME = 24;
        public static final int AMOUNT = 5;
    }

    public static class WOOD_HARVESTING{
        public static final int TIME = 6;
        public static final int AMOUNT = 10;
    }

    public static class ORE_HARVESTING{
        public static final int TIME = 8;
        public static final int AMOUNT = 10;
    }

    public static class BuildingCost {
        //Time, stone, gold, wood
        public static final Integer TOWNHALL_TIME = 100;
        public static final Integer TOWNHALL_STONE = 150;
        public static final Integer TOWNHALL_GOLD = 250;
        public static final Integer TOWNHALL_WOOD = 200;

        public static final Integer STORE_TIME = 120;
        public static final Integer STORE_STONE = 50;
        public static final Integer STORE_GOLD = 50;
        public static final Integer STORE_WOOD = 50;

        public static final Integer FARM_TIME = 120;
        public static final Integer FARM_STONE = 25;
        public static final Integer FARM_GOLD = 100;
        public static final Integer FARM_WOOD = 25;
    }

    /**
     * Each path is appended directly to InterfaceAPIUtils.INTERFACE_SERVER, so it must start with
     * a slash; START_GAME, for example, gives the server address followed by /api/start.
     */
    public static class ApiPaths {

        public static String START_GAME = "/api/start";
        public static String CREATE_AGENT = "/api/agent/create";
        public static String MOVE_AGENT = "/api/agent/move";
        public static String KILL_AGENT = "/api/agent/die";
        public static String START_ACTION = "/api/agent/start";
        public static String CANCEL_ACTION = "/api/agent/cancel";
        public static String GAIN_RESOURCE = "/api/resource/gain";
        public static String LOST_RESOURCE = "/api/resource/lose";
        public static String DEPLETE_RESOURCE = "/api/resource/deplete";
        public static String CREATE_BUILDING = "/api/building/create";
        public static String END_GAME = "/api/end";
    }
}
