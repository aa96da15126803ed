/*
 * Runs the game world as a JADE agent: it loads a map into a grid in which each cell has six
 * neighbours, accepts tribe registrations for a fixed wall-clock period, then starts three unit
 * agents per tribe and a ticking game clock. Unit requests to move, create a unit or create a
 * building arrive as ACL messages. Each is checked against the grid, the tribe's resources and the
 * unit's other pending requests, and answered with AGREE or REFUSE. Agreed requests wait in three
 * maps keyed by conversation id with a completion hour; each tick executes the ones due, informs
 * the unit and any tribes that know the affected cell, and mirrors the change through
 * InterfaceAPIUtils. When the clock reaches the total game time, every still-pending request
 * fails, its costs are refunded and final scores are logged.
 */
package es.upm.woa.group5.agent;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.BuildingType;
import es.upm.woa.agent.utils.Constants;
import es.upm.woa.agent.utils.InterfaceAPIUtils;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.agent.utils.WOAUtils;
import es.upm.woa.object.MapInfo;
import es.upm.woa.object.Position;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Building;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.GameOntology;
import es.upm.woa.ontology.InitalizeTribe;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyCellDetail;
import es.upm.woa.ontology.NotifyNewUnit;
import es.upm.woa.ontology.RegisterTribe;
import es.upm.woa.ontology.ResourceAccount;

import jade.content.AgentAction;
import jade.content.Concept;
import jade.content.lang.Codec;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.Ontology;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.SimpleBehaviour;
import jade.core.behaviours.TickerBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.util.leap.List;
import jade.wrapper.AgentContainer;
import jade.wrapper.StaleProxyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Behaviours run in a fixed sequence: OpenRegistrationBehaviour, then StartGameBehaviour once,
 * then WorldClockBehviour and ReceiveMessageBehaviour side by side; all of them read and change
 * the fields below from the agent's own behaviour scheduling.
 */
public class AgWorld extends WOAAgent{
	// The content manager for this agent
	private Codec codec = new SLCodec();
	/**
	 * Both names are used by the receive templates, so a message in another language or ontology
	 * is never picked up by these behaviours and stays in the queue.
	 */
	private Ontology ontology = GameOntology.getInstance();
	private Logger logger = null;

	/**
	 * Null until OpenRegistrationBehaviour first runs; then the wall-clock start used to close
	 * registration after Constants.REGISTRATION_TIME milliseconds.
	 */
	private Date registrationStartTime = null;
	/**
	 * Suffix for names of units created during play, so they run newUnit1, newUnit2 and so on.
	 */
	private int unitCount = 1;
	/**
	 * Game clock in hours, starting at 0 and raised by one at the end of every tick; completion
	 * times of pending requests are absolute values on this clock.
	 */
	private int currentGameTime = 0;
	/**
	 * Registered tribes; searched linearly to map a unit's AID to its Unit and tribe, and its
	 * order is the order of score printing.
	 */
	private ArrayList<Tribe> tribeList = new ArrayList<Tribe>();
	/**
	 * Indexed by row x, which holds cells whose X coordinate is x+1, and then by position within
	 * the row, not by Y coordinate; see initCells.
	 */
	private ArrayList<ArrayList<Cell>> cellList = new ArrayList<ArrayList<Cell>>();
	private int conversationCount = 0;
	
	/**
	 * Pending unit creations keyed by conversation id; a unit can be in at most one of the three
	 * request maps, because every isPossible check refuses a unit already present in any of them.
	 */
	private HashMap<String,CreateUnitRequest> createUnitRequestList = new HashMap<String,CreateUnitRequest>();
	private HashMap<String,MoveUnitRequest> moveUnitRequestList = new HashMap<String,MoveUnitRequest>();
	private HashMap<String,CreateBuildingRequest> createBuildingRequestList = new HashMap<String,CreateBuildingRequest>();
	/**
	 * Parsed map; supplies the grid bounds, initial resources and starting positions, which
	 * registration indexes by team number minus one.
	 */
	private MapInfo mapInfo = null;
	

	/**
	 * Order matters: loadMap sets the bounds that initCells reads, and the codec and ontology must
	 * be registered before any behaviour decodes or fills message content.
	 */
	protected void setup() {
		logger = Logger.getLogger(this.getLocalName());
		super.setup(AgentType.WORLD, logger);
		loadMap(Constants.MAP_FILENAME);
		initCells();
		// Register language and ontology
		getContentManager().registerLanguage(codec);
		getContentManager().registerOntology(ontology);
		addBehaviour(new OpenRegistrationBehaviour());		
	}
	
	/**
	 * Stores the map height as the X bound and the width as the Y bound. If the file cannot be
	 * read, the process exits with status 0 after logging, so nothing later runs without a map.
	 */
	public void loadMap(String mapFileName) {
		try {
			mapInfo = WOAUtils.parseJSONMapInfo(mapFileName);
			Constants.WORLD_BOUNDS_X = mapInfo.getMapHeight();
			Constants.WORLD_BOUNDS_Y = mapInfo.getMapWidth();
		} catch (IOException e) {
			e.printStackTrace();
			logger.info(formatLog("Could not read map, Please use the correct the map"));
			System.exit(0);
		}
	}
	
	/**
	 * Builds the grid with 1-based coordinates whose X and Y are both odd or both even. For
	 * example, with bounds 4 by 4, row 0 holds (1,1),(1,3), row 1 holds (2,2),(2,4), row 2 holds
	 * (3,1),(3,3) and row 3 holds (4,2),(4,4).
	 */
	public void initCells() {
		// Every row must exist first, because the first pass fills the even rows and the second
		// the odd ones.
		for (int i=0; i<Constants.WORLD_BOUNDS_X; i++) {
			cellList.add(new ArrayList<Cell>());
		}
		for (int x=0; x<Constants.WORLD_BOUNDS_X; x=x+2) {
			for (int y=0; y<Constants.WORLD_BOUNDS_Y; y=y+2) {
					Cell cell = new Cell();
					cell.setContent(null);
					// Coordinates are one more than the loop indices, so row index x holds X
					// coordinate x+1.
					cell.setX(x+1);
					cell.setY(y+1);
					cellList.get(x).add(cell);
			}
		}
		for (int x=1; x<Constants.WORLD_BOUNDS_X; x=x+2) {
			for (int y=1; y<Constants.WORLD_BOUNDS_Y; y=y+2) {
					Cell cell = new Cell();
					cell.setContent(null);
					cell.setX(x+1);
					cell.setY(y+1);
					cellList.get(x).add(cell);
			}
		}
		
		WOAUtils.printMap(cellList);
	}
	
