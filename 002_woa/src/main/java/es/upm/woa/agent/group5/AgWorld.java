/*
 * Runs the game world as a JADE agent: it builds a fixed grid of cells, spawns two tribes of three
 * units each, and then serves REQUEST messages in which units ask to create a unit or to move to a
 * neighbouring cell. Accepted requests are not applied at once. They are parked in two maps keyed
 * by conversation ID, each with the game time at which it completes, and a ticker that advances
 * the clock by one per tick applies those whose time has come. When the clock reaches the total
 * game time, each request still pending is answered with FAILURE, resources held for pending
 * creations are refunded, and the behaviours stop taking work.
 */
package es.upm.woa.agent.group5;

import es.upm.woa.agent.group2.agents.AgTribe;
import es.upm.woa.agent.group2.agents.AgUnit;
import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.Constants;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.agent.utils.WOAUtils;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.GameOntology;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyNewCellDiscovery;
import es.upm.woa.ontology.NotifyNewUnit;

import jade.content.AgentAction;
import jade.content.Concept;
import jade.content.lang.Codec;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.Ontology;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.TickerBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.wrapper.AgentContainer;
import jade.wrapper.StaleProxyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

public class AgWorld extends WOAAgent {
	
	/**
	 * The SL codec and the game ontology are registered in setup and also used as the filter for
	 * incoming messages, so messages in another language or ontology are left in the queue.
	 */
	private Codec codec = new SLCodec();
    private Ontology ontology = GameOntology.getInstance();
    private Logger logger = null;
    /**
     * Suffix for the agent names of units created during play, so the first one is named newUnit1;
     * it is advanced only after an agent has been started.
     */
    private int unitCount = 1;
    /**
     * Game clock in ticks; it is read by both behaviours and written only by the ticker, and JADE
     * runs both behaviours on this agent's single thread.
     */
    private int currentGameTime = 0;
    private ArrayList<Tribe> tribeList = new ArrayList<Tribe>();
    /**
     * Outer index is X-1, and each inner list holds the three cells of that column, ordered by Y.
     */
    private ArrayList<ArrayList<Cell>> cellList = new ArrayList<ArrayList<Cell>>();
    private int conversationCount = 0;

    /**
     * Pending creations keyed by the conversation ID the world assigned on receipt; since that ID
     * comes from an incrementing counter, a key is never reused.
     */
    private HashMap<String,CreateUnitRequest> createUnitRequestList = new HashMap<String,CreateUnitRequest>();
    /**
     * Pending moves, keyed the same way as the creation map; a unit may have at most one entry
     * across both maps.
     */
    private HashMap<String,MoveUnitRequest> moveUnitRequestList = new HashMap<String,MoveUnitRequest >();
    

    @Override
    protected void setup() {
        // Setup logger
        logger = Logger.getLogger(getLocalName());
        super.setup(AgentType.WORLD, logger);

        // Initialize cells and tribes
    	initCells();
    	initTribes();
    	
    	this.getContentManager().registerLanguage(codec);
        this.getContentManager().registerOntology(ontology);

        // World clock ticks once per unit of time
        this.addBehaviour(new WorldClockBehviour(this, Constants.UNIT_TIME));
        this.addBehaviour(new ReceiveMessageBehaviour());
    }

    
    /**
     * Builds eight columns of three cells in which X and Y always have the same parity. Index 0
     * gives (1,1), (1,3) and (1,5), and index 1 gives (2,2), (2,4) and (2,6). This layout is what
     * makes the six offsets in isPossibleToMoveUnit land on cells.
     */
    public void initCells(){
    	
    	for (int i = 0; i<8; i++){
    		this.cellList.add(new ArrayList<Cell>());
    	}
    	

    	// The even indices hold the odd X values with odd Y values 1, 3 and 5.
    	for(int x = 0; x<8; x += 2){
    		for(int y = 0; y<6; y += 2){
    			Cell cell = new Cell();
    			cell.setContent(null);
    			cell.setX(x + 1);
    			cell.setY(y + 1);
    			this.cellList.get(x).add(cell);
    		}
    	}

    	// The odd indices hold the even X values with even Y values 2, 4 and 6.
    	for(int x = 1; x<8; x += 2){
    		for(int y = 1; y<6; y += 2){
    			Cell cell = new Cell();
    			cell.setContent(null);
    			cell.setX(x + 1);
    			cell.setY(y + 1);
    			this.cellList.get(x).add(cell);
    		}
    	}

    }
    
