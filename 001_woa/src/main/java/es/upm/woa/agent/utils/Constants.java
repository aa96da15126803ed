package es.upm.woa.agent.utils;

/**
 * Contains Constants that control game logic and mechanism
 */
public class Constants {
    /**
     *  Control size of the map
     */
    public static int WORLD_BOUNDS_X = 8;
    /**
     * These fields are public and not final, so any class can change them at runtime. The cost
     * values below are final.
     */
    public static int WORLD_BOUNDS_Y = 6;

    /**
     *  Control times of different game phases
     */
    public static int REGISTRATION_TIME = 30000;
    public static int TOTAL_GAMETIME = 300;
    public static int UNIT_TIME = 100;

    /**
     * Map file sent to the interface when the game starts
     */
    public static String MAP_FILENAME = "map2.json";

	/**
     * CreateUnitCost class to control Creation Costs
     */
    public static class CreateUnitCost {
        /**
         * Creating a unit costs both gold and food, plus the creation time.
         */
        public static final Integer GOLD = 150;
        public static final Integer FOOD = 50;
        public static final Integer TIME = 50;
    }


	/**
     * MoveUnitCost class to control Movement Costs
     */
    public static class MoveUnitCost {
        public static final Integer TIME = 6;
    }

	/**
     * BuildingCost class to control Building Costs
     */
    public static class BuildingCost {
        /**
         * Building a town hall needs stone, gold and wood together, plus the build time.
         */
        public static final Integer TOWNHALL_TIME = 240;
        public static final Integer TOWNHALL_STONE = 150;
        public static final Integer TOWNHALL_GOLD = 250;
        public static final Integer TOWNHALL_WOOD = 200;
    }

	/**
     * Paths to send API endpoint for interface communication
     */
    public static class ApiPaths {
        /**
         * Each path is appended to the interface server base URL in InterfaceAPIUtils.
         */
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