	/**
	 * Creates a fixed two-tribe setup with agents tribeX and tribeY, one unit each, on the map's
	 * first two starting positions. Each unit is announced to its tribe with NotifyNewUnit. Its
	 * start cell goes to both tribe and unit with NotifyCellDetail before the tribes receive
	 * InitalizeTribe. Only tribeY is given a town hall, so only its units can pass the town-hall
	 * test in isPossibleToCreateUnit. The start cells are new Cell objects, not taken from the
	 * grid.
	 */
	public void initTribes() {
		AgentContainer ac = getContainerController();
		try {
			Tribe tribeX = new Tribe();
			Tribe tribeY = new Tribe();

			AgTribe aTribeX = new AgTribe();
			ac.acceptNewAgent("tribeX", aTribeX).start();
			tribeX.setAID(aTribeX.getAID());
			
			AgTribe aTribeY = new AgTribe();
			ac.acceptNewAgent("tribeY", aTribeY).start();
			tribeY.setAID(aTribeY.getAID());
			
			
			ArrayList<Unit> listOfUnitsX = new ArrayList<Unit>();
			Cell startCellX = new Cell();
			startCellX.setX(mapInfo.getInitialPositions().get(0).getX());
			startCellX.setY(mapInfo.getInitialPositions().get(0).getY());
			tribeX.getListOfKnownCells().add(startCellX);
			// Runs once, creating unit TX_U0.
			for (int i=0; i<1; i++) {
				AgUnit agUnit = new AgUnit();
				ac.acceptNewAgent("TX_U"+i, agUnit).start();
				Unit unit = new Unit();
				unit.setCell(startCellX);
				unit.setAID(agUnit.getAID());
				unit.setTribe(aTribeX.getAID());
				listOfUnitsX.add(unit);
				
				ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
				msgTribeInform.addReceiver(tribeX.getAID());
				msgTribeInform.setConversationId(generateConversationID()+"");
				msgTribeInform.setProtocol("NotifyNewUnit");
				
				NotifyNewUnit nnu = new NotifyNewUnit();
				nnu.setLocation(startCellX);
				nnu.setNewUnit(unit.getAID());
				
				fillMessageWithAction(msgTribeInform, getAID(), nnu);
				send(msgTribeInform);
				
				ACLMessage msgTribeCellDetailsInform = newMessage(ACLMessage.INFORM);
				msgTribeCellDetailsInform.setConversationId(generateConversationID()+"");
				msgTribeCellDetailsInform.setProtocol("NotifyCellDetail");
				
				NotifyCellDetail ncd = new NotifyCellDetail();
				ncd.setNewCell(startCellX);
				
				// The action names the unit as actor while the message goes to both the tribe and
				// the unit.
				fillMessageWithAction(msgTribeCellDetailsInform, unit.getAID(), ncd);
				msgTribeCellDetailsInform.addReceiver(tribeX.getAID());
				msgTribeCellDetailsInform.addReceiver(unit.getAID());
				send(msgTribeCellDetailsInform);
			}
			
			ArrayList<Unit> listOfUnitsY = new ArrayList<Unit>();
			Cell startCellY = new Cell();
			startCellY.setX(mapInfo.getInitialPositions().get(1).getX());
			startCellY.setY(mapInfo.getInitialPositions().get(1).getY());
			tribeY.getListOfKnownCells().add(startCellY);
			for (int i=0; i<1; i++) {
				AgUnit agUnit = new AgUnit();
				ac.acceptNewAgent("TY_U"+i, agUnit).start();
				Unit unit = new Unit();
				unit.setCell(startCellY);
				unit.setAID(agUnit.getAID());
				unit.setTribe(aTribeY.getAID());
				listOfUnitsY.add(unit);
				
				ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
				msgTribeInform.setLanguage(codec.getName());
				msgTribeInform.setOntology(ontology.getName());
				msgTribeInform.addReceiver(tribeY.getAID());
				msgTribeInform.setConversationId(generateConversationID()+"");
				msgTribeInform.setProtocol("NotifyNewUnit");
				
				NotifyNewUnit nnu = new NotifyNewUnit();
				nnu.setLocation(startCellY);
				nnu.setNewUnit(unit.getAID());
				
				fillMessageWithAction(msgTribeInform, getAID(), nnu);
				send(msgTribeInform);
				
				ACLMessage msgTribeCellDetailsInform = newMessage(ACLMessage.INFORM);
				msgTribeCellDetailsInform.setConversationId(generateConversationID()+"");
				msgTribeCellDetailsInform.setProtocol("NotifyCellDetail");
				
				NotifyCellDetail ncd = new NotifyCellDetail();
				ncd.setNewCell(startCellY);
				
				fillMessageWithAction(msgTribeCellDetailsInform, unit.getAID(), ncd);
				msgTribeCellDetailsInform.addReceiver(tribeY.getAID());
				msgTribeCellDetailsInform.addReceiver(unit.getAID());
				send(msgTribeCellDetailsInform);
			}
			
			tribeX.setListOfUnits(listOfUnitsX);
			tribeX.setFood(5000);
			tribeX.setGold(2000);
			tribeX.setStone(3000);
			tribeX.setWood(1000);
			
			tribeY.setListOfUnits(listOfUnitsY);
			tribeY.setTownHall(startCellY);
			tribeY.setFood(200);
			tribeY.setGold(300);
			tribeY.setStone(350);
			tribeY.setWood(250);
			
			// Tribes enter the list only after their units exist, and informInitTribe reads each
			// tribe's units and first known cell, so it must come after all the setup above.
			tribeList.add(tribeX);
			tribeList.add(tribeY);
			informInitTribe(tribeX);
			informInitTribe(tribeY);
			
		} catch (StaleProxyException e) {
			// A failed agent start ends the whole setup; tribes not yet added to tribeList stay
			// out of the game.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends InitalizeTribe with the tribe's current resources, the AIDs of all its units and its
	 * first known cell as the starting position; the tribe needs at least one known cell or get(0)
	 * throws.
	 */
	private void informInitTribe(Tribe tribe) {
			ACLMessage msgInitTribeInform = newMessage(ACLMessage.INFORM);
			
			msgInitTribeInform.setLanguage(codec.getName());
			msgInitTribeInform.setOntology(ontology.getName());
			msgInitTribeInform.addReceiver(tribe.getAID());
			msgInitTribeInform.setConversationId(generateConversationID()+"");
			msgInitTribeInform.setProtocol("InitalizeTribe");
			
			ResourceAccount resAccount = new ResourceAccount();
			resAccount.setFood(tribe.getFood());
			resAccount.setWood(tribe.getWood());
			resAccount.setGold(tribe.getGold());
			resAccount.setStone(tribe.getStone());
			
			InitalizeTribe intribe = new InitalizeTribe();
			intribe.setStartingResources(resAccount);
			ArrayList<Unit> units = tribe.getListOfUnits();
			
			for (Unit unit : units){
				intribe.addUnitList(unit.getAID());
			}
			
			intribe.setStartingPosition(tribe.getListOfKnownCells().get(0));
			
			fillMessageWithAction(msgInitTribeInform, getAID(), intribe);
			send(msgInitTribeInform);	
	}
	
	/**
	 * True only if the tribe has a town hall, holds at least 50 food and 150 gold, the unit stands
	 * on the town hall's coordinates, and the unit has no pending request of any kind. Example:
	 * with 60 food, 200 gold, and both the unit and the town hall at (3,3), the result is true
	 * unless the unit is already queued.
	 */
	private boolean isPossibleToCreateUnit(Tribe tribe, ACLMessage msg, Cell currentCell, Unit unit) {
		boolean possible = false;
		if(tribe.getTownHall()!=null){
			possible = tribe.getFood() >= 50 &&
				tribe.getGold() >= 150 &&
				tribe.getTownHall().getX() == currentCell.getX() &&
				tribe.getTownHall().getY() == currentCell.getY();
		}
		possible = possible && !isUnitPresentInMoveUnitRequestMap(unit.getAID()) 
				&& !isUnitPresentInCreateUnitRequestMap(unit.getAID())
				&& !isUnitPresentInCreateBuildingRequestMap(unit.getAID());
		return possible;
	}
	
	/**
	 * Builds a probe cell from the target coordinates and accepts only if the grid contains such a
	 * cell and the unit has nothing pending.
	 */
	private boolean isPossibleToMoveUnit(Unit unit, Position pos) {
		boolean possible = false;
		Cell cell = new Cell();
		cell.setX(pos.getX());
		cell.setY(pos.getY());
		if (WOAUtils.cellExists(cellList, cell)) {
			possible = !isUnitPresentInMoveUnitRequestMap(unit.getAID()) 
					&& !isUnitPresentInCreateUnitRequestMap(unit.getAID())
					&& !isUnitPresentInCreateBuildingRequestMap(unit.getAID());
		}
		return possible;
	}
	
	/**
	 * Checks the cell the unit stands on: it must be in the grid and empty. The six neighbours, at
	 * offsets (-2,0), (+2,0), (-1,+1), (+1,+1), (-1,-1) and (+1,-1) from the unit, must all be
	 * found and hold no Building. The tribe must afford a town hall, and the unit must have
	 * nothing pending. Example: a unit at (3,3) needs (1,3), (5,3), (2,4), (4,4), (2,2) and (4,2).
	 */
	private boolean isPossibleToCreateBuilding(Tribe tribe, ACLMessage msg, Cell cell, Unit unit) {
		boolean possible = false;
		if (WOAUtils.cellExists(cellList, cell)) { 
			// Any non-null content blocks the build, not only a Building.
			possible = cell.getContent() == null;
			
			int currX = cell.getX();
			int currY = cell.getY();
			
			int xunit = unit.getCell().getX();
			int yunit = unit.getCell().getY();
			
			// No building may stand on any of the six neighbouring cells
			Cell left = WOAUtils.getCellByCoordinates(xunit - 2, yunit, cellList);
			Cell leftA = WOAUtils.getCellByCoordinates(xunit - 1, yunit + 1, cellList);
			Cell right = WOAUtils.getCellByCoordinates(xunit + 1, yunit + 1, cellList);
			Cell rightA = WOAUtils.getCellByCoordinates(xunit + 2, yunit, cellList);
			Cell rightT = WOAUtils.getCellByCoordinates(xunit + 1, yunit - 1, cellList);
			Cell leftT = WOAUtils.getCellByCoordinates(xunit - 1, yunit - 1, cellList);
			
			
			// A neighbour lookup that returns null refuses the request just as an occupied
			// neighbour does.
			possible = possible && left != null && !(left.getContent() instanceof Building);
			possible = possible && leftA != null && !(leftA.getContent() instanceof Building);
			possible = possible && right != null && !(right.getContent() instanceof Building);
			possible = possible && rightA != null && !(rightA.getContent() instanceof Building);
			possible = possible && rightT != null && !(rightT.getContent() instanceof Building);
			possible = possible && leftT != null && !(leftT.getContent() instanceof Building);
		}


		// The cost test always uses town hall costs, whatever building type was requested.
		possible = possible && tribe.getStone() >= Constants.BuildingCost.TOWNHALL_STONE &&
				tribe.getGold() >= Constants.BuildingCost.TOWNHALL_GOLD &&
				tribe.getWood() >= Constants.BuildingCost.TOWNHALL_WOOD;
		
		possible = possible && !isUnitPresentInCreateUnitRequestMap(unit.getAID()) 
				&& !isUnitPresentInMoveUnitRequestMap(unit.getAID())
				&& !isUnitPresentInCreateBuildingRequestMap(unit.getAID());
		return possible;
	}
	
	/**
	 * Replies REFUSE unless the sender is a known unit, the direction is 1 to 6, and
	 * isPossibleToMoveUnit accepts the destination. On AGREE the move is queued under the
	 * request's conversation id. The unit keeps its old cell until the tick that reaches the
	 * completion time.
	 */
	private void processMoveUnitMsg(ACLMessage msg) {
		Concept concept = getConceptFromMessage(msg);
		MoveToCell mtc = (MoveToCell) concept;
		int direction = mtc.getTargetDirection();
		ACLMessage response = msg.createReply();
		response.setConversationId(msg.getConversationId());
		// Starting as REFUSE means any check that fails simply leaves the default answer.
		response.setPerformative(ACLMessage.REFUSE);

		Action action = fillMessageWithAction(response, msg.getSender(), mtc);
		// The reply's protocol becomes the action class's simple name, MoveToCell.
		response.setProtocol(action.getAction().getClass().getSimpleName());

		Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
		if (unitThatRequestedAction != null) {
			// Derived from the unit's current cell; below, it is read only when the direction is 1
			// to 6, both in the log and in the move check.
			Position destination = WOAUtils.getNewPosition(mapInfo, direction, unitThatRequestedAction.getCell().getX(),
					unitThatRequestedAction.getCell().getY());
			
			logger.info(formatLog("convID[{0}] Unit [{2}] requested to move to direction [{1}], currentPosition [{5},{6}] future position [{3},{4}]", msg.getConversationId(), direction, unitThatRequestedAction.getAID().getLocalName(), (direction >= 1
						&& direction <= 6) ? destination.getX() : "Invalid"
						,(direction >= 1
						&& direction <= 6) ? destination.getY() : "Invalid", unitThatRequestedAction.getCell().getX(), unitThatRequestedAction.getCell().getY()));
			if (direction >= 1 && direction <= 6) {
				Tribe tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
				if (isPossibleToMoveUnit(unitThatRequestedAction, destination)) {
					response.setPerformative(ACLMessage.AGREE);
					String convId = msg.getConversationId();
					response.setConversationId(msg.getConversationId());
					MoveUnitRequest pendingMoveUnitRequest = 
							new MoveUnitRequest(destination.getX(), destination.getY(), currentGameTime + Constants.MoveUnitCost.TIME, unitThatRequestedAction);
					moveUnitRequestList.put(convId, pendingMoveUnitRequest);
					
					logger.info(formatLog("convID[{0}] Unit [{2}] will be moved at time:  {1}", convId, pendingMoveUnitRequest.getMoveCompleteTime(), unitThatRequestedAction.getAID().getLocalName()));
				}
			}
		}
		try {
			send(response);
			logger.info(logSentACLMessage(response));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern as a move: REFUSE by default, AGREE only when
	 * isPossibleToCreateUnit passes. Gold and food are taken from the tribe at agreement, not at
	 * birth, so a later request cannot spend the same resources.
	 * removeAllPendingCreateUnitRequests refunds the cost if the game ends first.
	 */
	private void processCreateNewUnitMsg(ACLMessage msg) {
		ACLMessage response = msg.createReply();
		response.setPerformative(ACLMessage.REFUSE);
		fillMessageWithAction(response, msg.getSender(), new CreateUnit());

		// Replaced once the sender is found; when the sender is unknown it is never used.
		Tribe tribe = new Tribe();
		Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
		if (unitThatRequestedAction != null) {
			tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
			if (isPossibleToCreateUnit(tribe, msg, unitThatRequestedAction.getCell(), unitThatRequestedAction)) {
				response.setPerformative(ACLMessage.AGREE);
				String convId = msg.getConversationId();
				response.setConversationId(msg.getConversationId());
				CreateUnitRequest pendingCreateUnitRequest = 
						new CreateUnitRequest(currentGameTime + Constants.CreateUnitCost.TIME, unitThatRequestedAction);
				createUnitRequestList.put(convId, pendingCreateUnitRequest);
				logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
				int gold = tribe.getGold() - Constants.CreateUnitCost.GOLD;
				int food = tribe.getFood() - Constants.CreateUnitCost.FOOD;
				tribe.setGold(gold);
				tribe.setFood(food);
				logger.info(formatLog("convID[{0}] After deduction - {1}", convId, tribe.getCurrentResources()));
				logger.info(formatLog("convID[{0}] Unit will be created at time:  {1}", convId, pendingCreateUnitRequest.getBirthTime()));
			} 
		}
		try {
			send(response);
			logger.info(logSentACLMessage(response));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a building on the requesting unit's current cell. Gold, wood and stone are deducted
	 * at agreement using town hall costs. The request finishes
	 * Constants.BuildingCost.TOWNHALL_TIME hours later, under the reply's conversation id, which
	 * createReply copies from the request.
	 */
	private void processCreateBuildingMsg(ACLMessage msg) {
		ACLMessage response = msg.createReply();
		Concept concept = getConceptFromMessage(msg);
		CreateBuilding cb = (CreateBuilding)concept;
		String bType = cb.getBuildingType();
		response.setPerformative(ACLMessage.REFUSE);
		fillMessageWithAction(response, msg.getSender(), cb);


		Tribe tribe = new Tribe();
		Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
		if (unitThatRequestedAction != null) {
			tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
			if (isPossibleToCreateBuilding(tribe, msg, unitThatRequestedAction.getCell(), unitThatRequestedAction)) {
				response.setPerformative(ACLMessage.AGREE);

				String convId = response.getConversationId();
				
				CreateBuildingRequest pendingCreateBuildingRequest = 
						new CreateBuildingRequest(currentGameTime + Constants.BuildingCost.TOWNHALL_TIME, unitThatRequestedAction, cb.getBuildingType());
						createBuildingRequestList.put(convId, pendingCreateBuildingRequest);

				logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
				int gold = tribe.getGold() - Constants.BuildingCost.TOWNHALL_GOLD;
				int wood = tribe.getWood() - Constants.BuildingCost.TOWNHALL_WOOD;
				int stone = tribe.getStone() - Constants.BuildingCost.TOWNHALL_STONE;
				tribe.setGold(gold);
				tribe.setWood(wood);
				tribe.setStone(stone);
				logger.info(formatLog("convID[{0}] After deduction - {1}", convId, tribe.getCurrentResources()));
				logger.info(formatLog("convID[{0}] Town Hall will be created at time:  {1}", convId, pendingCreateBuildingRequest.getBirthTime()));
			}
		}
		try {
			send(response);
			logger.info(logSentACLMessage(response));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the tick a creation is due. Starts a new unit agent, places it on the grid cell at
	 * the tribe's town hall coordinates and adds it to the tribe. It then informs the tribe with
	 * NotifyNewUnit and the requesting unit with CreateUnit, both on the original conversation id.
	 * If the agent cannot be started, the exception is printed, no message is sent, and the
	 * resources deducted at agreement stay deducted.
	 */
	private void createNewUnit(String convId, AID unitThtRequested, Tribe tribe) {
		AgentContainer ac = getContainerController();
		try {
			AgUnit newAgUnit = new AgUnit();
			// The counter rises only after a successful start, so after a failed start the next
			// attempt uses the same name.
			ac.acceptNewAgent("newUnit" + unitCount, newAgUnit).start();
			unitCount++;
			// The new unit stands on the grid's own town hall cell, so what it builds there is on the map.
			Cell cell = WOAUtils.getCell(cellList, tribe.getTownHall().getX(), tribe.getTownHall().getY());

			Unit unit = new Unit();
			unit.setAID(newAgUnit.getAID());
			unit.setBirthTime(currentGameTime);
			unit.setCell(cell);
			unit.setTribe(tribe.getAID());
			tribe.getListOfUnits().add(unit);
			
			ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
			msgTribeInform.addReceiver(tribe.getAID());
			msgTribeInform.setConversationId(convId+"");
			msgTribeInform.setProtocol("NotifyNewUnit");
			
			NotifyNewUnit nnu = new NotifyNewUnit();
			nnu.setLocation(cell);
			nnu.setNewUnit(newAgUnit.getAID());
			
			fillMessageWithAction(msgTribeInform, unitThtRequested, nnu);
			send(msgTribeInform);
			logger.info(formatLog("convID[{0}] New unit [{1}] created and added to Tribe {2}", convId, newAgUnit.getLocalName(), tribe.getAID().getLocalName()));
			logger.info(formatLog("convID[{0}] \t The world sent an INFORM to {1}", convId, tribe.getAID().getLocalName()));


			ACLMessage msgUserInform = newMessage(ACLMessage.INFORM);
			msgUserInform.addReceiver(unitThtRequested);
			msgUserInform.setConversationId(convId+"");
			fillMessageWithAction(msgUserInform, unitThtRequested, new CreateUnit());
			send(msgUserInform);
			logger.info(logSentACLMessage(msgUserInform));
			
			InterfaceAPIUtils.createUnit(unit);
			
		} catch (StaleProxyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the unit onto the destination grid cell and confirms to the unit with MoveToCell
	 * carrying that cell. Every tribe that already knows the cell then gets NotifyCellDetail. If
	 * the mover's own tribe did not know the cell, the unit and tribe both get NotifyCellDetail
	 * and the cell is added to the tribe's known cells.
	 */
	private void moveUnit(String convId, AID unitThtRequested, Tribe tribe, Cell destination) {
		try {
			Unit unitTobeMoved = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);
			unitTobeMoved.setCell(destination);
			
			ACLMessage msgUnitInform = newMessage(ACLMessage.INFORM);
			msgUnitInform.addReceiver(unitThtRequested);
			msgUnitInform.setConversationId(convId);
			MoveToCell mtc = new MoveToCell();
			mtc.setNewlyArrivedCell(destination);
			fillMessageWithAction(msgUnitInform, unitThtRequested, mtc);
			send(msgUnitInform);
			logger.info(logSentACLMessage(msgUnitInform));
			
			
		
			// This broadcast runs before the discovery step adds the cell, so on first discovery
			// the moving tribe receives only the discovery messages below, not this one as well.
			tribeList.forEach(t -> {
				if (t.getListOfKnownCells().contains(destination)){
					ACLMessage msgKnowingTribeInform = newMessage(ACLMessage.INFORM);
					msgKnowingTribeInform.addReceiver(t.getAID());
					// Each broadcast gets a fresh conversation id rather than the move's id.
					msgKnowingTribeInform.setConversationId(generateConversationID()+"");
					msgKnowingTribeInform.setProtocol("NotifyCellDetail");
					
					NotifyCellDetail ncd = new NotifyCellDetail();
					ncd.setNewCell(destination);
					
					fillMessageWithAction(msgKnowingTribeInform, t.getAID(), ncd);
					send(msgKnowingTribeInform);
					logger.info(logSentACLMessage(msgKnowingTribeInform));
				}
			});
			
			if (!tribe.isAKnownCell(destination)) {
				ACLMessage msgUnitCellDiscovery = newMessage(ACLMessage.INFORM);
				msgUnitCellDiscovery.addReceiver(unitThtRequested);
				msgUnitCellDiscovery.setConversationId(convId);
				msgUnitCellDiscovery.setProtocol("NotifyCellDetail");
				NotifyCellDetail nncd = new NotifyCellDetail();
				nncd.setNewCell(destination);
				fillMessageWithAction(msgUnitCellDiscovery, unitThtRequested, nncd);
				send(msgUnitCellDiscovery);
				logger.info(logSentACLMessage(msgUnitCellDiscovery));

				ACLMessage msgTribeCellDiscovery = newMessage(ACLMessage.INFORM);
				msgTribeCellDiscovery.addReceiver(tribe.getAID());
				msgTribeCellDiscovery.setConversationId(convId);
				fillMessageWithAction(msgTribeCellDiscovery, tribe.getAID(), nncd);
				send(msgTribeCellDiscovery);
				logger.info(logSentACLMessage(msgTribeCellDiscovery));
				tribe.getListOfKnownCells().add(destination);
			}
			
			// The interface is updated last, after every agent has been told.
			InterfaceAPIUtils.moveUnit(unitTobeMoved);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Places a building of the requested type, owned by the tribe, on the unit's current cell and
	 * makes that cell the tribe's town hall. It confirms to the unit and tells every tribe that
	 * knows the cell.
	 */
	private void createBuilding(String convId, AID unitThtRequested, Tribe tribe, String type) {
		try{
			Unit unit = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);
			Building b = new Building();
			b.setType(type);
			b.setOwner(tribe.getAID());
			unit.getCell().setContent(b);
			Cell cell = unit.getCell(); 
			// Every building here is a town hall, where the tribe's new units are created.
			tribe.setTownHall(cell);
			
			ACLMessage msgBuildingInform = newMessage(ACLMessage.INFORM);
			msgBuildingInform.addReceiver(unitThtRequested);
			msgBuildingInform.setConversationId(convId);
			CreateBuilding cb = new CreateBuilding();
			cb.setBuildingType(type);
			fillMessageWithAction(msgBuildingInform, unitThtRequested, cb);
			send( msgBuildingInform);
			logger.info(logSentACLMessage(msgBuildingInform));
			
			for(Tribe t: tribeList){
				if (t.getListOfKnownCells().contains(unit.getCell())){
					ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
					msgTribeInform.addReceiver(t.getAID());
					msgTribeInform.setConversationId(convId+"");
					msgTribeInform.setProtocol("NotifyCellDetail");
					
					NotifyCellDetail ncd = new NotifyCellDetail();
					ncd.setNewCell(cell);
					
					fillMessageWithAction(msgTribeInform, unitThtRequested, ncd);
					send(msgTribeInform);
				}
			}
			// The interface is always told a town hall, whatever type string was stored.
			InterfaceAPIUtils.createBuilding(unit, BuildingType.TOWN_HALL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Method sent to the Unit to make him aware that the request of building Town Hall, or moving/creating a new unit failed.
	private void notifyFailureToUnit(String convId, Unit unitThtRequested, AgentAction action){
		// Called from the game-end cleanup once per still-pending request, with the conversation
		// id the request was agreed under, so the unit can match this FAILURE to its earlier
		// AGREE.
		logger.info(formatLog("convID[{0}] Unit [{1}] could not be moved for Tribe [{2}] as game ended ", convId, unitThtRequested.getAID().getLocalName(), unitThtRequested.getTribe()));	
		ACLMessage msgUserInform = newMessage(ACLMessage.FAILURE);
		msgUserInform.addReceiver(unitThtRequested.getAID());
		msgUserInform.setConversationId(convId);
		fillMessageWithAction(msgUserInform, unitThtRequested.getAID(), action);
		send(msgUserInform);
		logger.info(logSentACLMessage(msgUserInform));
	}
	
	//Method to send general Tribe Messages to make them aware of certain events
	private void notifyInformToTribes(String convId, Tribe tribe, AgentAction action){
		// The INFORM carries no conversation id or protocol, so a tribe can tell it apart only by
		// its content.
		ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
		msgTribeInform.addReceiver(tribe.getAID());
		fillMessageWithAction(msgTribeInform, tribe.getAID(), action);
		send(msgTribeInform);
		logger.info(logSentACLMessage(msgTribeInform));
	}
	
	
	/**
	 * Draws a random row and a position within it, retrying recursively until the cell's content
	 * is null. Positions are drawn below WORLD_BOUNDS_Y / 2; with a Y bound of 5, even rows hold
	 * three cells but only the first two can be drawn. At least one empty cell must exist in that
	 * range for the call to return.
	 */
	public Cell getEmptyRandomCell() {
		int x = new Random().nextInt(Constants.WORLD_BOUNDS_X);
		int y = new Random().nextInt(Constants.WORLD_BOUNDS_Y / 2);
		// An empty cell is returned; otherwise another random cell is tried.
		if (cellList.get(x).get(y).getContent() == null)
			return cellList.get(x).get(y);
		return getEmptyRandomCell();
	}

	/**
	 * A random UUID, so ids from different conversations do not repeat in practice.
	 */
	public String generateConversationID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Prefixes every log line with this agent's padded name and the current game hour before the
	 * base class formats the arguments.
	 */
	public String formatLog(String msg, Object... args) {
		return super.formatLog(
				LogFormatter.getPaddedString("<AgWorld:" + getLocalName() + "> ") + "[WOA Time - " + currentGameTime + " hrs ] " + msg, args);
	}

	/**
	 * Executes every unit creation due at the current hour and removes it through the iterator,
	 * which avoids ConcurrentModificationException while looping. The clock rises by exactly one
	 * per tick, so a birth time at or after the current hour matches on a single tick unless the
	 * game ends first.
	 */
	public void checkForUnitsToBeCreatedAtThisTickTime() {
		Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, CreateUnitRequest> entry =
					(HashMap.Entry<String, CreateUnitRequest>) iterator.next();
			 // Integer.equals against the autoboxed int compares values, not references.
			 if (entry.getValue().getBirthTime().equals(currentGameTime)){
					Unit requestedByUnit = entry.getValue().getRequestedBy();
					Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
					String convID = entry.getKey();
					createNewUnit(convID, requestedByUnit.getAID(), tribe);
					iterator.remove();
			 }
		 }
	}

	/**
	 * Uses the same scheme for moves. The destination is looked up in the grid at execution, so
	 * the unit ends on the grid's own Cell object, which buildings are placed on.
	 */
	public void checkForUnitsToBeMovedAtThisTickTime() {
		Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, MoveUnitRequest> entry =
					(HashMap.Entry<String, MoveUnitRequest>) iterator.next();
			 if (entry.getValue().getMoveCompleteTime().equals(currentGameTime)){
					Unit requestedByUnit = entry.getValue().getRequestedBy();
					Cell destination = WOAUtils.getCell(cellList, entry.getValue().getNewX(), entry.getValue().getNewY());
					Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);					
					String convID = entry.getKey();
					moveUnit(convID, requestedByUnit.getAID(), tribe, destination);
					iterator.remove();
			 }
		 }
	}
	
	/**
	 * Uses the same scheme for buildings; the stored type string is passed through to
	 * createBuilding.
	 */
	public void checkForUnitsToCreateBuildingAtThisTickTime() {
		Iterator<Map.Entry<String, CreateBuildingRequest>> iterator = createBuildingRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, CreateBuildingRequest> entry =
					(HashMap.Entry<String, CreateBuildingRequest>) iterator.next();
			 if (entry.getValue().getBirthTime().equals(currentGameTime)){
					Unit requestedByUnit = entry.getValue().getRequestedBy();
					Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
					String convID = entry.getKey();
					createBuilding(convID, requestedByUnit.getAID(), tribe, entry.getValue().type());
					iterator.remove();
			 }
		 }
	}
	
	/**
	 * Called only at game end: sends FAILURE for each pending creation, returns its cost to the
	 * tribe and empties the map.
	 */
	private void removeAllPendingCreateUnitRequests(){
		Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, CreateUnitRequest> entry =
					(HashMap.Entry<String, CreateUnitRequest>) iterator.next();
				Unit requestedByUnit = entry.getValue().getRequestedBy();
				Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
				String convID = entry.getKey();
				notifyFailureToUnit(convID, requestedByUnit, new CreateUnit());
				tribe.refundResourcesForAUnit();
				iterator.remove();
		 }
	}
	
	private void removeAllPendingMoveUnitRequests(){
		Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, MoveUnitRequest> entry =
					(HashMap.Entry<String, MoveUnitRequest>) iterator.next();
				Unit requestedByUnit = entry.getValue().getRequestedBy();
				String convID = entry.getKey();
				// A move costs nothing, so nothing is refunded.
				notifyFailureToUnit(convID, requestedByUnit, new MoveToCell());
				iterator.remove();
		 }
	}
	
	/**
	 * Called only at game end: fails each pending building, rebuilding the CreateBuilding action
	 * with its type, refunds the tribe and empties the map.
	 */
	private void removeAllPendingCreateBuildingRequests(){
		Iterator<Map.Entry<String, CreateBuildingRequest>> iterator = createBuildingRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, CreateBuildingRequest> entry =
					(HashMap.Entry<String, CreateBuildingRequest>) iterator.next();
				Unit requestedByUnit = entry.getValue().getRequestedBy();
				Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
				String convID = entry.getKey();
				CreateBuilding cb = new CreateBuilding();
				cb.setBuildingType(entry.getValue().type());
				notifyFailureToUnit(convID, requestedByUnit, cb);
				tribe.refundResourcesForABuilding();
				iterator.remove();
		 }
	}
	
	/**
	 * Logs each tribe's ID and score in registration order.
	 */
	private void printFinalScore() {
		logger.info(formatLog("---------------- FINAL SCORE ------------------"));
		for (Tribe tribe: tribeList){
			logger.info(formatLog("Tribe: {0}    SCORE: {1}", tribe.getID(), tribe.getScore()));
		}
	}

	/**
	 * Advances the game by one hour per period; StartGameBehaviour creates it with period
	 * Constants.UNIT_TIME.
	 */
	private class WorldClockBehviour extends TickerBehaviour {

		/**
		 * Agent will tick for every 'period'
		 * 
		 * @param a
		 * @param period
		 */
		public WorldClockBehviour(Agent a, long period) {
			super(a, period);
		}

		/**
		 * Within a tick, due unit creations run first, then moves, then buildings, so a building
		 * finishing this tick is not yet the town hall for a unit born in the same tick. At
		 * TOTAL_GAMETIME the due requests still run before the rest are failed and refunded. Game
		 * time starts at 0, so TOTAL_GAMETIME + 1 ticks process requests.
		 */
		@Override
		protected void onTick() {
			logger.info(formatLog(""));
			checkForUnitsToBeCreatedAtThisTickTime();
			checkForUnitsToBeMovedAtThisTickTime();
			checkForUnitsToCreateBuildingAtThisTickTime();
			
			if (currentGameTime == Constants.TOTAL_GAMETIME){
				removeAllPendingCreateUnitRequests();
				removeAllPendingMoveUnitRequests();
				removeAllPendingCreateBuildingRequests(); 
				// stop() ends only this ticker; the clock is still raised once more below.
				this.stop();
				printFinalScore();
			}
			currentGameTime++;
		}
	}

	// Cyclic behaviour for receiving all messages
	private class ReceiveMessageBehaviour extends CyclicBehaviour {

		/**
		 * Handles one message per call. There is no block() call, so when the queue is empty the
		 * behaviour is simply scheduled again. Requests must use the REQUEST performative; any
		 * other performative, or unrecognised content, gets NOT_UNDERSTOOD.
		 */
		@Override
		public void action() {

			ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(AgWorld.this.codec.getName()),
					MessageTemplate.MatchOntology(AgWorld.this.ontology.getName())));

			if (msg != null) {
				// Content may be null when it cannot be decoded; routing then depends on the
				// protocol string alone.
				Concept conc = (getConceptFromMessage(msg) != null) ? getConceptFromMessage(msg) : null;
				// A request without a protocol is dispatched by its content alone.
				String pt = msg.getProtocol() == null ? "" : msg.getProtocol();


				// The id is filled in before dispatch because the pending-request maps are keyed
				// by it and replies are built from this message.
				if (msg.getConversationId() == null || msg.getConversationId().isEmpty()) {
					String convId = generateConversationID();
					msg.setConversationId(convId);
				}
				logger.info(logReceiveACLMessage(msg));

				if ((conc instanceof CreateUnit) || (pt.compareTo("CreateUnit") == 0)) {
					if (msg.getPerformative() == ACLMessage.REQUEST) {
						processCreateNewUnitMsg(msg);
					} else {
						sendNotUnderstood(this.myAgent, msg);
					}
				} else if ((conc instanceof MoveToCell) || (pt.compareTo("MoveToCell") == 0)) {
					if (msg.getPerformative() == ACLMessage.REQUEST) {
						processMoveUnitMsg(msg);
					} else {
						sendNotUnderstood(this.myAgent, msg);
					}

				} else if ((conc instanceof CreateBuilding) || (pt.compareTo("CreateBuilding") == 0)) {
					if (msg.getPerformative() == ACLMessage.REQUEST) {
						processCreateBuildingMsg(msg);
					} else {
						sendNotUnderstood(this.myAgent, msg);
					}
				} 
				else {
					sendNotUnderstood(this.myAgent, msg);
				}
			}
		}
	}

	/**
	 * A pending unit creation: the game hour at which the unit is born and the unit that asked,
	 * which also identifies the tribe to charge or refund.
	 */
	private class CreateUnitRequest {

		Integer birthTime;
		Unit requestedBy;

		public CreateUnitRequest(Integer birthTime, Unit builtBy) {
			this.birthTime = birthTime;
			this.requestedBy = builtBy;
		}

		public Integer getBirthTime() {
			return birthTime;
		}

		public Unit getRequestedBy() {
			return requestedBy;
		}
	}
	

	/**
	 * A pending move: the target grid coordinates and the game hour at which the move completes.
	 */
	private class MoveUnitRequest {

		int newX;
		int newY;
		int moveCompleteTime;
		Unit requestedBy;
		
		public MoveUnitRequest(int newX, int newY, int moveCompleteTime, Unit requestedBy) {
			this.newX = newX;
			this.newY = newY;
			this.moveCompleteTime = moveCompleteTime;
			this.requestedBy = requestedBy;
		}

		public int getNewX() {
			return newX;
		}
		
		public int getNewY() {
			return newY;
		}

		public Unit getRequestedBy() {
			return requestedBy;
		}

		public Integer getMoveCompleteTime() {
			return moveCompleteTime;
		}
	}
	
	/**
	 * A pending building: its completion hour, the requesting unit, and the type string, which is
	 * echoed in the CreateBuilding confirmation or failure.
	 */
	private class CreateBuildingRequest {

		Integer birthTime;
		Unit requestedBy;
		String type;

		public CreateBuildingRequest(Integer birthTime, Unit builtBy, String type) {
			this.birthTime = birthTime;
			this.type = type;
			this.requestedBy = builtBy;
		}

		public Integer getBirthTime() {
			return birthTime;
		}

		public Unit getRequestedBy() {
			return requestedBy;
		}
		
		public String type(){
			return this.type;
		}
	}
	
	/**
	 * Scans linearly, comparing full agent names, so different AID objects for the same agent
	 * still match.
	 */
	public boolean isUnitPresentInMoveUnitRequestMap(AID unitToFind) {
		Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MoveUnitRequest> entry =
					(Map.Entry<String, MoveUnitRequest>) iterator.next();
			if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isUnitPresentInCreateUnitRequestMap(AID unitToFind) {
		Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CreateUnitRequest> entry =
					(Map.Entry<String, CreateUnitRequest>) iterator.next();
			if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isUnitPresentInCreateBuildingRequestMap(AID unitToFind) {
		Iterator<Map.Entry<String, CreateBuildingRequest>> iterator = createBuildingRequestList.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CreateBuildingRequest> entry =
					(Map.Entry<String, CreateBuildingRequest>) iterator.next();
			if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the live grid itself, so callers that change it change the world's state.
	 */
	public ArrayList<ArrayList<Cell>> getCellList(){
		return cellList;
	}

	/**
	 * Runs until the registration window closes. Each call handles at most one message in the
	 * world's language and ontology. RegisterTribe requests are accepted for unused team numbers 1
	 * to 6; anything else gets NOT_UNDERSTOOD.
	 */
	private class OpenRegistrationBehaviour extends SimpleBehaviour {

		private boolean done = false;

		public void action() {
			ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(AgWorld.this.codec.getName()),
					MessageTemplate.MatchOntology(AgWorld.this.ontology.getName())));

			// The window starts at the first poll, not when the agent is created.
			if (registrationStartTime == null) {
				registrationStartTime = new Date();
				logger.info(formatLog("Registration Began....  Game willl commence in {0} milli seconds",
						Constants.REGISTRATION_TIME));
			}

			// Once the window has passed, the message taken in this call, if any, is refused
			// without content. The world then leaves the registration-desk service, registers as a
			// WORLD agent and hands over to StartGameBehaviour.
			if (new Date().getTime() - registrationStartTime.getTime() >= Constants.REGISTRATION_TIME) {
				if (msg != null) {
					ACLMessage response = msg.createReply();
					response.setPerformative(ACLMessage.REFUSE);
					send(response);
					logger.info(logSentACLMessage(response));
				}
				logger.info(formatLog("Registration Ended.... "));
				logger.info(formatLog("Total Registered Players: {0}", tribeList.size()));
				WOAUtils.deregisterFromSD(myAgent, myAgent.getName(), myAgent.getLocalName(), "REGISTRATION DESK");
				WOAUtils.registerIntoSD(myAgent, myAgent.getName(), myAgent.getLocalName(), AgentType.WORLD.name());
				addBehaviour(new StartGameBehaviour());
				done = true;
				return;
			}

			if (msg != null) {
				Concept conc = getConceptFromMessage(msg);
				
				logger.info(logReceiveACLMessage(msg));

				if (conc instanceof RegisterTribe) {
					if (msg.getPerformative() == ACLMessage.REQUEST) {
						RegisterTribe registerTribe = (RegisterTribe)conc;
						ACLMessage response = msg.createReply();
						fillMessageWithAction(response, myAgent.getAID(), registerTribe);
						response.setPerformative(ACLMessage.REFUSE);
						Tribe newTribe = new Tribe();
						// Example: team number 3, if not yet registered, becomes tribe ID Tribe3
						// on the map's third initial position (index 2), with the map's initial
						// resources. The map must list at least as many positions as the highest
						// team number accepted.
						if (!WOAUtils.tribeExists(tribeList, registerTribe.getTeamNumber()) && registerTribe.getTeamNumber() > 0 && registerTribe.getTeamNumber() <= 6) {
							newTribe.setTeamNumber(registerTribe.getTeamNumber());
							newTribe.setAID(msg.getSender());
							newTribe.setFood(mapInfo.getInitialResources().getFood());
							newTribe.setGold(mapInfo.getInitialResources().getGold());
							newTribe.setStone(mapInfo.getInitialResources().getStone());
							newTribe.setWood(mapInfo.getInitialResources().getWood());
							newTribe.setID("Tribe"+registerTribe.getTeamNumber());
							int index = registerTribe.getTeamNumber() - 1;
							// The start cell is fetched from the grid by coordinates rather than
							// built anew.
							Cell startCellX = WOAUtils.getCell(cellList, mapInfo.getInitialPositions().get(index).getX(),
									mapInfo.getInitialPositions().get(index).getY());
							newTribe.getListOfKnownCells().add(startCellX);
							tribeList.add(newTribe);
							response.setPerformative(ACLMessage.AGREE);
							response.setConversationId(msg.getConversationId());
							logger.info(formatLog("Tribe Registration Successful for {0}",newTribe.getID()));
						}
						// The reply goes out first as REFUSE or AGREE; only after AGREE is the
						// same message reused as an INFORM carrying the assigned team name.
						send(response);
						logger.info(logSentACLMessage(response));
						
						if (response.getPerformative() == ACLMessage.AGREE){
							response.setPerformative(ACLMessage.INFORM);
							registerTribe.setTeamName(newTribe.getID());
							Action action = fillMessageWithAction(response, myAgent.getAID(), registerTribe);
							response.setProtocol(action.getAction().getClass().getSimpleName());
							send(response);
							logger.info(logSentACLMessage(response));
						}

					} else {
						// The message logged is the received one, not the NOT_UNDERSTOOD reply.
						sendNotUnderstood(this.myAgent, msg);
						logger.info(logSentACLMessage(msg));
					}
				} else {
					sendNotUnderstood(this.myAgent, msg);
					logger.info(logSentACLMessage(msg));
				}
			}
		}

		public boolean done() {
			return done;
		}
	}

	/**
	 * Runs once: gives every registered tribe three unit agents on its starting cell and sends
	 * each tribe InitalizeTribe with the map's initial resources and its unit AIDs. It then
	 * reports the start to InterfaceAPIUtils and starts the clock and the request handler.
	 */
	private class StartGameBehaviour extends SimpleBehaviour {

		private boolean done = false;

		public void action() {
			AgentContainer ac = getContainerController();

			for (Tribe tribe : tribeList) {
				ACLMessage msg = newMessage(ACLMessage.INFORM);
				msg.addReceiver(tribe.getAID());
				
				InitalizeTribe initTribe = new InitalizeTribe();
				initTribe.setStartingPosition(tribe.getListOfKnownCells().get(0));
				initTribe.setStartingResources(mapInfo.getInitialResources());
				ArrayList<Unit> listOfUnits = new ArrayList<Unit>();
				
				List listForProtocol = new jade.util.leap.ArrayList();
				boolean initUnitSuccess = true;
				
				for (int i = 0; i < 3; i++) {
					// The unit agent object comes from WOAUtils per team number. A null stops unit
					// creation for this tribe, which then gets neither a unit list nor an
					// InitalizeTribe message.
					Object newAgentObject = WOAUtils.createUnitObject(tribe.getTeamNumber());
					
					if (newAgentObject == null){
						initUnitSuccess = false;
						break;
					}
					Agent agUnit = (Agent)newAgentObject;
					try {
						// Agents are named Unit plus index and tribe ID, for example Unit0_Tribe3.
						ac.acceptNewAgent("Unit" + i+"_"+tribe.getID(), agUnit).start();
					} catch (StaleProxyException e) {
						// A failed start marks the tribe as failed, but the loop continues and
						// still records the unit; the tribe again ends up with neither a unit list
						// nor InitalizeTribe.
						initUnitSuccess = false;
						e.printStackTrace();
					}
					Unit unit = new Unit();
					unit.setCell(tribe.getListOfKnownCells().get(0));
					unit.setAID(agUnit.getAID());
					unit.setTribe(tribe.getAID());
					listOfUnits.add(unit);
					listForProtocol.add(agUnit.getAID());
				}
				if (initUnitSuccess){
					tribe.setListOfUnits(listOfUnits);
					initTribe.setUnitList(listForProtocol);
					
					Action action = fillMessageWithAction(msg, myAgent.getAID(), initTribe);
					msg.setProtocol(action.getAction().getClass().getSimpleName());
					msg.setConversationId(UUID.randomUUID().toString());
					try {
						send(msg);
						logger.info(logSentACLMessage(msg));
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
				
			}
			logger.info(formatLog("Tribes Initialized..... Player List :"));
			for (Tribe tribe : tribeList) {
				logger.info(formatLog("       Tribe Name: {0}, Initial Position: ({1} {2})", tribe.getID(),
						tribe.getListOfKnownCells().get(0).getX(), tribe.getListOfKnownCells().get(0).getY()));
			}
			logger.info(formatLog("Game has now started"));
			
			// The game start is reported first, then every unit in each tribe's list is created on
			// the interface.
			InterfaceAPIUtils.startGame(tribeList);
			for(Tribe tribe: tribeList){
				for (Unit unit: tribe.getListOfUnits()){
					InterfaceAPIUtils.createUnit(unit);
				}
			}
			
			// The clock and request handler are added only now, so no request is processed and no
			// game time passes during registration or initialisation.
			addBehaviour(new WorldClockBehviour(myAgent, Constants.UNIT_TIME));
			addBehaviour(new ReceiveMessageBehaviour());

			done = true;
		}

		public boolean done() {
			return done;
		}
	}
}