    /**
     * Starts two tribe agents and six unit agents in this agent's container and records them as
     * Tribe and Unit objects. Units U0 to U2 belong to the first tribe and U3 to U5 to the second.
     * A StaleProxyException part way through leaves tribeList unfilled, because the tribes are
     * added only at the end.
     */
    public void initTribes(){
    	AgentContainer ac = this.getContainerController();
		
		try {

			Tribe tribeX = new Tribe();
			Tribe tribeY = new Tribe();

			// Create first tribe
			AgTribe aTribeX = new AgTribe();
			ac.acceptNewAgent("tribeX", aTribeX).start();
			tribeX.setAID(aTribeX.getAID());

			// Create second tribe
			AgTribe aTribeY = new AgTribe();
			ac.acceptNewAgent("tribeY", aTribeY).start();
			tribeY.setAID(aTribeY.getAID());

			// Starting units of the first tribe
			ArrayList<Unit> listOfUnitsX = new ArrayList<Unit>();
			
			// One Cell object is shared as the position of all three units and as the town hall;
			// moveUnit later swaps in a new cell reference instead of editing this one, so the
			// town hall coordinates do not drift.
			Cell startCellX = new Cell();
			startCellX.setX(2);
			startCellX.setY(2);
			for(int i = 0; i<3; i++){
				
				AgUnit agUnit = new AgUnit();
				ac.acceptNewAgent("U"+i, agUnit).start();
				Unit unit = new Unit();
				unit.setCell(startCellX);
				unit.setAID(agUnit.getAID());
				unit.setTribe(aTribeX.getAID());
				listOfUnitsX.add(unit);
			}

			// Starting units of the second tribe
			ArrayList<Unit> listOfUnitsY = new ArrayList<Unit>();
			
			// (5,3) fits the grid because X and Y are both odd.
			Cell startCellY = new Cell();
			startCellY.setX(5);
			startCellY.setY(3);
			for(int i = 3; i<6; i++){
				
				AgUnit agUnit = new AgUnit();
				ac.acceptNewAgent("U"+i, agUnit).start();
				Unit unit = new Unit();
				unit.setCell(startCellY);
				unit.setAID(agUnit.getAID());
				unit.setTribe(aTribeY.getAID());
				listOfUnitsY.add(unit);
			}

			
			tribeX.setListOfUnits(listOfUnitsX);
			tribeX.setTownHall(startCellX);
			tribeX.setFood(200);
			tribeX.setGold(500);
			tribeX.setIndex(1);

		
			tribeY.setListOfUnits(listOfUnitsY);
			tribeY.setTownHall(startCellY);
			tribeY.setFood(200);
			tribeY.setGold(500);
			tribeY.setIndex(2);

			this.tribeList.add(tribeX);
			this.tribeList.add(tribeY);
		
		} catch (StaleProxyException e) {
			e.printStackTrace();
		}
    }
 
    /**
     * Creation requires at least 50 food and 150 gold, the requester standing on its tribe's town
     * hall coordinates, and no pending move or creation for that unit. The thresholds are
     * literals, while the amount deducted comes from Constants.CreateUnitCost.
     */
    private  boolean isPossibleToCreateUnit(Tribe tribe, ACLMessage msg, Cell currentCell, Unit unit) {
             
       boolean  possible = false;
       possible = tribe.getFood() >= 50 && tribe.getGold() >= 150 && (tribe.getTownHall().getX() == currentCell.getX() && tribe.getTownHall().getY() == currentCell.getY() );
       possible = possible && !isUnitPresentInMoveUnitRequestMap(unit.getAID()) && !isUnitPresentInCreateUnitRequestMap(unit.getAID());
       
       return possible;
    }
    
