/*
 * Static helpers for a JADE-based world simulation: registering agents with the directory
 * facilitator, finding units, tribes and cells in lists, printing the cell grid, reading JSON map
 * files and woa.properties, stepping a position across a wrapping hexagonal map, and creating unit
 * agents by reflection. main shows the needed call order: loadPropertiesFile must run first so
 * Constants.MAP_FILENAME is set before the world loads its map and builds the cells that printMap
 * reads. The static fields of Constants and InterfaceAPIUtils that loadPropertiesFile overwrites
 * are the shared state.
 */
package es.upm.woa.agent.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import es.upm.woa.group5.agent.AgWorld;
import es.upm.woa.object.MapInfo;
import es.upm.woa.object.Position;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Cell;

import jade.core.AID;
import jade.core.Agent;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

public class WOAUtils {
	
	public static void main(String[] args) {
		AgWorld world = new AgWorld();
		loadPropertiesFile();
		world.loadMap(Constants.MAP_FILENAME);
		world.initCells();
		printMap(world.getCellList());
	}
	
	/**
	 * Registers one service built from name and agentType; a FIPAException is only printed, so the
	 * caller cannot tell that registration failed.
	 */
	public static void registerIntoSD(Agent agent, String name, String localName, String agentType) {
		try {
			DFAgentDescription dfd = new DFAgentDescription();
			ServiceDescription sd  = new ServiceDescription();
			sd.setName(name);
			sd.setType(agentType);
			dfd.addServices(sd);
			DFService.register(agent, dfd );
		}
		catch (FIPAException e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Builds the same description as registerIntoSD, so the same name and type must be passed to
	 * undo a registration.
	 */
	public static void deregisterFromSD(Agent agent, String name, String localName, String agentType) {
		try {
			DFAgentDescription dfd = new DFAgentDescription();
			ServiceDescription sd  = new ServiceDescription();
			sd.setName(name);
			sd.setType(agentType);
			dfd.addServices(sd);
			DFService.deregister(agent, dfd);
		}
		catch (FIPAException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches on the AID name string, not on AID equality, and returns the first match in tribe
	 * order, or null if no tribe has the unit.
	 */
	public static Unit findUnitInTribeList(AID unitToFind, ArrayList<Tribe> tribeList) {
		Unit unitToReturn = null;
		
		for (Tribe tribe : tribeList) {
			unitToReturn = tribe.getListOfUnits().stream()
						.filter(unit -> unit.getAID().getName().equals(unitToFind.getName())).findFirst().orElse(null);
			if(unitToReturn != null) {
				break;
			}
		}
		
		return unitToReturn;
	}
	
	public static Tribe findTribeInTribeList(AID tribeToFind, ArrayList<Tribe> tribeList) {
		return tribeList.stream()
				.filter(tribe -> tribe.getAID().getName().equals(tribeToFind.getName()))
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * Prints only the first WORLD_BOUNDS_Y/2 cells of each row, e.g. 5 cells when the bound is 10;
	 * cellList needs at least WORLD_BOUNDS_X rows or get throws.
	 */
	public static void printMap(ArrayList<ArrayList<Cell>> cellList) {
		for(int x=0; x<Constants.WORLD_BOUNDS_X; x++) {
			System.out.print(padRight("Row "+x, 8));
			for(int y=0; y<(Constants.WORLD_BOUNDS_Y/2); y++) {
				System.out.print(formatLog("[{0},{1}]", cellList.get(x).get(y).getX(), cellList.get(x).get(y).getY()));
			}
			System.out.println("");
		}
	}
	
	/**
	 * Each cell is labelled with the simple class name of its content, so a cell with null content
	 * throws a NullPointerException.
	 */
	public static void printMapWithResource(ArrayList<ArrayList<Cell>> cellList) {
		for(int x=0; x<Constants.WORLD_BOUNDS_X; x++) {
			System.out.print(padRight("Row "+x, 7));
			for(int y=0; y<(Constants.WORLD_BOUNDS_Y/2); y++) {
				System.out.print(padRight(formatLog("[{0},{1}]-[{2}]", 
									cellList.get(x).get(y).getX(), 
									cellList.get(x).get(y).getY(),
									cellList.get(x).get(y).getContent().getClass().getSimpleName()),
									16));
			}
			System.out.println("");
		}
	}

	/**
	 * Left-justifies to width n, e.g. padRight("Row 3", 8) gives "Row 3" plus three spaces; longer
	 * strings are not cut.
	 */
	public static String padRight(String s, int n) {
	     return String.format("%-" + n + "s", s);  
	}
	
	/**
	 * MessageFormat formats numbers by locale, so 1234 prints as "1,234", and single quotes in msg
	 * act as escapes; formatLog("[{0},{1}]", 3, 4) gives "[3,4]".
	 */
	public static String formatLog(String msg, Object... args) {
		MessageFormat form = new MessageFormat(msg);
		return form.format(args);
	}
	
	/**
	 * Compares coordinates only and scans every cell even after a match.
	 */
	public static boolean cellExists(ArrayList<ArrayList<Cell>> cellList, Cell cell) {
		boolean exists = false;
		for (ArrayList<Cell> row : cellList) {
			for (Cell c : row) {
				if (c.getY() == cell.getY() && c.getX() == cell.getX()) {
					exists = true;
				}
			}
		}
		return exists;
	}
	
	/**
	 * Gives the same result as getCellByCoordinates, which takes its arguments in a different
	 * order.
	 */
	public static Cell getCell(ArrayList<ArrayList<Cell>> cellList, int x, int y) {
		for (ArrayList<Cell> row : cellList) {
			for (Cell c : row) {
				if (c.getY() == y && c.getX() == x) {
					return c;
				}
			}
		}
		return null;
	}
	
	public static Cell getCellByCoordinates(int x, int y, ArrayList<ArrayList<Cell>> cellList) {
		for (ArrayList<Cell> row : cellList) {
			for (Cell c : row) {
				if (c.getX() == x && c.getY() == y) {
					return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads with the platform default charset; on a read or parse failure the error is printed and
	 * null is returned.
	 */
	public static JsonNode parseJSONMap(String filename) {
		JsonNode jsonNode = null;
		
		try {
			String fileContents = new String (Files.readAllBytes(Paths.get(filename)));
			
			ObjectMapper objectMapper = new ObjectMapper();
			
			jsonNode = objectMapper.readTree(fileContents);
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return jsonNode;
	}
	
	/**
	 * Unlike parseJSONMap, failures are thrown, since Jackson's parse errors are IOException
	 * subclasses.
	 */
	public static MapInfo parseJSONMapInfo(String filename) throws IOException {
		String fileContents = new String (Files.readAllBytes(Paths.get(filename)));
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		return objectMapper.readValue(fileContents, MapInfo.class);
	}
	
	// Moves one step in the given hex direction (1-6) and wraps around the map edges
	public static Position getNewPosition(MapInfo mapInfo, int direction, int x, int y) {
		// Directions 1 and 4 move two rows, the others one row and one column; any other value
		// leaves the position unchanged but still applies the wrapping below.
		switch(direction) {
			case 1:
				x -= 2;
				break;
			case 2:
				x--;
				y++;
				break;
			case 3:
				x++;
				y++;
				break;
			case 4:
				x += 2;
				break;
			case 5:
				x++;
				y--;
				break;
			case 6:
				x--;
				y--;
				break;
		}

		// Coordinates are 1-based; with height 6 and width 8, direction 6 from (1,1) gives (0,0),
		// y wraps to 8, then the even-column rule below sets x to 6.
		if (y == 0) {
			y = mapInfo.getMapWidth();
		}
		
		// Odd columns hold odd rows, so running past the bottom returns to row 1, e.g. x=5, y=1,
		// direction 4 gives x=7, which becomes 1.
		if (x >= mapInfo.getMapHeight() && y % 2 == 1) {
			x = 1;
		}
		
		if (x > mapInfo.getMapHeight() && y % 2 == 0) {
			x = 2;
		}
		
		// The column wraps only after the row checks above, which therefore use the unwrapped
		// column's parity.
		if (y > mapInfo.getMapWidth()) {
			y = 1;
		}
		
		if (x == 0 && y % 2 == 0) {
			x = mapInfo.getMapHeight();
		}
		
		// Direction 1 from (1,1) gives x=-1, which becomes height-1, the last odd row.
		if (x == -1 && y % 2 == 1) {
			x = mapInfo.getMapHeight() - 1;
		}
		
		return new Position(x, y);
	}
	
	/**
	 * IDs are compared to "Tribe" plus the number, e.g. team 5 matches "Tribe5".
	 */
	public static boolean tribeExists(ArrayList<Tribe> tribeList, int teamNumber) {
		Tribe existingTribe = tribeList.stream()
				.filter(tribe -> tribe.getID().compareTo("Tribe" + teamNumber) == 0)
				.findFirst()
				.orElse(null);
		
		if (existingTribe != null) {
			return true;
		}
		
		return false;
	}
	
	public static Object createUnitObject(int groupNumber) {
		Object newObject = null;
		
		try {
			// Group 5 loads es.upm.woa.group5.agent.AgUnit, which needs a public no-argument
			// constructor; on failure null is returned after printing the cause.
			Class<?> clazz = Class.forName("es.upm.woa.group" + groupNumber + ".agent.AgUnit");
			Constructor<?> constructor = clazz.getConstructor();
			newObject = constructor.newInstance();
		} catch (NoSuchMethodException | ClassNotFoundException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			System.out.println(formatLog("Units for Tribe {0} cannot be created because of {1}", groupNumber, e.getClass().getName()));			
		}
		
		return newObject;
	}
	
	public static void loadPropertiesFile() {
        // The file is read from the working directory; a missing numeric key makes parseInt throw
        // an uncaught NumberFormatException, leaving earlier assignments in place.
        try (InputStream input = new FileInputStream("woa.properties")) {

            Properties prop = new Properties();

            prop.load(input);
            
            Constants.REGISTRATION_TIME = Integer.parseInt(prop.getProperty("reg_millis"));
            Constants.TOTAL_GAMETIME = Integer.parseInt(prop.getProperty("game_ticks"));
            Constants.UNIT_TIME = Integer.parseInt(prop.getProperty("tick_millis"));
            Constants.MAP_FILENAME = prop.getProperty("map_path");
            InterfaceAPIUtils.INTERFACE_SERVER = prop.getProperty("gui_endpoint");            
            Constants.STORE_UPGRADE_AMOUNT = Integer.parseInt(prop.getProperty("store_upgrade_amount"));
            Constants.RESOURCE_CAPACITY = Integer.parseInt(prop.getProperty("resource_cap"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}
}
