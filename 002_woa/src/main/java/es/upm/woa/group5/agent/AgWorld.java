/*
 * Runs the world of a tick-based tribe game as a JADE agent. It loads a map into an offset grid
 * and accepts RegisterTribe requests for a fixed time window. It then starts three unit agents per
 * tribe, a ticking clock and a request listener. Requests to create units, move, build or exploit
 * are checked against the rules, answered AGREE or NOT_UNDERSTOOD, and parked in four maps keyed
 * by conversation ID with a completion tick. Each tick completes the entries due; the final tick
 * fails the rest, refunds unit and building costs, prints scores and broadcasts the end of game.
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
import es.upm.woa.object.ResourceTileType;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Building;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.EndOfGame;
import es.upm.woa.ontology.ExploitResource;
import es.upm.woa.ontology.GainedResource;
import es.upm.woa.ontology.GameOntology;
import es.upm.woa.ontology.Ground;
import es.upm.woa.ontology.InitalizeTribe;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyCellDetail;
import es.upm.woa.ontology.NotifyNewUnit;
import es.upm.woa.ontology.RegisterTribe;
import es.upm.woa.ontology.Resource;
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
import java.util.UUID;
import java.util.logging.Logger;

public class AgWorld extends WOAAgent {
    /**
     * Registered with the content manager in setup. Both behaviours that receive messages accept
     * only those whose language and ontology names match these two.
     */
    private Codec codec = new SLCodec();
    private Ontology ontology = GameOntology.getInstance();
    /**
     * Created in setup from the agent's local name; every logging call below relies on setup
     * having run first.
     */
    private Logger logger = null;

    /**
     * Set on the first run of OpenRegistrationBehaviour rather than in setup, so the registration
     * window is measured from that first run; it is never reset afterwards.
     */
    private Date registrationStartTime = null;

    // Unit ID Generator
    private int unitCount = 1;

    /**
     * Game clock in ticks, raised by one at the end of every WorldClockBehviour tick. Requests
     * store an absolute completion tick computed from it, and the request listener removes itself
     * once it passes Constants.TOTAL_GAMETIME.
     */
    private int currentGameTime = 0;
    /**
     * Registered tribes in registration order. Units are found by searching every tribe's unit
     * list, and this order is also the order of score lines and end-of-game receivers.
     */
    private ArrayList<Tribe> tribeList = new ArrayList<>();
    /**
     * Outer index is x minus one; each inner list holds the cells of that x in increasing y, as
     * filled by initCells.
     */
    private ArrayList<ArrayList<Cell>> cellList = new ArrayList<>();
    /**
     * The four pending-request maps are keyed by conversation ID, so a request whose ID is already
     * present replaces the old entry. A unit with an entry in any of them is busy for isUnitBusy.
     * The tick methods remove each entry when they complete it, and the end-of-game methods remove
     * what is left.
     */
    private HashMap<String, CreateUnitRequest> createUnitRequestList = new HashMap<>();
    private HashMap<String, MoveUnitRequest> moveUnitRequestList = new HashMap<>();
    private HashMap<String, CreateBuildingRequest> createBuildingRequestList = new HashMap<>();
    private HashMap<String, ExploitResourceRequest> exploitResourceRequestList = new HashMap<>();
    /**
     * Parsed map with dimensions, tiles, initial resources and initial positions, the latter
     * indexed by team number minus one; null until loadMap succeeds.
     */
    private MapInfo mapInfo = null;

    @Override
    protected void setup() {
        // The logger must exist before super.setup, which is handed it, and before loadMap, whose
        // failure path logs through it.
        logger = Logger.getLogger(this.getLocalName());
        super.setup(AgentType.WORLD, logger);

        // Order matters: loadMap sets mapInfo and the world bounds that initCells reads, so it
        // must run first, and the properties file is loaded before both.
        WOAUtils.loadPropertiesFile();
        
        loadMap(Constants.MAP_FILENAME);
        initCells();

        // The codec and ontology are registered before the first behaviour is added, so messages
        // can be encoded and decoded in them from the first message on.
        getContentManager().registerLanguage(codec);
        getContentManager().registerOntology(ontology);

        // Control passes through three stages: OpenRegistrationBehaviour adds StartGameBehaviour
        // when the window closes, and that behaviour adds the clock and the request listener.
        addBehaviour(new OpenRegistrationBehaviour());
    }

    /**
     * Loads the map file and sets the world bounds from it.
     */
    public void loadMap(String mapFileName)
    {
        // The world bounds live in shared static fields of Constants. Any read failure ends the
        // process, since nothing later can run without mapInfo.
        try {
            mapInfo = WOAUtils.parseJSONMapInfo(mapFileName);
            // X is taken from the map height and Y from the width; initCells and the
            // InitalizeTribe messages use the same pairing.
            Constants.WORLD_BOUNDS_X = mapInfo.getMapHeight();
            Constants.WORLD_BOUNDS_Y = mapInfo.getMapWidth();
        } catch (IOException e) {
            e.printStackTrace();
            logger.info(formatLog("Could not read map, Please use the correct the map"));
            System.exit(0);
        }
    }


    /**
     * Fill cellList ArrayList with cells with Ground resources and overwrite the resources on the cell from mapInfo
     */
    public void initCells()
    {
        // One inner list per x index; list k will hold only the cells whose x coordinate is k+1.
        for (int i = 0; i < Constants.WORLD_BOUNDS_X; i++) {
            cellList.add(new ArrayList<Cell>());
        }

        // The grid is offset: a cell exists only where x and y have the same parity, and
        // coordinates start at 1. Even indices get cells with both coordinates odd, odd indices
        // cells with both even. With bounds 4 by 4 the lists are [(1,1),(1,3)], [(2,2),(2,4)],
        // [(3,1),(3,3)] and [(4,2),(4,4)].
        for (int x = 0; x < Constants.WORLD_BOUNDS_X; x=x+2) {
            for (int y = 0; y < Constants.WORLD_BOUNDS_Y; y=y+2) {
                Cell cell = new Cell();
                cell.setContent(new Ground());
                cell.setX(x + 1);
                cell.setY(y + 1);
                cellList.get(x).add(cell);
            }
        }

        // Second pass fills the odd indices, so each inner list receives cells from exactly one of
        // the two passes.
        for (int x = 1; x < Constants.WORLD_BOUNDS_X; x=x+2) {
            for (int y = 1; y < Constants.WORLD_BOUNDS_Y; y=y+2) {
                Cell cell = new Cell();
                cell.setContent(new Ground());
                cell.setX(x + 1);
                cell.setY(y + 1);
                cellList.get(x).add(cell);
            }
        }

        // Map tiles then override the default Ground content. Only the exact strings Ground,
        // Forest and Ore are recognised; any other resource name leaves the Ground placed above.
        // Forest and Ore become a Resource carrying the tile's type name, gold percentage and
        // amount, which exploitResource later reads and reduces.
        for(MapInfo.Tile tile : mapInfo.getTiles())
        {
            Cell cell = WOAUtils.getCell(cellList, tile.getX(), tile.getY());
            if (tile.getResource().compareTo("Ground") == 0)
            {
                cell.setContent(new Ground());
            } else if (tile.getResource().compareTo("Forest") == 0 || tile.getResource().compareTo("Ore") == 0) {
                Resource res = new Resource();
                res.setResourceType(tile.getResource());
                res.setGoldPercentage(tile.getGoldPercentage());
                res.setResourceAmount(tile.getResourceAmount());
                cell.setContent(res);
            }
        }

        WOAUtils.printMapWithResource(cellList);

    }


    /**
     * Creates two test tribes with one unit each and informs them of their initialization.
     */
    public void initTribes()
    {
        // Starts two tribe agents and one unit agent for each directly in this agent's container,
        // without going through registration. Tribe X starts at the map's first initial position
        // and tribe Y at the second. Each unit is announced to its tribe with NotifyNewUnit and
        // NotifyCellDetail. Both tribes are added to tribeList before informInitTribe, which reads
        // their units and first known cell.
        AgentContainer ac = getContainerController();
        try {
            // Test out Tribes
            Tribe tribeX = new Tribe();
            Tribe tribeY = new Tribe();

            AgTribe aTribeX = new AgTribe();
            ac.acceptNewAgent("tribeX", aTribeX).start();
            tribeX.setAID(aTribeX.getAID());

            AgTribe aTribeY = new AgTribe();
            ac.acceptNewAgent("tribeY", aTribeY).start();
            tribeY.setAID(aTribeY.getAID());

            // Test out Units
            ArrayList<Unit> listOfUnitsX = new ArrayList<>();
            // The start cell is a fresh Cell holding only coordinates, not the cellList cell at
            // that spot, so it carries no content.
            Cell startCellX = new Cell();
            startCellX.setX(mapInfo.getInitialPositions().get(0).getX());
            startCellX.setY(mapInfo.getInitialPositions().get(0).getY());
            tribeX.getListOfKnownCells().add(startCellX);
            // The loop body runs once, giving each tribe a single unit named TX_U0 here and TY_U0
            // below.
            for (int i = 0; i < 1; i++) {
                AgUnit agUnit = new AgUnit();
                ac.acceptNewAgent("TX_U" + i, agUnit).start();
                Unit unit = new Unit();
                unit.setCell(startCellX);
                unit.setAID(agUnit.getAID());
                unit.setTribe(aTribeX.getAID());
                listOfUnitsX.add(unit);
                ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
                msgTribeInform.addReceiver(tribeX.getAID());
                msgTribeInform.setConversationId(generateConversationID());
                msgTribeInform.setProtocol("NotifyNewUnit");
                NotifyNewUnit nnu = new NotifyNewUnit();
                nnu.setLocation(startCellX);
                nnu.setNewUnit(unit.getAID());
                // The world is named as actor of NotifyNewUnit, while the cell-detail message
                // below names the unit as actor.
                fillMessageWithAction(msgTribeInform, getAID(), nnu);
                send(msgTribeInform);

                ACLMessage msgTribeCellDetailsInform = newMessage(ACLMessage.INFORM);
                msgTribeCellDetailsInform.setConversationId(generateConversationID());
                msgTribeCellDetailsInform.setProtocol("NotifyCellDetail");
                NotifyCellDetail ncd = new NotifyCellDetail();
                ncd.setNewCell(startCellX);
                fillMessageWithAction(msgTribeCellDetailsInform, unit.getAID(), ncd);
                // The same cell-detail message goes to both the tribe and its new unit.
                msgTribeCellDetailsInform.addReceiver(tribeX.getAID());
                msgTribeCellDetailsInform.addReceiver(unit.getAID());
                send(msgTribeCellDetailsInform);
            }

            ArrayList<Unit> listOfUnitsY = new ArrayList<>();
            Cell startCellY = new Cell();
            startCellY.setX(mapInfo.getInitialPositions().get(1).getX());
            startCellY.setY(mapInfo.getInitialPositions().get(1).getY());
            tribeY.getListOfKnownCells().add(startCellY);
            for (int i = 0; i < 1; i++) {
                AgUnit agUnit = new AgUnit();
                ac.acceptNewAgent("TY_U" + i, agUnit).start();
                Unit unit = new Unit();
                unit.setCell(startCellY);
                unit.setAID(agUnit.getAID());
                unit.setTribe(aTribeY.getAID());
                listOfUnitsY.add(unit);
                ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
                msgTribeInform.setLanguage(codec.getName());
                msgTribeInform.setOntology(ontology.getName());
                msgTribeInform.addReceiver(tribeY.getAID());
                msgTribeInform.setConversationId(generateConversationID());
                msgTribeInform.setProtocol("NotifyNewUnit");
                NotifyNewUnit nnu = new NotifyNewUnit();
                nnu.setLocation(startCellY);
                nnu.setNewUnit(unit.getAID());
                fillMessageWithAction(msgTribeInform, getAID(), nnu);
                send(msgTribeInform);

                ACLMessage msgTribeCellDetailsInform = newMessage(ACLMessage.INFORM);
                msgTribeCellDetailsInform.setConversationId(generateConversationID());
                msgTribeCellDetailsInform.setProtocol("NotifyCellDetail");
                NotifyCellDetail ncd = new NotifyCellDetail();
                ncd.setNewCell(startCellY);
                fillMessageWithAction(msgTribeCellDetailsInform, unit.getAID(), ncd);
                msgTribeCellDetailsInform.addReceiver(tribeY.getAID());
                msgTribeCellDetailsInform.addReceiver(unit.getAID());
                send(msgTribeCellDetailsInform);
            }

            // Tribe X gets no town hall here, so isPossibleToCreateUnit refuses its units until it
            // builds one; tribe Y's town hall is its start cell.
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

            tribeList.add(tribeX);
            tribeList.add(tribeY);

            informInitTribe(tribeX);
            informInitTribe(tribeY);

        } catch (StaleProxyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds InitalizeTribe from the tribe's current account, the map bounds, the AIDs of its
     * units and its first known cell, and sends it to the tribe with a fresh conversation ID.
     */
    private void informInitTribe(Tribe tribe)
    {
        ACLMessage msgInitTribeInform = newMessage(ACLMessage.INFORM);
        msgInitTribeInform.setLanguage(codec.getName());
        msgInitTribeInform.setOntology(ontology.getName());
        msgInitTribeInform.addReceiver(tribe.getAID());
        msgInitTribeInform.setConversationId(this.generateConversationID());
        msgInitTribeInform.setProtocol("InitalizeTribe");

        ResourceAccount resAccount = new ResourceAccount();
        resAccount.setFood(tribe.getFood());
        resAccount.setWood(tribe.getWood());
        resAccount.setGold(tribe.getGold());
        resAccount.setStone(tribe.getStone());

        InitalizeTribe intribe = new InitalizeTribe();
        // Height is sent as the X bound and width as the Y bound, matching loadMap.
        intribe.setMapHeight(Constants.WORLD_BOUNDS_X);
        intribe.setMapWidth(Constants.WORLD_BOUNDS_Y);
        intribe.setStartingResources(resAccount);

        ArrayList<Unit> units = tribe.getListOfUnits();
        for(Unit unit : units) {
            intribe.addUnitList(unit.getAID());
        }
        // The first known cell is the start cell, because each path that creates a tribe adds it
        // to the list first.
        intribe.setStartingPosition(tribe.getListOfKnownCells().get(0));
        fillMessageWithAction(msgInitTribeInform, getAID(), intribe);

        send(msgInitTribeInform);
    }

    /**
     * checks the rules to check if a unit can be created
     * @param tribe
     * @param msg
     * @param currentCell
     * @return
     */
    private boolean isPossibleToCreateUnit(Tribe tribe, ACLMessage msg, Cell currentCell, Unit unit)
    {
        // Starts false, so any failed check refuses. Example: with a town hall at (3,3), the unit
        // standing at (3,3) and enough food and gold, the result still turns false if the unit
        // already has a pending request of any kind.
        boolean possible = false;

        // Without a town hall, creation is never possible. The unit must also stand on the town
        // hall's cell, and the tribe must have the food and gold that a unit costs.
        if (tribe.getTownHall() != null) {
            possible = (tribe.getFood() >= Constants.CreateUnitCost.FOOD
                            && tribe.getGold() >= Constants.CreateUnitCost.GOLD
                            && tribe.getTownHall().getX() == currentCell.getX()
                            && tribe.getTownHall().getY() == currentCell.getY());
        }

        possible = possible && !isUnitBusy(unit);

        return possible;
    }

    /**
     * checks if rules to move a unit are satisfied
     * @param unit
     * @param pos
     * @return
     */
    private boolean isPossibleToMoveUnit(Unit unit, Position pos)
    {
        // The destination is wrapped in a Cell only to test its coordinates against cellList.
        // Off-map positions and positions of the wrong parity fail cellExists and leave the result
        // false. The destination's content is not checked, so buildings and resources do not block
        // movement.
        boolean possible = false;

        Cell cell = new Cell();
        cell.setX(pos.getX());
        cell.setY(pos.getY());

        if (WOAUtils.cellExists(cellList, cell)) {
            possible = !isUnitBusy(unit);
        }

        return possible;
    }

    /**
     * checks if rules to exploit resource are satisfied
     * @param tribe
     * @param msg
     * @param cell
     * @param unit
     * @return
     */
    private boolean isPossibleToExploitResource(Tribe tribe, ACLMessage msg, Cell cell, Unit unit)
    {
        boolean possible = false;

        // Any Resource tile that still holds something can be exploited. Among buildings, only the
        // tribe's own farm qualifies.
        if (unit.getCell().getContent() instanceof Resource) {
            Resource resource = (Resource) unit.getCell().getContent();
            // A tile at zero is refused. The amount is read again when the harvest completes, and
            // several units may hold harvests on the same tile at once.
            possible = resource.getResourceAmount() > 0;
        } else if (unit.getCell().getContent() instanceof Building) {
            Building building = (Building) unit.getCell().getContent();
            BuildingType type = BuildingType.getEnumfromString(building.getType());
            // Ownership is compared by AID name, so a farm owned by another tribe is refused.
            if (type == BuildingType.FARM && building.getOwner().getName().equals(tribe.getAID().getName())) {

                possible = true;
            }
        }

        possible = possible && !isUnitBusy(unit);

        return possible;
    }

    /**
     * checks if rules to build a building are satisfied
     * @param tribe
     * @param msg
     * @param cell
     * @param unit
     * @return
     */
    private boolean isPossibleToCreateBuilding(Tribe tribe, ACLMessage msg, Cell cell, Unit unit, BuildingType type)
    {
        // The cell passed in by processCreateBuildingMsg is the unit's own cell. It must exist on
        // the grid and hold Ground, so a Resource tile or an existing Building refuses.
        boolean possible = false;

        if (WOAUtils.cellExists(cellList, cell)) {
            possible = cell.getContent() instanceof Ground;

            // The six neighbours come from directions 1 to 6 around the unit's position. The null
            // checks below treat a neighbour that getCell does not find as a refusal.
            int x = unit.getCell().getX();
            int y = unit.getCell().getY();

            Position pos1 = WOAUtils.getNewPosition(mapInfo, 1, x, y);
            Cell cell1 = WOAUtils.getCell(cellList, pos1.getX(), pos1.getY());

            Position pos2 = WOAUtils.getNewPosition(mapInfo, 2, x, y);
            Cell cell2 = WOAUtils.getCell(cellList, pos2.getX(), pos2.getY());

            Position pos3 = WOAUtils.getNewPosition(mapInfo, 3, x, y);
            Cell cell3 = WOAUtils.getCell(cellList, pos3.getX(), pos3.getY());

            Position pos4 = WOAUtils.getNewPosition(mapInfo, 4, x, y);
            Cell cell4 = WOAUtils.getCell(cellList, pos4.getX(), pos4.getY());

            Position pos5 = WOAUtils.getNewPosition(mapInfo, 5, x, y);
            Cell cell5 = WOAUtils.getCell(cellList, pos5.getX(), pos5.getY());

            Position pos6 = WOAUtils.getNewPosition(mapInfo, 6, x, y);
            Cell cell6 = WOAUtils.getCell(cellList, pos6.getX(), pos6.getY());

            // A town hall needs a full ring: all six neighbours present, none holding a building
            // and none being the site of a pending build, plus enough stone, gold and wood. Near
            // the map edge a neighbour is missing, so no town hall can be placed there.
            if (type == BuildingType.TOWN_HALL) {
                possible = possible && (cell1 != null && !(cell1.getContent() instanceof Building)
                        && !isBuildingRequestInProcessAtThisPosition(cell1.getX(), cell1.getY()));

                possible = possible && (cell2 != null && !(cell2.getContent() instanceof Building) &&
                        !isBuildingRequestInProcessAtThisPosition(cell2.getX(), cell2.getY()));

                possible = possible && (cell3 != null && !(cell3.getContent() instanceof Building) &&
                        !isBuildingRequestInProcessAtThisPosition(cell3.getX(), cell3.getY()));

                possible = possible && (cell4 != null && !(cell4.getContent() instanceof Building) &&
                        !isBuildingRequestInProcessAtThisPosition(cell4.getX(), cell4.getY()));

                possible = possible && (cell5 != null && !(cell5.getContent() instanceof Building) &&
                        !isBuildingRequestInProcessAtThisPosition(cell5.getX(), cell5.getY()));

                possible = possible && (cell6 != null && !(cell6.getContent() instanceof Building) &&
                        !isBuildingRequestInProcessAtThisPosition(cell6.getX(), cell6.getY()));

                possible = possible &&   tribe.getStone() >= Constants.BuildingCost.TOWNHALL_STONE
                        && tribe.getGold() >= Constants.BuildingCost.TOWNHALL_GOLD
                        && tribe.getWood() >= Constants.BuildingCost.TOWNHALL_WOOD;

            } else if (type == BuildingType.STORE) {
                // Stores and farms need a town hall on a neighbouring cell, plus their own stone,
                // gold and wood costs.
                possible = possible && (hasTownHallInContigiousCell(x, y, tribe));

                possible = possible &&  tribe.getStone() >= Constants.BuildingCost.STORE_STONE
                        && tribe.getGold() >= Constants.BuildingCost.STORE_GOLD
                        && tribe.getWood() >= Constants.BuildingCost.STORE_WOOD;
            }

            if (type == BuildingType.FARM) {
                possible = possible && (hasTownHallInContigiousCell(x, y, tribe));

                possible = possible &&  tribe.getStone() >= Constants.BuildingCost.FARM_STONE
                        && tribe.getGold() >= Constants.BuildingCost.FARM_GOLD
                        && tribe.getWood() >= Constants.BuildingCost.FARM_WOOD;
            }
        }

        // Lastly check if any other units are not trying to build at the same time
        possible = possible && (!isBuildingRequestInProcessAtThisPosition(cell.getX(),cell.getY()));

        // if you are busy doing something else, you cannot build
        possible = possible &&
                !isUnitBusy(unit);

        return possible;
    }


    /**
     * recursively checks contigious cells to look for Town Hall
     * @param x
     * @param y
     * @return
     */
    private boolean hasTownHallInContigiousCell(int x, int y, Tribe tribeTringToBuildBuilding)
    {
        // Scans the six neighbours of (x, y) and returns true as soon as one holds a town hall,
        // whatever its owner; it returns false when none does.
        for (int i = 1; i <= 6; i++) {
            Position pos1 = WOAUtils.getNewPosition(mapInfo, i, x, y);
            Cell cell1 = WOAUtils.getCell(cellList, pos1.getX(), pos1.getY());

            if (cell1.getContent() instanceof Building) {
                Building cellWithBuilding = (Building) cell1.getContent();
                BuildingType type = BuildingType.getEnumfromString(cellWithBuilding.getType());

                if (type == BuildingType.TOWN_HALL){
                    return true;
                } else {
                    if (cellWithBuilding.getOwner().getName().equals(tribeTringToBuildBuilding.getAID())) {
                        hasTownHallInContigiousCell(cell1.getX(), cell1.getY(), tribeTringToBuildBuilding);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if the unit is supposed to do some other action in the future
     * @param unit
     * @return
     */
    private boolean isUnitBusy(Unit unit)
    {
        // A pending request of any kind makes the unit busy, which limits each unit to one
        // outstanding request. The entry disappears when its tick completes it or when the game
        // ends.
        if (isUnitPresentInCreateUnitRequestMap(unit.getAID()) ||
                isUnitPresentInMoveUnitRequestMap(unit.getAID()) ||
                isUnitPresentInCreateBuildingRequestMap(unit.getAID()) ||
                isUnitPresentInExploitResourceRequestMap(unit.getAID())) {
            return true;
        }
        
        return false;
    }

    /**
     * processes the MoveUnit msg and sends a NOT_UNDERSTOOD if state is not valid else put the request
     * in the queue
     * @param msg
     */
    private void processMoveUnitMsg(ACLMessage msg)
    {
        // The reply starts as NOT_UNDERSTOOD and switches to AGREE only when every check passes.
        // An unknown sender, a direction outside 1 to 6, a destination not on the grid or a busy
        // unit all get NOT_UNDERSTOOD.
        MoveToCell mtc = (MoveToCell) getConceptFromMessage(msg);
        int direction = mtc.getTargetDirection();

        ACLMessage response = msg.createReply();
        response.setConversationId(msg.getConversationId());
        response.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        Action a = fillMessageWithAction(response, msg.getSender(), mtc);
        // The reply's protocol is the action's class name, MoveToCell.
        response.setProtocol(a.getAction().getClass().getSimpleName());
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        Position destination = null;
        if (unitThatRequestedAction != null) {
            // The destination is computed from the unit's current position before the direction is
            // validated. The log shows Invalid instead of coordinates for a direction outside 1 to
            // 6.
            destination = WOAUtils.getNewPosition(mapInfo, direction, unitThatRequestedAction.getCell().getX(), unitThatRequestedAction.getCell().getY());
            logger.info(formatLog("convID[{0}] Unit [{2}] requested to move to direction [{1}], currentPosition [{5},{6}] future position [{3},{4}]",
                    msg.getConversationId(),
                    direction,
                    unitThatRequestedAction.getAID().getLocalName(),
                    (direction >= 1  && direction <= 6) ? destination.getX() : "Invalid",
                    (direction >= 1 && direction <= 6) ? destination.getY() : "Invalid",
                    unitThatRequestedAction.getCell().getX(),
                    unitThatRequestedAction.getCell().getY()));
        }

        if (unitThatRequestedAction != null && direction >= 1  && direction <= 6 && isPossibleToMoveUnit(unitThatRequestedAction, destination)) {
            response.setPerformative(ACLMessage.AGREE);
            String convId = msg.getConversationId();
            response.setConversationId(msg.getConversationId());
            // Only target coordinates are stored; the cellList cell is looked up when the move
            // completes. Example: agreed while currentGameTime is 10 with a move time of T, the
            // unit changes cell on the tick where the time equals 10+T.
            MoveUnitRequest pendingMoveUnitRequest = new MoveUnitRequest(destination.getX(),
                    destination.getY(), currentGameTime + Constants.MoveUnitCost.TIME , unitThatRequestedAction);
            moveUnitRequestList.put(convId, pendingMoveUnitRequest);
            logger.info(formatLog("convID[{0}] Unit [{2}] will be moved at time:  {1}", convId,
                    pendingMoveUnitRequest.getMoveCompleteTime(),
                    unitThatRequestedAction.getAID().getLocalName()));
        }

        try {
            send(response);
            logger.info(logSentACLMessage(response));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * processes the CreateUnit msg and sends a NOT_UNDERSTOOD if state is not valid else put the request
     * in a queue to be processed later
     * @param msg
     */
    private void processCreateNewUnitMsg(ACLMessage msg)
    {
        // The request's content is not decoded here; the reply carries a new, empty CreateUnit
        // action.
        ACLMessage response = msg.createReply();
        response.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        fillMessageWithAction(response, msg.getSender(), new CreateUnit());
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        if (unitThatRequestedAction != null) {
            // The tribe is found from the unit's tribe AID, and the unit's current cell is what
            // the town hall position is compared against.
            Tribe tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
            if (isPossibleToCreateUnit(tribe, msg, unitThatRequestedAction.getCell(), unitThatRequestedAction)){
                response.setPerformative(ACLMessage.AGREE);
                String convId = msg.getConversationId();
                response.setConversationId(msg.getConversationId());
                CreateUnitRequest pendingCreateUnitRequest = new CreateUnitRequest(currentGameTime + Constants.CreateUnitCost.TIME,
                        unitThatRequestedAction);
                createUnitRequestList.put(convId, pendingCreateUnitRequest);

                //Deduct the cost of the resources
                logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
                // Costs are taken when the request is agreed, not when the unit appears. A tribe
                // that can just afford one unit therefore cannot get a second agreed until it
                // gains more, even though the first unit does not exist yet. If the game ends
                // first, removeAllPendingCreateUnitRequests gives the cost back.
                int gold = tribe.getGold() - Constants.CreateUnitCost.GOLD;
                int food =  tribe.getFood() - Constants.CreateUnitCost.FOOD;
                tribe.setGold(gold);
                tribe.setFood(food);

                InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "gold", Constants.CreateUnitCost.GOLD);
                InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "food", Constants.CreateUnitCost.FOOD);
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
     * processes the CreateBuilding msg and sends a NOT_UNDERSTOOD if state is not valid else put the request
     * in a queue to be processed later
     * @param msg
     */
    private void processCreateBuildingMsg(ACLMessage msg)
    {
        // The content is decoded because the building type comes from it; the type string is
        // mapped onto BuildingType.
        ACLMessage response = msg.createReply();
        CreateBuilding cb = (CreateBuilding) getConceptFromMessage(msg);
        BuildingType type = BuildingType.getEnumfromString(cb.getBuildingType());

        response.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        fillMessageWithAction(response, msg.getSender(), cb);
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        if (unitThatRequestedAction != null) {
            Tribe tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
            if (isPossibleToCreateBuilding(tribe, msg, unitThatRequestedAction.getCell(), unitThatRequestedAction, type)){
                // createReply carries over the request's conversation ID, so the pending entry is
                // keyed by the request's ID.
                String convId = response.getConversationId();

                // Each building type has its own time and cost constants, but the three branches
                // act alike. Each agrees, schedules completion at currentGameTime plus the build
                // time, and deducts stone, gold and wood at once. At game end,
                // refundResourcesForABuilding is called with the same type.
                if (type == BuildingType.TOWN_HALL) {
                    response.setPerformative(ACLMessage.AGREE);

                    CreateBuildingRequest pendingCreateBuildingRequest = new CreateBuildingRequest(currentGameTime +
                            Constants.BuildingCost.TOWNHALL_TIME,
                            unitThatRequestedAction, type);
                    createBuildingRequestList.put(convId, pendingCreateBuildingRequest);

                    //Deduct the cost of the resources
                    logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
                    int gold = tribe.getGold() - Constants.BuildingCost.TOWNHALL_GOLD;
                    int wood = tribe.getWood() - Constants.BuildingCost.TOWNHALL_WOOD;
                    int stone = tribe.getStone() - Constants.BuildingCost.TOWNHALL_STONE;
                    tribe.setGold(gold);
                    tribe.setWood(wood);
                    tribe.setStone(stone);

                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "gold", Constants.BuildingCost.TOWNHALL_GOLD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "wood", Constants.BuildingCost.TOWNHALL_WOOD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "stone", Constants.BuildingCost.TOWNHALL_STONE);

                    logger.info(formatLog("convID[{0}] After deduction - {1}", convId, tribe.getCurrentResources()));
                    logger.info(formatLog("convID[{0}] Town Hall will be created at time:  {1}", convId, pendingCreateBuildingRequest.getBirthTime()));
                } else if (type == BuildingType.STORE ) {
                    response.setPerformative(ACLMessage.AGREE);

                    CreateBuildingRequest pendingCreateBuildingRequest = new CreateBuildingRequest(currentGameTime + Constants.BuildingCost.STORE_TIME,
                            unitThatRequestedAction, type);
                    createBuildingRequestList.put(convId, pendingCreateBuildingRequest);

                   //Deduct the cost of the resources
                    logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
                    int gold = tribe.getGold() - Constants.BuildingCost.STORE_GOLD;
                    int wood = tribe.getWood() - Constants.BuildingCost.STORE_WOOD;
                    int stone = tribe.getStone() - Constants.BuildingCost.STORE_STONE;
                    tribe.setGold(gold);
                    tribe.setWood(wood);
                    tribe.setStone(stone);

                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "gold", Constants.BuildingCost.STORE_GOLD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "wood", Constants.BuildingCost.STORE_WOOD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "stone", Constants.BuildingCost.STORE_STONE);

                    logger.info(formatLog("convID[{0}] After deduction - {1}", convId, tribe.getCurrentResources()));
                    logger.info(formatLog("convID[{0}] Store will be created at time:  {1}", convId, pendingCreateBuildingRequest.getBirthTime()));
                } else if (type == BuildingType.FARM ) {
                    response.setPerformative(ACLMessage.AGREE);

                    CreateBuildingRequest pendingCreateBuildingRequest = new CreateBuildingRequest(currentGameTime + Constants.BuildingCost.FARM_TIME,
                            unitThatRequestedAction, type);
                    createBuildingRequestList.put(convId, pendingCreateBuildingRequest);

                    //Deduct the cost of the resources
                    logger.info(formatLog("convID[{0}] Before deduction - {1}", convId, tribe.getCurrentResources()));
                    int gold = tribe.getGold() - Constants.BuildingCost.FARM_GOLD;
                    int wood = tribe.getWood() - Constants.BuildingCost.FARM_WOOD;
                    int stone = tribe.getStone() - Constants.BuildingCost.FARM_STONE;
                    tribe.setGold(gold);
                    tribe.setWood(wood);
                    tribe.setStone(stone);

                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "gold", Constants.BuildingCost.FARM_GOLD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "wood", Constants.BuildingCost.FARM_WOOD);
                    InterfaceAPIUtils.loseResource(unitThatRequestedAction, tribe, "stone", Constants.BuildingCost.FARM_STONE);

                    logger.info(formatLog("convID[{0}] After deduction - {1}", convId, tribe.getCurrentResources()));
                    logger.info(formatLog("convID[{0}] Farm will be created at time:  {1}", convId, pendingCreateBuildingRequest.getBirthTime()));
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
     * processes the ExploitResource msg and sends a NOT_UNDERSTOOD if state is not valid else put the request
     * in a queue to be processed later
     * @param msg
     */
    private void processExploitResourceMsg(ACLMessage msg)
    {
        // Same flow as the other request handlers: reply NOT_UNDERSTOOD unless the sender is a
        // known unit and isPossibleToExploitResource agrees.
        ACLMessage response = msg.createReply();
        ExploitResource er = (ExploitResource) getConceptFromMessage(msg);

        response.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        fillMessageWithAction(response, msg.getSender(), er);
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        if (unitThatRequestedAction != null) {
            Tribe tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);
            if (isPossibleToExploitResource(tribe, msg, unitThatRequestedAction.getCell(), unitThatRequestedAction)){
                String convId = response.getConversationId();

                // The request records the tile type, not an amount; the yield is computed from the
                // tile when the harvest completes.
                if (unitThatRequestedAction.getCell().getContent() instanceof Resource) {
                    Resource resource = (Resource) unitThatRequestedAction.getCell().getContent();
                    ResourceTileType resourceType = ResourceTileType.valueOf(resource.getResourceType());

                    response.setPerformative(ACLMessage.AGREE);
                    ExploitResourceRequest pendingExploitResourceRequest = null;
                    // Forest completes 6 ticks after agreement, Ore after 8, and a farm (below)
                    // after 24. The world clock counts ticks as game hours. The tile gives up what
                    // is harvested when the harvest completes (see exploitResource).
                    if (resourceType == ResourceTileType.Forest) {
                        pendingExploitResourceRequest = new ExploitResourceRequest(currentGameTime +
                                Constants.WOOD_HARVESTING.TIME, unitThatRequestedAction, resourceType);
                    } else if (resourceType == ResourceTileType.Ore) {
                        pendingExploitResourceRequest = new ExploitResourceRequest(currentGameTime +
                                Constants.ORE_HARVESTING.TIME, unitThatRequestedAction, resourceType);
                    }

                    exploitResourceRequestList.put(convId, pendingExploitResourceRequest);

                    logger.info(formatLog("convID[{0}] {1} exploitation has started: Harvesting will complete at time {2}", convId, resourceType,
                            pendingExploitResourceRequest.getExploitationCompleteTime()));
                }

                // A unit on a farm schedules a Farm harvest; isPossibleToExploitResource has
                // already checked that the farm belongs to the unit's tribe.
                if (unitThatRequestedAction.getCell().getContent() instanceof Building) {
                    Building building = (Building)unitThatRequestedAction.getCell().getContent();
                    BuildingType buildingType = BuildingType.getEnumfromString(building.getType());

                    if (buildingType ==  BuildingType.FARM) {
                        response.setPerformative(ACLMessage.AGREE);
                        ResourceTileType resourceType = ResourceTileType.Farm;
                        ExploitResourceRequest pendingExploitResourceRequest = new ExploitResourceRequest(currentGameTime +
                                Constants.FARM_HARVESTING.TIME, unitThatRequestedAction, resourceType);

                        exploitResourceRequestList.put(convId, pendingExploitResourceRequest);

                        logger.info(formatLog("convID[{0}] {1} exploitation has started: Harvesting will complete at time {2}", convId, resourceType,
                                pendingExploitResourceRequest.getExploitationCompleteTime()));
                    }
                }

                // Called for every agreed exploitation, whichever branch scheduled it.
                InterfaceAPIUtils.startExploit(unitThatRequestedAction);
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
     * creates a new unit object, adds him to the list of units in the tribe and informs the unit that requested the action
     * of creation of the unit
     * @param convId ACL message conversation ID of the request
     * @param unitThtRequested the AID of the unit that requested to create the Unit
     * @param tribe the tribe of the unit that requested to create the Unit
     */
    private void createNewUnit(String convId, AID unitThtRequested, Tribe tribe)
    {
        // Runs when a create request comes due. The new agent object is built by WOAUtils from the
        // tribe's team number. If that returns null, nothing is created or sent, and the caller
        // still removes the request.
        AgentContainer ac = getContainerController();
        try {
            // Create the new Unit Agent
            Object newUnitObject = WOAUtils.createUnitObject(tribe.getTeamNumber());
            if (newUnitObject == null) {
                return;
            }
            Agent newAgUnit = (Agent) newUnitObject;
            // Names run newUnit1, newUnit2 and so on; the counter advances only after the agent
            // has started.
            ac.acceptNewAgent("newUnit" + unitCount, newAgUnit).start();
            unitCount++;

            // The unit is placed on a fresh Cell with the town hall's coordinates at completion
            // time, not on the town hall cell object itself.
            Cell cell = new Cell();
            cell.setX(tribe.getTownHall().getX());
            cell.setY(tribe.getTownHall().getY());

            Unit unit = new Unit();
            unit.setAID(newAgUnit.getAID());
            unit.setBirthTime(currentGameTime);
            unit.setCell(cell);
            unit.setTribe(tribe.getAID());
            // Adding the unit to its tribe's list makes findUnitInTribeList find it, so it can
            // send requests from here on.
            tribe.getListOfUnits().add(unit);

            // Two messages follow with the request's conversation ID. NotifyNewUnit goes to the
            // tribe, then an INFORM carrying CreateUnit goes to the unit that asked, closing its
            // request.
            ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
            msgTribeInform.addReceiver(tribe.getAID());
            msgTribeInform.setConversationId(convId);
            msgTribeInform.setProtocol("NotifyNewUnit");
            NotifyNewUnit nnu = new NotifyNewUnit();
            nnu.setLocation(cell);
            nnu.setNewUnit(newAgUnit.getAID());
            fillMessageWithAction(msgTribeInform, unitThtRequested, nnu);
            send(msgTribeInform);
            logger.info(formatLog("convID[{0}] New unit [{1}] created and added to Tribe {2}", convId, newAgUnit.getLocalName(), tribe.getAID().getLocalName()));
            logger.info(formatLog("convID[{0}] \t The world sent an INFORM to {1}", convId, tribe.getAID().getLocalName()));

            // Inform the unit which requested the unit that his request is complete
            ACLMessage msgUserInform = newMessage(ACLMessage.INFORM);
            msgUserInform.addReceiver(unitThtRequested);
            msgUserInform.setConversationId(convId);
            fillMessageWithAction(msgUserInform, unitThtRequested, new CreateUnit());
            send(msgUserInform);
            logger.info(logSentACLMessage(msgUserInform));

            //Log the unit creation event in the Event Log
            InterfaceAPIUtils.createUnit(unit);

        } catch (StaleProxyException e) {
            e.printStackTrace();
        }
    }

    /**
     * moves the unit to the destination point from the current position and informs the tribe of the request completion
     * and also informs the unit of the same.
     * @param convId the Conversation ID of the request
     * @param unitThtRequested AID of the unit which requested to be moved
     * @param tribe the tribe of the unit thtat requested to be moved
     * @param destination the final destination of the unit requested as a Cell object
     */
    private void moveUnit(String convId, AID unitThtRequested, Tribe tribe, Cell destination)
    {
        // Runs when a move comes due. destination is the cellList cell at the stored coordinates,
        // so the unit now shares that cell object with the map, and content later set on it, such
        // as a building, shows in cellList.
        try {
            Unit unitTobeMoved = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);
            unitTobeMoved.setCell(destination);

            // The moving unit is told first, by a MoveToCell carrying the cell it arrived on.
            ACLMessage msgUnitInform = newMessage(ACLMessage.INFORM);
            msgUnitInform.addReceiver(unitThtRequested);
            msgUnitInform.setConversationId(convId);
            MoveToCell mtc = new MoveToCell();
            mtc.setNewlyArrivedCell(destination);
            fillMessageWithAction(msgUnitInform, unitThtRequested, mtc);
            send(msgUnitInform);
            logger.info(logSentACLMessage(msgUnitInform));

            // Every tribe that already lists the destination among its known cells gets its
            // current details under a new conversation ID.
            tribeList.forEach(t -> {
                if (t.getListOfKnownCells().contains(destination)) {
                    ACLMessage msgKnowingTribeInform = newMessage(ACLMessage.INFORM);
                    msgKnowingTribeInform.addReceiver(t.getAID());
                    msgKnowingTribeInform.setConversationId(generateConversationID());
                    msgKnowingTribeInform.setProtocol("NotifyCellDetail");
                    NotifyCellDetail ncd = new NotifyCellDetail();
                    ncd.setNewCell(destination);
                    fillMessageWithAction(msgKnowingTribeInform, t.getAID(), ncd);
                    send(msgKnowingTribeInform);
                    logger.info(logSentACLMessage(msgKnowingTribeInform));
                }
            });




            // if the destination cell is not yet known to the tribe,
            // send the cell detail to both unit and tribe
            if (!tribe.isAKnownCell(destination)) {
                // Discovery messages reuse the move's conversation ID. The cell joins the tribe's
                // known cells only after both are sent, so a later move onto it goes through the
                // known-cell loop above instead.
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
                // The same NotifyCellDetail object is reused, now with the tribe named as actor.
                fillMessageWithAction(msgTribeCellDiscovery, tribe.getAID(), nncd);
                send(msgTribeCellDiscovery);
                logger.info(logSentACLMessage(msgTribeCellDiscovery));
                tribe.getListOfKnownCells().add(destination);
            }

            //Log the Unit Move complete in the logger
            InterfaceAPIUtils.moveUnit(unitTobeMoved);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Creates the intended building at the indicated cell. Informs the tribe and the unit of this event.
     * @param convId the Conversation ID of the request
     * @param unitThtRequested  AID of the unit which requested to be moved
     * @param tribe the tribe of the unit thtat requested to be moved
     * @param type the type of the building to be created
     */
    private void createBuilding(String convId, AID unitThtRequested, Tribe tribe, BuildingType type)
    {
        // Runs when a build comes due. The building goes on the requesting unit's current cell; a
        // busy unit cannot get a move agreed, so this is still the cell checked when the build was
        // agreed.
        try {

            Unit unit = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);

            // The building carries its type name and owner AID, and isPossibleToExploitResource
            // compares that owner's name when a unit asks to farm.
            Building b = new Building();
            b.setType(type.getName());
            b.setOwner(tribe.getAID());
            unit.getCell().setContent(b);

            // A completed building counts in the tribe's score, and a town hall is where new units
            // are created.
            if (type == BuildingType.TOWN_HALL) {
                tribe.setTownHall(unit.getCell());
                tribe.setCitiesOwned(tribe.getCitiesOwned() + 1);
            } else if (type == BuildingType.STORE) {
                tribe.setStoresOwned(tribe.getStoresOwned() + 1);
            } else if (type == BuildingType.FARM) {
                tribe.setFarmsOwned(tribe.getFarmsOwned() + 1);
            }

            // Upgrade the storage capacity of Tribe when a new Store is built
            if (type == BuildingType.STORE) {
                // Each completed store raises the capacity by STORE_UPGRADE_AMOUNT; nothing in
                // this class lowers it.
                int newCapacity = tribe.getStorageCapacity() + Constants.STORE_UPGRADE_AMOUNT;
                tribe.setStorageCapacity(newCapacity);
            }

            // The builder is told first. Then every tribe whose known cells include the site gets
            // the updated cell under the build's conversation ID.
            ACLMessage msgBuildingInform = newMessage(ACLMessage.INFORM);
            msgBuildingInform.addReceiver(unitThtRequested);
            msgBuildingInform.setConversationId(convId);
            CreateBuilding cb = new CreateBuilding();
            cb.setBuildingType(type.getName());
            fillMessageWithAction(msgBuildingInform, unitThtRequested, cb);
            send(msgBuildingInform);
            logger.info(logSentACLMessage(msgBuildingInform));

           // Now send an inform to the all known tribes of this cell
            for (Tribe t : tribeList) {
                if (t.getListOfKnownCells().contains(unit.getCell())) {
                    ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
                    msgTribeInform.addReceiver(t.getAID());
                    msgTribeInform.setConversationId(convId);
                    msgTribeInform.setProtocol("NotifyCellDetail");
                    NotifyCellDetail ncd = new NotifyCellDetail();
                    ncd.setNewCell(unit.getCell());
                    fillMessageWithAction(msgTribeInform, unitThtRequested, ncd);
                    send(msgTribeInform);
                }
            }

            // Log the building creation event.
            InterfaceAPIUtils.createBuilding(unit, type);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exploit requested resource on the cell and inform both the concerned tribe and the unit
     * @param convId the Conversation ID of the request
     * @param unitThtRequested  AID of the unit which requested to exploit resource
     * @param tribe the tribe of the unit thtat requested to exploit resource
     * @param type the type of the resource tile to be exploited
     */
    private void exploitResource(String convId, AID unitThtRequested, Tribe tribe, ResourceTileType type )
    {
        // Runs when a harvest comes due and turns the tile type stored at agreement into gains.
        // Each branch records what the tribe's add method returns, so the unit is told what was
        // credited rather than the nominal harvest.
        try {
            Unit unit = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);

            List gainedResourceList = new jade.util.leap.ArrayList();
            // if the farm is exploited get the given food
            if (type == ResourceTileType.Farm){

                GainedResource gainedResource = new GainedResource();
                gainedResource.setResourceName("food");
                // A farm never depletes. Each completed exploitation adds 5 food.
                // Get 5 units of food everytime Farm resource is exploited, up to the storage capacity
                int food = tribe.addFood(Constants.FARM_HARVESTING.AMOUNT);
                gainedResource.setAmount(food);
                gainedResourceList.add(gainedResource);

                // Log the farm exploitation event
                InterfaceAPIUtils.gainResource(unit, tribe, "food", food);

            }
            // if the forest is exploited get the given wood
            else if(type == ResourceTileType.Forest)
            {
                // The tile is read now, through the unit's cell, so amounts taken by other
                // harvests since agreement are already gone.
                Resource resource = (Resource) unit.getCell().getContent();
                GainedResource gainedResource = new GainedResource();
                // A forest pays 10 wood, or what remains on the tile if less, up to the storage capacity.
                gainedResource.setResourceName("wood");
                // Example: with 3 left on the tile and a larger harvest amount, harvestedWood is 3
                // and the tile drops to 0, so it never goes negative. The tile is reduced before
                // addWood runs, whatever that call returns.
                int harvestedWood = Math.min(Constants.WOOD_HARVESTING.AMOUNT, resource.getResourceAmount());
                resource.setResourceAmount(resource.getResourceAmount() - harvestedWood);
                int wood = tribe.addWood(harvestedWood);
                gainedResource.setAmount(wood);
                gainedResourceList.add(gainedResource);

                // Log the Forest exploitation event
                InterfaceAPIUtils.gainResource(unit, tribe, "wood", wood);
            }

            // if the ore is exploited gain premarked amounts of gold and stone according to the percentage
            else if(type == ResourceTileType.Ore)
            {
                Resource resource = (Resource) unit.getCell().getContent();
                int harvestedOre = 0;
                int harvestedGold = 0;
                // The gold percentage splits each harvest into stone and gold, each rounded on its
                // own. At 25 percent, three quarters of the harvest goes to stone and one quarter
                // to gold; at 0 percent, 3 units left give 3 stone and no gold.
                double orePercentage = (100.0 - resource.getGoldPercentage()) / 100.0;
                double goldPercentage = resource.getGoldPercentage() / 100.0;

                // if at least the default exploitation amount remains harvest that amount,
                // otherwise harvest as much ore as remains
                if(resource.getResourceAmount() >= Constants.ORE_HARVESTING.AMOUNT) {
                    harvestedOre = (int) Math.round(Constants.ORE_HARVESTING.AMOUNT * orePercentage);
                    harvestedGold = (int) Math.round(Constants.ORE_HARVESTING.AMOUNT * goldPercentage);
                }
                else
                {
                    // With 4 left at 30 percent, the harvest is round(2.8) = 3 stone and
                    // round(1.2) = 1 gold.
                    harvestedOre = (int) Math.round(resource.getResourceAmount() * orePercentage);
                    harvestedGold = (int) Math.round(resource.getResourceAmount() * goldPercentage);
                }
                // The tile loses the smaller of the harvest amount and what remains. With 4 left
                // and a larger harvest amount, it goes to 0.
                resource.setResourceAmount(resource.getResourceAmount() - Math.min(Constants.ORE_HARVESTING.AMOUNT, resource.getResourceAmount()));

                // get resources and update tribe, up to the storage capacity
                harvestedGold = tribe.addGold(harvestedGold);
                harvestedOre = tribe.addStone(harvestedOre);

                GainedResource gainedOre = new GainedResource();
                gainedOre.setResourceName("stone");
                gainedOre.setAmount(harvestedOre);

                GainedResource gainedGold = new GainedResource();
                gainedGold.setResourceName("gold");
                gainedGold.setAmount(harvestedGold);

                gainedResourceList.add(gainedOre);
                gainedResourceList.add(gainedGold);

                // Log the Ore exploitation event
                InterfaceAPIUtils.gainResource(unit, tribe, "stone", harvestedOre);
                InterfaceAPIUtils.gainResource(unit, tribe, "gold", harvestedGold);

            }

            // One INFORM to the unit closes the request. Its list holds one gained resource for a
            // farm or forest, and stone then gold for ore.
            ACLMessage msgExploitInform = newMessage(ACLMessage.INFORM);
            msgExploitInform.addReceiver(unitThtRequested);
            msgExploitInform.setConversationId(convId);

            ExploitResource er = new ExploitResource();
            er.setResourceList(gainedResourceList);
            fillMessageWithAction(msgExploitInform, unitThtRequested, er);
            send(msgExploitInform);
            logger.info(logSentACLMessage(msgExploitInform));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies a unit that its request is a failure
     * @param convId the Conversation ID of the request
     * @param unitThtRequested the unit that requested something
     * @param action the action that was requested
     */

    private void notifyFailureToUnit(String convId, Unit unitThtRequested, AgentAction action)
    {
        // Called only from the end-of-game cleanup. It sends FAILURE under the request's
        // conversation ID, carrying an action of the kind that was pending.
        logger.info(formatLog("convID[{0}] Unit [{1}] could not be moved for Tribe [{2}] as game ended ", convId, unitThtRequested.getAID().getLocalName()
        ,unitThtRequested.getTribe()));
        // Inform the requesting unit that its request failed
        ACLMessage msgUserInform = newMessage(ACLMessage.FAILURE);
        msgUserInform.addReceiver(unitThtRequested.getAID());
        msgUserInform.setConversationId(convId);
        fillMessageWithAction(msgUserInform, unitThtRequested.getAID(), action);
        send(msgUserInform);
        logger.info(logSentACLMessage(msgUserInform));
    }

    public String generateConversationID()
    {
        // Random UUID strings, used for messages the world starts and for requests that arrive
        // without a conversation ID.
        return UUID.randomUUID().toString();
    }

    @Override
    public String formatLog(String msg, Object ...args)
    {
        // Every log line carries the agent's padded name and the current game time, so entries can
        // be matched to ticks.
        return super.formatLog(LogFormatter.getPaddedString("<AgWorld:" + getLocalName() + "> ") + "[WOA Time - " + currentGameTime + " hrs ] " + msg, args);
    }

    /**
     * Checks for units to be created at the worlds current simulation tick time
     */
    public void checkForUnitsToBeCreatedAtThisTickTime()
    {
        // Entries are removed through the iterator, so the map can shrink while it is being
        // traversed. A request fires only on the tick whose time equals its birth time exactly.
        Iterator<Map.Entry<String,CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CreateUnitRequest> entry = iterator.next();

            // Integer.equals compares values, with currentGameTime boxed for the comparison.
            if (entry.getValue().getBirthTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                createNewUnit(convID, requestedByUnit.getAID(), tribe);
                iterator.remove();
            }
        }
    }

    /**
     * Checks for units to be moved at the worlds current simulation tick time
     */
    public void checkForUnitsToBeMovedAtThisTickTime()
    {
        Iterator<Map.Entry<String,MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MoveUnitRequest> entry = iterator.next();

            if (entry.getValue().getMoveCompleteTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                // The destination is looked up in cellList at completion, from the coordinates
                // stored when the move was agreed.
                Cell destination = WOAUtils.getCell(cellList, entry.getValue().getNewX(), entry.getValue().getNewY());
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                moveUnit(convID, requestedByUnit.getAID(), tribe, destination);
                iterator.remove();
            }
        }
    }


    /**
     * Checks for units to create building at the worlds current simulation tick time
     */
    public void checkForUnitsToCreateBuildingAtThisTickTime()
    {
        Iterator<Map.Entry<String,CreateBuildingRequest>> iterator = createBuildingRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CreateBuildingRequest> entry = iterator.next();

            if (entry.getValue().getBirthTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                // The building type stored at agreement decides what createBuilding places and
                // counts.
                createBuilding(convID, requestedByUnit.getAID(), tribe, entry.getValue().type());
                iterator.remove();
            }
        }
    }


    /**
     * Checks for resources to be exploited at this tick time
     */
    public void checkForResourcesToHarvestAtThisTickTime()
    {
        // Same pattern as the other tick checks, keyed on the harvest completion time.
        Iterator<Map.Entry<String,ExploitResourceRequest>> iterator = exploitResourceRequestList.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ExploitResourceRequest> entry = iterator.next();

            if (entry.getValue().getExploitationCompleteTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                exploitResource(convID, requestedByUnit.getAID(), tribe, entry.getValue().getResourceTileType());
                iterator.remove();
            }
        }
    }


    /**
     * Removes all the pending Create unit requests during the end of game
     */
    private void removeAllPendingCreateUnitRequests()
    {
        // Each pending unit creation is failed and its tribe gets the cost back, since that cost
        // was paid at agreement.
        Iterator<Map.Entry<String,CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CreateUnitRequest> entry = iterator.next();

            Unit requestedByUnit = entry.getValue().getRequestedBy();
            Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
            String convID = entry.getKey();
            notifyFailureToUnit(convID, requestedByUnit, new CreateUnit());
            tribe.refundResourcesForAUnit();
            iterator.remove();

        }
    }

    /**
     * Removes all the pending Move unit requests during the end of the game
     */
    private void removeAllPendingMoveUnitRequests()
    {
        // Each pending move is failed with an empty MoveToCell action.
        Iterator<Map.Entry<String,MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MoveUnitRequest> entry = iterator.next();

            Unit requestedByUnit = entry.getValue().getRequestedBy();
            String convID = entry.getKey();
            // a move costs no resources, so nothing is refunded
            notifyFailureToUnit(convID, requestedByUnit, new MoveToCell());
            iterator.remove();
        }
    }

    /**
     * Removes all the building requests that are pending during the end of the game
     */
    private void removeAllPendingCreateBuildingRequests()
    {
        // The failure message names the pending building type, and the refund uses the same type
        // whose cost was deducted at agreement.
        Iterator<Map.Entry<String,CreateBuildingRequest>> iterator = createBuildingRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CreateBuildingRequest> entry = iterator.next();

            Unit requestedByUnit = entry.getValue().getRequestedBy();
            Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
            String convID = entry.getKey();
            CreateBuilding cb = new CreateBuilding();
            cb.setBuildingType(entry.getValue().type().getName());
            notifyFailureToUnit(convID, requestedByUnit,cb);

            if (entry.getValue().type() == BuildingType.TOWN_HALL) {
                tribe.refundResourcesForABuilding(BuildingType.TOWN_HALL);
            } else if (entry.getValue().type() == BuildingType.STORE) {
                tribe.refundResourcesForABuilding(BuildingType.STORE);
            } else if (entry.getValue().type() == BuildingType.FARM) {
                tribe.refundResourcesForABuilding(BuildingType.FARM);
            }

            iterator.remove();
        }
    }

    /**
     * Removes all the Resource Exploit requests during the end of the game
     */
    private void removeAllPendingExploitResourceRequests()
    {
        // Pending harvests are only failed; exploitation is not charged up front, so there is
        // nothing to give back.
        Iterator<Map.Entry<String,ExploitResourceRequest>> iterator = exploitResourceRequestList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ExploitResourceRequest> entry = iterator.next();

            Unit requestedByUnit = entry.getValue().getRequestedBy();
            Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
            String convID = entry.getKey();
            notifyFailureToUnit(convID, requestedByUnit, new ExploitResource());
            iterator.remove();
        }
    }

    /**
     * Prints out the final score of the teams
     */
    private void printFinalScore()
    {
        // Scores come from each tribe's getScore, one line per tribe in registration order.
        logger.info(formatLog("---------------- FINAL SCORE ------------------"));
        for (Tribe tribe : tribeList){
            logger.info(formatLog("Tribe: {0}    SCORE: {1}", tribe.getID(), tribe.getScore()));
        }

    }

    /**
     * Sends inform to all Tribes and Units about the end of the game
     * @param world AID of the world agent
     */
    private void sendEndOfGameToTribeandUnits(AID world)
    {
        try {
            // A single INFORM is addressed to every unit of every tribe and to every tribe, so all
            // receive the same EndOfGame content and conversation ID. Units created during the
            // game are included because the unit lists are read at this point.
            ACLMessage msgEOGInform = newMessage(ACLMessage.INFORM);

            for (Tribe tribe : tribeList) {
                for (Unit unit : tribe.getListOfUnits()) {
                    msgEOGInform.addReceiver(unit.getAID());
                }
                msgEOGInform.addReceiver(tribe.getAID());
            }
            msgEOGInform.setConversationId(generateConversationID());
            EndOfGame eog = new EndOfGame();
            fillMessageWithAction(msgEOGInform, world, eog);
            send(msgEOGInform);
            logger.info(logSentACLMessage(msgEOGInform));

            InterfaceAPIUtils.endOfGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Game clock: one onTick per period, where the period passed in by StartGameBehaviour is
     * Constants.UNIT_TIME milliseconds.
     */
    private class WorldClockBehviour extends TickerBehaviour {

        public WorldClockBehviour(Agent a, long period) {
            super(a, period);
        }

        @Override
        protected void onTick() {

            // The four completion passes run in the same order every tick: creations, moves,
            // buildings, harvests. Requests due on the final tick still complete before the
            // leftovers are failed.
            logger.info(formatLog(""));
            checkForUnitsToBeCreatedAtThisTickTime();
            checkForUnitsToBeMovedAtThisTickTime();
            checkForUnitsToCreateBuildingAtThisTickTime();
            checkForResourcesToHarvestAtThisTickTime();

            // On the last tick the pending maps are emptied, the ticker stops, scores are printed
            // and the end of game is sent. The increment below still runs, leaving currentGameTime
            // at TOTAL_GAMETIME plus one, which makes ReceiveMessageBehaviour remove itself.
            if (currentGameTime == Constants.TOTAL_GAMETIME) {
                removeAllPendingCreateUnitRequests();
                removeAllPendingMoveUnitRequests();
                removeAllPendingCreateBuildingRequests();
                removeAllPendingExploitResourceRequests();
                stop();
                printFinalScore();
                sendEndOfGameToTribeandUnits(myAgent.getAID());
            }
            currentGameTime++;
        }

    }

    /**
     * Pending unit creation: the tick on which the new unit appears and the unit that asked, whose
     * tribe receives the new unit.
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
     * Pending move: target coordinates, completion tick and moving unit. The tick is stored as an
     * int and boxed by getMoveCompleteTime, so the tick check can use equals like the other
     * request types.
     */
    private class MoveUnitRequest {
        int newX;
        int newY;
        int moveCompleteTime;
        Unit requestedBy;

        public MoveUnitRequest(int newX, int newY, int completeTime, Unit requestedBy) {
            this.newX = newX;
            this.newY = newY;
            this.moveCompleteTime = completeTime;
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
     * Pending build: completion tick, builder and building type; the type drives both the
     * placement and the end-of-game refund.
     */
    private class CreateBuildingRequest {
        Integer birthTime;
        Unit requestedBy;
        BuildingType type;

        public CreateBuildingRequest(Integer birthTime, Unit builtBy,  BuildingType type) {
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

        public BuildingType type() {
            return type;
        }
    }

    /**
     * Pending harvest: completion tick, harvesting unit, and the tile type (Forest, Ore or Farm)
     * that picks the yield rule in exploitResource.
     */
    private class ExploitResourceRequest {
        private Integer exploitationCompleteTime;
        private Unit requestedBy;
        private ResourceTileType resourceTileType;


        public ExploitResourceRequest(Integer exploitationCompleteTime, Unit requestedBy, ResourceTileType resourceTileType) {
            this.exploitationCompleteTime = exploitationCompleteTime;
            this.requestedBy = requestedBy;
            this.resourceTileType = resourceTileType;
        }

        public Integer getExploitationCompleteTime() {
            return exploitationCompleteTime;
        }

        public void setExploitationCompleteTime(Integer exploitationCompleteTime) {
            this.exploitationCompleteTime = exploitationCompleteTime;
        }

        public ResourceTileType getResourceTileType() {
            return resourceTileType;
        }

        public void setResourceTileType(ResourceTileType resourceTileType) {
            this.resourceTileType = resourceTileType;
        }

        public Unit getRequestedBy() {
            return requestedBy;
        }

        public void setRequestedBy(Unit requestedBy) {
            this.requestedBy = requestedBy;
        }
    }


    /**
     *  checks if the MoveQueue has any requests by a unit.
     * @param unitToFind AID of the unit to check
     * @return true if the Unit has already requested for a move
     */
    public boolean isUnitPresentInMoveUnitRequestMap(AID unitToFind)
    {
        // Units are matched by AID name, so any AID with the same name counts. Each of these
        // lookups scans its whole map.
        for (Map.Entry<String, MoveUnitRequest> entry : moveUnitRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if the CreateQueue has any requests by a unit.
     * @param unitToFind AID of the unit to check
     * @return true if the Unit has already requested for creation
     */
    public boolean isUnitPresentInCreateUnitRequestMap(AID unitToFind)
    {
        for (Map.Entry<String, CreateUnitRequest> entry : createUnitRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if the requestBuilding Queue has any requests by a unit.
     * @param unitToFind
     * @return
     */
    public boolean isUnitPresentInCreateBuildingRequestMap(AID unitToFind)
    {
        for (Map.Entry<String, CreateBuildingRequest> entry : createBuildingRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if the exploitResource Queue has any requests by a unit.
     * @param unitToFind
     * @return
     */
    public boolean isUnitPresentInExploitResourceRequestMap(AID unitToFind)
    {
        for (Map.Entry<String, ExploitResourceRequest> entry : exploitResourceRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a build site through the requesting unit's current cell. The builder stays busy
     * until its build completes, so that cell is the site of the pending build.
     */
    public boolean isBuildingRequestInProcessAtThisPosition(int x, int y)
    {
        for (Map.Entry<String, CreateBuildingRequest> entry : createBuildingRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getCell().getX() == x &&
                    entry.getValue().getRequestedBy().getCell().getY() == y) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the unit has a pending build, by the same AID-name match as
     * isUnitPresentInCreateBuildingRequestMap.
     */
    public boolean isUnitBuilding(AID unitToFind)
    {
        for (Map.Entry<String, CreateBuildingRequest> entry : createBuildingRequestList.entrySet()) {
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the grid field itself, so changes made through it change the world.
     */
    public ArrayList<ArrayList<Cell>> getCellList() {
        return cellList;
    }


    /**
     * Registration Behaviour which listens and registers for the registration from Tribes
     * throught the RegisterTribe action
     */
    private class OpenRegistrationBehaviour extends SimpleBehaviour {
        /**
         * Stays false until the registration window closes; until then the behaviour's action
         * keeps being called.
         */
        private boolean done = false;

        @Override
        public void action() {
            // Non-blocking receive of a message in this codec and ontology; msg is null when none
            // is waiting, and the timing checks below still run.
            ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()), MessageTemplate.MatchOntology(ontology.getName())));
            if (registrationStartTime == null) {
                registrationStartTime = new Date();
                logger.info(formatLog("Registration Began....  Game willl commence in {0} milli seconds", Constants.REGISTRATION_TIME));
            }

            // The window is measured in milliseconds from the first action call. A message picked
            // up once the window has closed gets NOT_UNDERSTOOD, even a valid registration.
            if (new Date().getTime() - registrationStartTime.getTime() >= Constants.REGISTRATION_TIME) {
                if (msg != null) {
                    ACLMessage response = msg.createReply();
                    response.setPerformative(ACLMessage.NOT_UNDERSTOOD);

                    send(response);
                    logger.info(logSentACLMessage(response));
                }

                logger.info(formatLog("Registration Ended.... "));
                logger.info(formatLog("Total Registered Players: {0}", tribeList.size()));
                // At this point the directory entry changes from REGISTRATION DESK to the WORLD
                // agent type.
                WOAUtils.deregisterFromSD(myAgent, myAgent.getName(), myAgent.getLocalName(), "REGISTRATION DESK");
                logger.info(formatLog("{0} has been deregistered in the DF(Yellow Pages) as REGISTRATION DESK", getLocalName()));

                WOAUtils.registerIntoSD(myAgent, myAgent.getName(), myAgent.getLocalName(), AgentType.WORLD.name());
                logger.info(formatLog("{0} has been registered in the DF(Yellow Pages) as WORLD", getLocalName()));
                // StartGameBehaviour is added once, and this behaviour ends because done is now
                // true.
                addBehaviour(new StartGameBehaviour());
                done = true;
                return;
            } else {
                if (msg != null) {
                    Concept conc = getConceptFromMessage(msg);
                    logger.info(logReceiveACLMessage(msg));

                    // Only REQUEST messages carrying RegisterTribe are handled; anything else
                    // inside the window is answered with NOT_UNDERSTOOD.
                    if (conc instanceof RegisterTribe) {
                        if (msg.getPerformative() == ACLMessage.REQUEST) {
                            RegisterTribe registerTribe = (RegisterTribe) conc;

                            ACLMessage response = msg.createReply();
                            fillMessageWithAction(response, myAgent.getAID(), registerTribe);
                            response.setPerformative(ACLMessage.NOT_UNDERSTOOD);

                            Tribe newTribe = new Tribe();

                            // If The Team is not already registered, and its a valid team register it
                            if (!WOAUtils.tribeExists(tribeList, registerTribe.getTeamNumber())
                            && registerTribe.getTeamNumber() > 0 && registerTribe.getTeamNumber() <= 6) {
                                newTribe.setTeamNumber(registerTribe.getTeamNumber());
                                newTribe.setAID(msg.getSender());

                                // Initalize the tribe with the initial resources
                                // And Select the starting position for the tribe

                                newTribe.setFood(mapInfo.getInitialResources().getFood());
                                newTribe.setGold(mapInfo.getInitialResources().getGold());
                                newTribe.setStone(mapInfo.getInitialResources().getStone());
                                newTribe.setWood(mapInfo.getInitialResources().getWood());
                                newTribe.setID("Tribe" + registerTribe.getTeamNumber());
                                newTribe.setStorageCapacity(Constants.RESOURCE_CAPACITY);

                                // Team n starts at the map's initial position n minus 1, so team 3
                                // uses index 2. The start cell is the cellList cell there, so
                                // units placed on it share the map's cell object.
                                int index = registerTribe.getTeamNumber() - 1;
                                Cell startCellX = WOAUtils.getCell(cellList, mapInfo.getInitialPositions().get(index).getX(),
                                        mapInfo.getInitialPositions().get(index).getY());
                                newTribe.getListOfKnownCells().add(startCellX);
                                tribeList.add(newTribe);

                                // Send an agree
                                response.setPerformative(ACLMessage.AGREE);
                                response.setConversationId(msg.getConversationId());
                                logger.info(formatLog("Tribe Registration Successful for {0}", newTribe.getID()));
                            }

                            send(response);
                            logger.info(logSentACLMessage(response));

                            // An accepted registration gets two replies on the same conversation:
                            // AGREE, then the same message object turned into an INFORM with its
                            // protocol set to RegisterTribe.
                            if (response.getPerformative() == ACLMessage.AGREE) {
                                response.setPerformative(ACLMessage.INFORM);
                                Action a = fillMessageWithAction(response, myAgent.getAID(), registerTribe);
                                response.setProtocol(a.getAction().getClass().getSimpleName());
                                send(response);
                                logger.info(logSentACLMessage(response));
                            }

                        } else {
                            sendNotUnderstood(myAgent, msg);
                            logger.info(logSentACLMessage(msg));
                        }
                    } else {
                        sendNotUnderstood(myAgent, msg);
                        logger.info(logSentACLMessage(msg));
                    }
                }
            }
        }

        @Override
        public boolean done() {
            return done;
        }
    }

    /**
     * Start game Behaviour which informs the Tribes on the game start
     */
    private class StartGameBehaviour extends SimpleBehaviour {
        private boolean done = false;

        @Override
        public void action() {

            // Set Initial Position for every Tribes, set them up and inform the Tribes of the starting
            // position.
            AgentContainer ac = getContainerController();
            // Each tribe gets three unit agents on its first known cell, named Unit0_, Unit1_ and
            // Unit2_ followed by the tribe's ID. If any of them cannot be created or started, the
            // tribe's unit list is not set and the tribe receives no InitalizeTribe message.
            for(Tribe tribe : tribeList){
                ACLMessage msg = newMessage(ACLMessage.INFORM);
                msg.addReceiver(tribe.getAID());

                InitalizeTribe initTribe = new InitalizeTribe();
                initTribe.setStartingPosition(tribe.getListOfKnownCells().get(0));
                // Starting resources come straight from the map, the same values registration
                // credited to the tribe.
                initTribe.setStartingResources(mapInfo.getInitialResources());

                ArrayList<Unit> listOfUnits = new ArrayList<>();
                List listForProtocol = new jade.util.leap.ArrayList();

                // Creating 3 units per team
                boolean initUnitSuccess = true;
                for (int i = 0; i < 3; i++) {
                    Object newAgentObject = WOAUtils.createUnitObject(tribe.getTeamNumber());
                    if (newAgentObject == null) {
                        initUnitSuccess = false;
                        break;
                    }

                    // Create a new Unit that belongs to each tribe
                    Agent agUnit = (Agent) newAgentObject;
                    try {
                        ac.acceptNewAgent("Unit" + i + "_" + tribe.getID(), agUnit).start();
                    } catch (StaleProxyException e) {
                        initUnitSuccess = false;
                        e.printStackTrace();
                    }
                    Unit unit = new Unit();
                    unit.setCell(tribe.getListOfKnownCells().get(0));
                    unit.setAID(agUnit.getAID());
                    unit.setTribe(tribe.getAID()); // Connect the units to the corresponding tribe
                    listOfUnits.add(unit);
                    listForProtocol.add(agUnit.getAID());
                }

                if (initUnitSuccess) {
                    tribe.setListOfUnits(listOfUnits);
                    initTribe.setUnitList(listForProtocol);
                    initTribe.setMapHeight(Constants.WORLD_BOUNDS_X);
                    initTribe.setMapWidth(Constants.WORLD_BOUNDS_Y);
                    // The protocol is the action's class name, InitalizeTribe, and the
                    // conversation gets a fresh UUID.
                    Action a = fillMessageWithAction(msg, myAgent.getAID(), initTribe);
                    msg.setProtocol(a.getAction().getClass().getSimpleName());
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

            for(Tribe tribe : tribeList){
                logger.info(formatLog("       Tribe Name: {0}, Initial Position: ({1} {2})", tribe.getID(),
                        tribe.getListOfKnownCells().get(0).getX(), tribe.getListOfKnownCells().get(0).getY()));
            }

            logger.info(formatLog("Game has now started"));
            // The game interface is told of the start with the tribe list, then of each unit in
            // each tribe's list.
            InterfaceAPIUtils.startGame(tribeList);

            // Display Units on the Game Interface
            for (Tribe tribe: tribeList) {
                for (Unit unit : tribe.getListOfUnits()) {
                    InterfaceAPIUtils.createUnit(unit);
                }
            }

            // remove this behaviour and add WorldClockBehaviour and ReceiveMessageBehaviour
            addBehaviour(new WorldClockBehviour(myAgent, Constants.UNIT_TIME));
            // Clock and listener are added in the same action, with the clock starting at tick 0;
            // this behaviour then finishes.
            addBehaviour(new ReceiveMessageBehaviour());
            done = true;
        }

        @Override
        public boolean done() {
            return this.done;
        }
    }

    /**
     * Cyclic Listerning Behaviour to await for requests from the units, and validate the requests and process
     * it.
     */
    private class ReceiveMessageBehaviour extends CyclicBehaviour {

        @Override
        public void action() {
            // Once the clock has passed the last tick the game is over, and no request is taken.
            if (currentGameTime > Constants.TOTAL_GAMETIME) {
                myAgent.removeBehaviour(this);
                return;
            }
            // Same language and ontology filter as registration; messages that do not match it are
            // left in the agent's queue.
            ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()), MessageTemplate.MatchOntology(ontology.getName())));
            if (msg != null) {
                // CANCEL messages are only logged, and no pending request is withdrawn for them.
                if (msg.getPerformative() == ACLMessage.CANCEL) {
                    logger.info(formatLog("convID[{4}] {0} received {1} {2} from {3}",
                            getLocalName(), msg.getProtocol(), ACLMessage.getPerformative(msg.getPerformative()), msg.getSender().getLocalName(),
                            msg.getConversationId()));
                    return;
                }
                Concept conc = getConceptFromMessage(msg);

                // Content that cannot be decoded into a concept is refused before any dispatch.
                if (conc == null) {
                    sendNotUnderstood(myAgent, msg);
                    return;
                }

                // A request without a protocol is dispatched by its content alone.
                String pt = msg.getProtocol() == null ? "" : msg.getProtocol();

                // A request without a conversation ID gets a generated one, since the pending maps
                // are keyed by it and every reply reuses it.
                if (msg.getConversationId() == null || msg.getConversationId().isEmpty()) {
                    String convId = generateConversationID();
                    msg.setConversationId(convId);
                }

                logger.info(logReceiveACLMessage(msg));

                // Dispatch accepts either the content's concept type or the protocol name, and
                // each branch answers performatives other than REQUEST with NOT_UNDERSTOOD.
                // Handlers reply AGREE or NOT_UNDERSTOOD at once, and the INFORM with the result
                // comes later from the tick methods.
                if (conc instanceof CreateUnit || pt.compareTo("CreateUnit") == 0) {
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                        processCreateNewUnitMsg(msg);
                    } else {
                        sendNotUnderstood(myAgent, msg);
                    }
                } else if (conc instanceof MoveToCell|| pt.compareTo("MoveToCell") == 0) {
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                        processMoveUnitMsg(msg);
                    } else {
                        sendNotUnderstood(myAgent, msg);
                    }
                } else if (conc instanceof CreateBuilding || pt.compareTo("CreateBuilding") == 0) {
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                        processCreateBuildingMsg(msg);
                    } else {
                        sendNotUnderstood(myAgent, msg);
                    }
                } else if (conc instanceof ExploitResource|| pt.compareTo("ExploitResource") == 0) {
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                        processExploitResourceMsg(msg);
                    } else {
                        sendNotUnderstood(myAgent, msg);
                    }
                } else {
                    sendNotUnderstood(myAgent, msg);
                }
            }
        }
    }
}