    /**
     * Accepts only a destination that passes WOAUtils.cellExists for the grid and is one of six
     * offsets from the unit's cell: two steps along X, or one step along each axis. From (2,2)
     * these are (0,2), (4,2), (1,1), (3,1), (1,3) and (3,3).
     */
    private  boolean isPossibleToMoveUnit(Unit unit, Cell cell) {
        boolean possible = false;
        if (WOAUtils.cellExists(this.cellList, cell)){	
        	int dx = cell.getX();
        	int dy = cell.getY();
        	int x = unit.getCell().getX();
        	int y = unit.getCell().getY();
        	// Destination must be one of the six neighbouring cells
        	possible = (dx == x - 2 && dy == y) || (dx == x - 1 && dy == y + 1) 
        			   || (dx == x + 1 && dy == y + 1) || (dx == x + 2 && dy == y) 
        			   || (dx == x + 1 && dy == y - 1) || (dx == x - 1 && dy == y - 1);
        	// The pending-request checks stop a unit from queueing a second action before its
        	// first completes.
        	possible = possible && !isUnitPresentInMoveUnitRequestMap(unit.getAID()) && !isUnitPresentInCreateUnitRequestMap(unit.getAID());
        }
	    return possible;
    }
    
    /**
     * Replies to a move request. The reply starts as REFUSE and becomes INFORM only when the
     * sender is a known unit and the move is allowed. In that case the move is queued to finish
     * MoveUnitCost.TIME ticks after the current time, and the position changes only when the clock
     * gets there.
     */
    private void processMoveUnitMsg(ACLMessage msg) {
    	Concept c = getConceptFromMessage(msg);
    	MoveToCell mtc = (MoveToCell) c;
        Cell destination = mtc.getTarget();
    	
    	ACLMessage response = msg.createReply();
        response.setConversationId(msg.getConversationId());
        response.setPerformative(ACLMessage.REFUSE); 
        
        //Create the prediate for the content if that is required
        Action a = fillMessageWithAction(response, msg.getSender(), mtc);
        // The protocol is set to the simple class name of the action wrapped in the reply.
        response.setProtocol(a.getAction().getClass().getSimpleName());

        // A sender that matches no unit in any tribe still gets the REFUSE reply, and its own
        // local name is used in the log.
        Unit  unitThatRequestedAction  = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        logger.info(formatLog("convID[{0}] Unit [{3}] requested to move to cell [{1},{2}]",  msg.getConversationId(), destination.getX(), destination.getY(), unitThatRequestedAction != null ? unitThatRequestedAction.getAID().getLocalName() : msg.getSender().getLocalName()));
           
        if (unitThatRequestedAction != null ) {
        	WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(),tribeList);
        	if(isPossibleToMoveUnit(unitThatRequestedAction, ( (MoveToCell) c ).getTarget()) ){  

        		response.setPerformative(ACLMessage.INFORM);   
        		String convId = msg.getConversationId();

        		response.setConversationId(msg.getConversationId());
        		// Completion time is absolute. With a cost of, say, 6 ticks, a request accepted
        		// while the clock reads 10 is applied on the tick whose time is 16.
        		MoveUnitRequest  pendingMoveUnitRequest  = new MoveUnitRequest(destination.getX(),destination.getY(), (currentGameTime +  Constants.MoveUnitCost.TIME), unitThatRequestedAction);
        		moveUnitRequestList.put(convId, pendingMoveUnitRequest);
        		logger.info(formatLog("convID[{0}] Unit [{2}] will be moved at time:  {1}", convId, pendingMoveUnitRequest.getMoveCompleteTime(), unitThatRequestedAction.getAID().getLocalName())); 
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
     * Replies to a creation request with REFUSE unless isPossibleToCreateUnit passes. On
     * acceptance the tribe pays gold and food immediately, before the unit exists, and a birth is
     * queued CreateUnitCost.TIME ticks ahead. This early payment is why
     * removeAllPendingCreateUnitRequests refunds the tribe.
     */
    private void processCreateNewUnitMsg(ACLMessage msg) {
	    ACLMessage response = msg.createReply();
	    response.setPerformative(ACLMessage.REFUSE); 

	    //Create the prediate for the content if that is required
	    fillMessageWithAction(response, msg.getSender(), new CreateUnit());
	    Tribe   tribe =  new Tribe();
	    Unit  unitThatRequestedAction  = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
	    if (unitThatRequestedAction != null ) {
            tribe =  WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(),tribeList);
        	if(isPossibleToCreateUnit(tribe,msg, unitThatRequestedAction.getCell(), unitThatRequestedAction)) {  
                response.setPerformative(ACLMessage.INFORM);   
                String convId = msg.getConversationId();

                response.setConversationId(msg.getConversationId());
                CreateUnitRequest  pendingCreateUnitRequest  = new CreateUnitRequest((currentGameTime +  Constants.CreateUnitCost.TIME), unitThatRequestedAction);
                createUnitRequestList.put(convId, pendingCreateUnitRequest);
                logger.info(formatLog("convID[{0}] Before deduction - {1}",convId,tribe.getCurrentResources()));

                //Deduct the resources
                int gold = tribe.getGold() - Constants.CreateUnitCost.GOLD;
                int food = tribe.getFood() - Constants.CreateUnitCost.FOOD;
                tribe.setGold(gold);
                tribe.setFood(food);
                logger.info(formatLog("convID[{0}] After deduction - {1}",convId,tribe.getCurrentResources()));                   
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
     * Starts a new unit agent at the tribe's town hall. It then sends two INFORMs under the stored
     * conversation ID: a NotifyNewUnit to the tribe and a CreateUnit to the requester. The
     * requester can therefore match this result to the INFORM it got when the request was
     * accepted.
     */
    private void createNewUnit(String convId,  AID unitThtRequested, Tribe tribe){

        // Start new unit
        AgentContainer ac = getContainerController();
        try {
            AgUnit newUnit = new AgUnit();
            ac.acceptNewAgent("newUnit" + unitCount, newUnit).start();
           
            //Increase counter
            unitCount = unitCount + 1;

            // Give cell in home town
            Cell cell = new Cell();
            cell.setX(tribe.getTownHall().getX());
            cell.setY(tribe.getTownHall().getY());

            //Update data structures
            Unit unit = new Unit();
            unit.setAID(newUnit.getAID());
            unit.setBirthTime(currentGameTime);
            unit.setCell(cell);
            unit.setTribe(tribe.getAID());
            tribe.getListOfUnits().add(unit);

            //Inform the tribe
            ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
            msgTribeInform.addReceiver(tribe.getAID());
            msgTribeInform.setConversationId(convId +"");
            NotifyNewUnit nnu = new NotifyNewUnit();
            nnu.setLocation(cell);
            nnu.setNewUnit(newUnit.getAID());
            fillMessageWithAction(msgTribeInform, unitThtRequested, nnu);
            send(msgTribeInform);
            logger.info(formatLog("convID[{0}] New unit [{1}] created and added to Tribe {2}", convId, newUnit.getLocalName(), tribe.getAID().getLocalName()));
            logger.info(formatLog("convID[{0}] \t The world sent an INFORM to {1}",convId, tribe.getAID().getLocalName()));

            // Inform original requester
            ACLMessage msgUserInform = newMessage(ACLMessage.INFORM);
            msgUserInform.addReceiver(unitThtRequested);
            msgUserInform.setConversationId(convId +"");
            fillMessageWithAction(msgUserInform, unitThtRequested, new CreateUnit());
            send(msgUserInform);
            logger.info(logSentACLMessage(msgUserInform));

        }catch (StaleProxyException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a queued move by swapping in the destination cell for the unit, then tells the unit
     * where it is. If the tribe does not know the destination yet, it sends a
     * NotifyNewCellDiscovery to both the unit and its tribe, reusing the same action object. The
     * unit is looked up again by AID.
     */
    private void moveUnit(String convId,  AID unitThtRequested, Tribe tribe, Cell destination){

        try {
            Unit  unitTobeMoved  = WOAUtils.findUnitInTribeList(unitThtRequested,tribeList);
            unitTobeMoved.setCell(destination);

            // Inform unit of it's new Position
            ACLMessage msgUnitInform = newMessage(ACLMessage.INFORM);
            msgUnitInform.addReceiver(unitThtRequested);
            msgUnitInform.setConversationId(convId);
            MoveToCell mtc = new MoveToCell();
            mtc.setTarget(destination);
            fillMessageWithAction(msgUnitInform, unitThtRequested, mtc);
            send(msgUnitInform);
            logger.info(logSentACLMessage(msgUnitInform));

            // If unit moved to a cell not known by its tribe
            if (!tribe.isAKnownCell(destination)){

                // Inform unit of the newly discovered cell
                ACLMessage msgUnitCellDiscovery = newMessage(ACLMessage.INFORM);
                msgUnitCellDiscovery.addReceiver(unitThtRequested);
                msgUnitCellDiscovery.setConversationId(convId);
                NotifyNewCellDiscovery nncd = new NotifyNewCellDiscovery();
                nncd.setNewCell(destination);
                fillMessageWithAction(msgUnitCellDiscovery, unitThtRequested, nncd);
                send(msgUnitCellDiscovery);
                logger.info(logSentACLMessage(msgUnitCellDiscovery));


                // Inform tribe of new cell
                ACLMessage msgTribeCellDiscovery = newMessage(ACLMessage.INFORM);
                msgTribeCellDiscovery.addReceiver(tribe.getAID());
                msgTribeCellDiscovery.setConversationId(convId);
                fillMessageWithAction(msgTribeCellDiscovery, tribe.getAID(), nncd);
                send(msgTribeCellDiscovery);
                logger.info(logSentACLMessage(msgTribeCellDiscovery));

            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }


    //Private Implementations
    private void notifyFailureToUnit(String convId,  Unit unitThtRequested, AgentAction action){
        logger.info(formatLog("convID[{0}] Unit [{1}] could not be moved for Tribe [{2}] as game ended ", convId, unitThtRequested.getAID().getLocalName(), unitThtRequested.getTribe()));

        //Inform the requester indicating fail
        ACLMessage msgUserInform = newMessage(ACLMessage.FAILURE);
        msgUserInform.addReceiver(unitThtRequested.getAID());
        msgUserInform.setConversationId(convId);
        fillMessageWithAction(msgUserInform, unitThtRequested.getAID(), action);
        send(msgUserInform);
        logger.info(logSentACLMessage(msgUserInform));
    }
    /**
     * Draws a column in 0..7 and a row in 0..2, which covers every cell, and calls itself again
     * until it draws a cell whose owner is null.
     */
    public Cell getEmptyRandomCell(){
    	int x = new Random().nextInt(8);
		int y = new Random().nextInt(3);
	    if (cellList.get(x).get(y).getOwner() == null) return cellList.get(x).get(y);
		else return getEmptyRandomCell();	
    }

    /**
     * Pre-increments, so the first ID handed out is 1.
     */
    public  Integer generateConversationID(){
        conversationCount = conversationCount + 1 ;
        return  conversationCount;
    }

    @Override
    public  String formatLog(String msg, Object ... args){
    	// Every log line carries the padded agent name and the current game time, so the order of
    	// events can be read from the log.
    	return super.formatLog(LogFormatter.getPaddedString("<AgWorld:"+getLocalName()+"> ") + "[WOA Time - "+ currentGameTime + " hrs ] " + msg, args);
    }

    /**
     * Completion times match by exact equality. This works because the clock rises by one per
     * tick, so each time value is seen exactly once, and Integer.equals compares the values.
     * Entries are removed through the iterator, because removing them from the map while looping
     * would break the iteration.
     */
    public void checkForUnitsToBeCreatedAtThisTickTime(){
        Iterator it =  createUnitRequestList.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, CreateUnitRequest> entry = (Map.Entry<String, CreateUnitRequest>) it.next();
            if (entry.getValue().getBirthTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                createNewUnit(convID, requestedByUnit.getAID(), tribe);
                it.remove();
            }   
         }
    }

    /**
     * A destination Cell is built from the stored coordinates at completion time, so each moved
     * unit gets its own cell object.
     */
    public void checkForUnitsToBeMovedAtThisTickTime(){
        Iterator it =  moveUnitRequestList.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, MoveUnitRequest> entry = (Map.Entry<String, MoveUnitRequest>) it.next();
            if (entry.getValue().getMoveCompleteTime().equals(currentGameTime)) {
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Cell destination = new Cell();
                destination.setX(entry.getValue().getNewX());
                destination.setY(entry.getValue().getNewY());
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                moveUnit(convID, requestedByUnit.getAID(), tribe,destination);
                it.remove();
            }
        }
    }

    /**
     * Called on the final tick: each pending creation is failed and its tribe gets the resources
     * for a unit back, since they were taken when the request was accepted.
     */
    private void removeAllPendingCreateUnitRequests(){
    	Iterator it =  createUnitRequestList.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, CreateUnitRequest> entry = (Map.Entry<String, CreateUnitRequest>) it.next();     
        	Unit requestedByUnit = entry.getValue().getRequestedBy();
        	Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
            String convID = entry.getKey();
            notifyFailureToUnit(convID, requestedByUnit, new CreateUnit());
            tribe.refundResourcesForAUnit();
            it.remove();         
         }
    }
    
    /**
     * Moves cost no resources up front, so pending moves are only failed, with no refund.
     */
    private void removeAllPendingMoveUnitRequests(){
    	Iterator it =  moveUnitRequestList.entrySet().iterator();
        while (it.hasNext()){  
            Map.Entry<String, MoveUnitRequest> entry = (Map.Entry<String, MoveUnitRequest>) it.next();
        	Unit requestedByUnit = entry.getValue().getRequestedBy();
            String convID = entry.getKey();
            notifyFailureToUnit(convID, requestedByUnit, new MoveToCell());
            it.remove();         
         }
    }
    
    

    // Behaviors
    private class WorldClockBehviour extends TickerBehaviour {

        public WorldClockBehviour(Agent a, long period) {
            super(a, period);
        }
        /**
         * Completions for the current time run before the end check. A request due exactly on the
         * final tick is still applied, and only those due later are failed. The clock is then
         * incremented even on the final tick, which lifts it above TOTAL_GAMETIME and makes the
         * message behaviour retire.
         */
        protected void onTick() {
            logger.info(formatLog(""));
            //Handle create unit 
            checkForUnitsToBeCreatedAtThisTickTime();
            checkForUnitsToBeMovedAtThisTickTime();
            
            if ((currentGameTime) == Constants.TOTAL_GAMETIME) {
                removeAllPendingCreateUnitRequests();
                removeAllPendingMoveUnitRequests();
                this.stop();  
            }
            currentGameTime = currentGameTime +  1;
        }

    }

    /**
     * Takes one matching message per call. The world replaces the sender's conversation ID with
     * its own counter before handling, so the map keys and all later replies use the world's ID. A
     * CreateUnit or MoveToCell with any performative other than REQUEST, or any other concept,
     * gets NOT_UNDERSTOOD.
     */
    private class ReceiveMessageBehaviour extends CyclicBehaviour {
    	@Override
        public void action() {
            // Once the clock has passed the last tick the game is over, and no request is taken.
            if (currentGameTime > Constants.TOTAL_GAMETIME) {
                myAgent.removeBehaviour(this);
                return;
            }

            ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()), MessageTemplate.MatchOntology(ontology.getName())));
            if (msg != null) {
                Concept conc = getConceptFromMessage(msg);
                Integer convId = generateConversationID();
                msg.setConversationId(convId + "");
             
                logger.info(logReceiveACLMessage(msg));

                if (conc instanceof CreateUnit){
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                    	processCreateNewUnitMsg(msg) ;
                    } else {
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else if (conc instanceof MoveToCell){
                    if (msg.getPerformative() == ACLMessage.REQUEST) {
                    	processMoveUnitMsg(msg);
                    }else{
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else{
                    sendNotUnderstood(myAgent,msg);
                }
            }
        }
    }

    /**
     * A queued creation: the tick on which the unit is born and the unit that asked for it, used
     * both to find the tribe and to check for pending requests.
     */
    private  class CreateUnitRequest{
        Integer birthTime;
        Unit    requestedBy;

        public CreateUnitRequest(Integer birthTime, Unit builtBy) {
            this.birthTime = birthTime;
            this.requestedBy = builtBy;
        }

        public Integer getBirthTime() {
            return birthTime;
        }

        public  Unit getRequestedBy() {
            return requestedBy;
        }
    }

    /**
     * A queued move keeps the target as plain coordinates, and a Cell is rebuilt from them when
     * the move completes.
     */
    private  class MoveUnitRequest{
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
            return this.newX;
        }
        public int getNewY() {
            return this.newY;
        }
        public  Unit getRequestedBy() {
            return this.requestedBy;
        }
        public Integer getMoveCompleteTime(){
            return this.moveCompleteTime;
        }
    }

    /**
     * Linear scan comparing full AID names; together with its twin below, it backs the rule that a
     * unit has at most one pending action.
     */
    public boolean   isUnitPresentInMoveUnitRequestMap(AID unitToFind){
        Iterator it = moveUnitRequestList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,MoveUnitRequest> entry = (Map.Entry<String, MoveUnitRequest>) it.next();
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) return true;
        }
        return  false;
    }

    public boolean  isUnitPresentInCreateUnitRequestMap(AID unitToFind){
        Iterator it = createUnitRequestList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,CreateUnitRequest> entry = (Map.Entry<String, CreateUnitRequest>) it.next();
            if (entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) return true;
        }
        return  false;
    }
    
    /**
     * Returns the live grid, not a copy, so changes made by a caller are seen by this agent.
     */
    public ArrayList<ArrayList<Cell>> getCellList(){
    	return this.cellList;	
    }

}
