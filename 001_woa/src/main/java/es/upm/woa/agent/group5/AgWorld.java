package es.upm.woa.agent.group5;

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

/**
 * Game world agent. It owns the map, both tribes and the pending create and move requests, and
 * advances game time by one step on each UNIT_TIME tick.
 */
public class AgWorld extends WOAAgent {

	private Codec codec = new SLCodec();
    private Ontology ontology = GameOntology.getInstance();

    private Logger logger = null;
    private int unitCount = 1;
    private int currentGameTime = 0;
    private ArrayList<Tribe> tribeList = new ArrayList<Tribe>();
    /**
     * Column lists indexed by X - 1: cellList.get(i) holds the three cells whose X is i + 1.
     */
    private ArrayList<ArrayList <Cell>> cellList = new ArrayList<ArrayList <Cell>>();
    private int conversationCount = 0 ;
    /**
     * Keys are the conversation IDs this agent assigns on receipt, which only grow, so a new
     * request never overwrites an older one.
     */
    private HashMap<String, CreateUnitRequest> createUnitRequestList = new HashMap<String, CreateUnitRequest>();
    private HashMap<String, MoveUnitRequest> moveUnitRequestList = new HashMap<String, MoveUnitRequest>();

    /**
     * Setup the Agent that acts as the Game world.
     */
    protected void setup() {
        logger = Logger.getLogger(this.getLocalName());
        super.setup(AgentType.WORLD, logger);
        // Cells and tribes are built before any behaviour is added. Messages from the tribe and
        // unit agents started here wait in the queue, because behaviours run only after setup
        // returns, and by then the codec and ontology are registered.
        initCells();
        initTribes();
        getContentManager().registerLanguage(codec);        
        getContentManager().registerOntology(ontology);
        addBehaviour(new WorldClockBehviour(this, Constants.UNIT_TIME));

        addBehaviour(new ReceiveMessageBehaviour());
    }

    /**
     * Initialize the CellList by creating 8 arrays and each having 3 cells
     */
    public void initCells(){
    	
    	//initialize 8 arrays having 3 cells each 
    	for(int i=0; i<8;i++){
    		// One list per column index 0..7; the two loops below each fill half of them.
    		cellList.add(new ArrayList <Cell>());
    	}
    	
    	//  type 1 
    	for (int x = 0; x < 8; x += 2) {
			// Even indexes hold odd coordinates. For example, index 2 gets (3,1), (3,3) and (3,5).
			for (int y = 0; y < 6; y += 2) {
				Cell cell = new Cell();
				cell.setContent(null);
				cell.setX(x + 1);
				cell.setY(y + 1);
				cellList.get(x).add(cell);				
			}
		}
    	
    	// type 2
		for (int x = 1; x < 8; x += 2) {
			// Odd indexes hold even coordinates. For example, index 3 gets (4,2), (4,4) and (4,6).
			// X and Y therefore always share parity, which the six-neighbour move rule depends on.
			for (int y = 1; y < 6; y += 2) {
				Cell cell = new Cell();
				cell.setContent(null);
				cell.setX(x + 1);
				cell.setY(y + 1);
				cellList.get(x).add(cell);			
			}
		}
		
    	
	}

    /**
     * Create Tribes X & Y.
     * Creates empty Tribe instances and 3 units for each Tribe.
     * Assigns a cell to the Tribe. Also adds the appropriate resources.
     */
    public void initTribes() {
        AgentContainer ac = this.getContainerController();
     
        try {
            // Tribes are added to tribeList only at the very end, so a StaleProxyException from
            // any agent start leaves both tribes out.
            Tribe tribeX = new Tribe();
            Tribe tribeY = new Tribe();
                      
            
            //Creation of two agents of group 2
            es.upm.woa.agent.group2.agents.AgTribe aTribeX = new es.upm.woa.agent.group2.agents.AgTribe();
            ac.acceptNewAgent("tribeX",aTribeX).start();
            tribeX.setAID(aTribeX.getAID());
            
            es.upm.woa.agent.group2.agents.AgTribe aTribeY = new es.upm.woa.agent.group2.agents.AgTribe();
            ac.acceptNewAgent("tribeY", aTribeY).start();
            tribeY.setAID(aTribeY.getAID());
            
            // Create list of 3 units for Tribe X
            ArrayList<Unit> listOfUnitsX = new ArrayList<Unit>();
            // All three X units and the town hall share this one Cell instance. Moves replace a
            // unit's cell instead of mutating it, so the town hall keeps (2,2).
            Cell startCellX = new Cell();
            startCellX.setX(2);
            startCellX.setY(2);
           
            for (int i = 0; i < 3 ; i++) {
                es.upm.woa.agent.group2.agents.AgUnit agUnit = new es.upm.woa.agent.group2.agents.AgUnit();
                ac.acceptNewAgent("U" + i, agUnit).start();

                Unit unit = new Unit();
                unit.setCell(startCellX);
                unit.setAID(agUnit.getAID());
                unit.setTribe(aTribeX.getAID());

                listOfUnitsX.add(unit);
            }
            
            // Create list of 3 units for Tribe Y
            ArrayList<Unit> listOfUnitsY = new ArrayList<Unit>();
            // (5,3) is odd/odd, so it lies on the grid from initCells, in column index 4.
            Cell startCellY = new Cell();
            startCellY.setX(5);
            startCellY.setY(3);
            
            // Attention! In Tribe Y you should start form 3 to get 3 units
            for (int i = 3; i < 6 ; i++) {
                // Agent names must be unique in the container, so these take U3..U5 after tribe
                // X's U0..U2.
                es.upm.woa.agent.group2.agents.AgUnit agUnit = new es.upm.woa.agent.group2.agents.AgUnit();
                ac.acceptNewAgent("U" + i, agUnit).start();

                Unit unit = new Unit();
                unit.setCell(startCellY);
                unit.setAID(agUnit.getAID());
                unit.setTribe(aTribeY.getAID());

                listOfUnitsY.add(unit);
            }

            //set information about tribeX
            tribeX.setListOfUnits(listOfUnitsX);
            tribeX.setTownHall(startCellX);
            tribeX.setFood(200);
            tribeX.setGold(500);
            tribeX.setIndex(1);
            
            //set information about tribeY
            tribeY.setListOfUnits(listOfUnitsY);
            tribeY.setTownHall(startCellY);
            tribeY.setFood(200);
            tribeY.setGold(500);
            tribeY.setIndex(2);
            
            // Add tribes to tribe list
            tribeList.add(tribeX);
            tribeList.add(tribeY);
           
        } catch (StaleProxyException e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Checks whether the specified Tribe can create a new Unit based on Tribe food, gold, and
     * whether the Unit can actually be created at the specified Cell.     
     * @param tribe Tribe which wants to create a new Unit.
     * @param msg The message to find the Unit trying to create another.
     * @param currentCell The cell where the Unit is to be created.
     * @return If Tribe can create a new Unit at the specified cell.
     */
    private boolean isPossibleToCreateUnit(Tribe tribe, ACLMessage msg,Cell currentCell, Unit unit){
    	
        boolean possible = false;
       
        // The unit must stand on the town hall. The check compares coordinates, not Cell identity.
        possible = tribe.getFood() >= 50
                   && tribe.getGold() >= 150
                   && tribe.getTownHall().getX() == currentCell.getX()
                   && tribe.getTownHall().getY() == currentCell.getY();
        
        // Each unit may have only one outstanding create or move request at a time.
        possible =possible &&(!isUnitPresentInMoveUnitRequestMap(unit.getAID())) && (!isUnitPresentInCreateUnitRequestMap(unit.getAID()));        
        return possible;
       
    }

    /**
     * Verifies that the cell exists in the cellList and that the new coordinates do exist within the 
     * rules of movement for the units and that the unit already does not have a pending Move/Create instruction
     * @param unit Unit which wants to move.
     * @param cell Target cell.
     * @return If the Unit can be moved to that cell.
     */
    private boolean isPossibleToMoveUnit(Unit unit, Cell cell){
    	
        boolean possible = false;
        if (WOAUtils.cellExists(cellList,cell)){
        	int dx = cell.getX();
        	int dy = cell.getY();
        	int x = unit.getCell().getX();
        	int y = unit.getCell().getY();
        	       
        	// The six hex neighbours are (x±2, y) and (x±1, y±1). For example, from (3,3) the
        	// targets are (1,3), (5,3), (2,4), (4,4), (2,2) and (4,2).
        	possible= ((dx ==(x -2 ) && dy == y) || (dx ==(x - 1 ) && dy == (y + 1)) || (dx ==(x +1) && dy ==(y +1))||(dx == (x +2) && dy == y)||
        			 (dx == (x+1) && dy == (y-1)) || (dx ==(x -1) && dy == (y -1)));
        	possible = possible &&(!isUnitPresentInMoveUnitRequestMap(unit.getAID())) && (!isUnitPresentInCreateUnitRequestMap(unit.getAID()));        	        	
        }
        return possible; 
    }

    /**
     * Processes the message request to move a Unit that came in the from of an ACLMessage from the Tribe.
     * If the move requests is indeed possible, then creates an entry in moveUnitRequestList MAP.
     * @param msg ACLMessage that requests the Unit move.
     */
    private void processMoveUnitMsg(ACLMessage msg) { 
        Concept concept = this.getConceptFromMessage(msg);
        MoveToCell mtc = (MoveToCell)concept;
        Cell destination = mtc.getTarget();
        ACLMessage response = msg.createReply();
        // This is the ID assigned in ReceiveMessageBehaviour, not the one the sender chose.
        response.setConversationId(msg.getConversationId());       
        // The default answer is REFUSE. It stays that way for unknown senders and for invalid or
        // duplicate moves.
        response.setPerformative(ACLMessage.REFUSE);
        
        //Filling the ontology structure and set protocol
        Action action = fillMessageWithAction(response, msg.getSender(), mtc);
        // The protocol is the simple class name of the action wrapped in the reply.
        response.setProtocol(action.getAction().getClass().getSimpleName());
        
        
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
        
        if (unitThatRequestedAction != null) {
            logger.info(formatLog("convID[{0}] Unit [{3}] requested to move to cell [{1},{2}]",  msg.getConversationId(),destination.getX(),destination.getY(),unitThatRequestedAction.getAID().getLocalName()));

            Tribe tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);

            if (isPossibleToMoveUnit(unitThatRequestedAction, mtc.getTarget())) {

                response.setPerformative(ACLMessage.AGREE);
                String convId = msg.getConversationId();
                response.setConversationId(msg.getConversationId());

                // Completion time is the next tick's game time plus the move cost. Between ticks
                // currentGameTime already holds that next tick's value.
                MoveUnitRequest pendingMoveUnitRequest = new MoveUnitRequest(destination.getX(),destination.getY(),currentGameTime + Constants.MoveUnitCost.TIME,unitThatRequestedAction);
               
                moveUnitRequestList.put(convId,pendingMoveUnitRequest);
                logger.info(formatLog("convID[{0}] Unit [{2}] will be moved at time:  {1}",convId,pendingMoveUnitRequest.getMoveCompleteTime(),unitThatRequestedAction.getAID().getLocalName()));
            }
        }


        try {
            this.send(response);
            logger.info(logSentACLMessage(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the message request to create a new Unit that came in the from of an ACLMessage from the Tribe.
     * If the create requests is indeed possible, then creates an entry in createUnitRequestList MAP.
     * @param msg ACLMessage that requests the Unit creation.
     */
    private void processCreateNewUnitMsg(ACLMessage msg) {
        ACLMessage response = msg.createReply();
        response.setPerformative(ACLMessage.REFUSE);
        fillMessageWithAction(response, msg.getSender(), new CreateUnit());

        Tribe tribe = new Tribe();
        Unit unitThatRequestedAction = WOAUtils.findUnitInTribeList(msg.getSender(), tribeList);
    
        if (unitThatRequestedAction != null) {
            tribe = WOAUtils.findTribeInTribeList(unitThatRequestedAction.getTribe(), tribeList);

            if (isPossibleToCreateUnit(tribe, msg, unitThatRequestedAction.getCell(),unitThatRequestedAction)) {

                response.setPerformative(ACLMessage.AGREE);
                String convId = msg.getConversationId();
                response.setConversationId(msg.getConversationId());

                // Birth time is counted the same way as a move's completion time: the next tick's
                // game time plus the create cost.
                CreateUnitRequest pendingCreateUnitRequest = new CreateUnitRequest(currentGameTime + Constants.CreateUnitCost.TIME,unitThatRequestedAction);

                createUnitRequestList.put(convId,pendingCreateUnitRequest);
                logger.info(formatLog("convID[{0}] Before deduction - {1}",convId,tribe.getCurrentResources()));
                // Resources are deducted at AGREE time, not at birth. If the game ends first,
                // removeAllPendingCreateUnitRequests refunds them.
                int gold = tribe.getGold() - Constants.CreateUnitCost.GOLD;
                int food = tribe.getFood() - Constants.CreateUnitCost.FOOD; 
                tribe.setGold(gold);
                tribe.setFood(food);
                logger.info(formatLog("convID[{0}] After deduction - {1}",convId,tribe.getCurrentResources()));

                logger.info(formatLog("convID[{0}] Unit will be created at time:  {1}",convId,pendingCreateUnitRequest.getBirthTime()));
            }
        }

        try {
            this.send(response);
            logger.info(logSentACLMessage(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Unit with an entry in the Tribe's unitlist.
     * Also creates ACLMessage for the Tribe notifying of the new Unit.
     * @param unitThtRequested The Unit that requested for another one to be made.
     * @param tribe The Tribe that the new Unit is to be added to.
     */
    private void createNewUnit(String convId, AID unitThtRequested, Tribe tribe) {
        AgentContainer ac = this.getContainerController();

        try {
            es.upm.woa.agent.group2.agents.AgUnit newUnit = new es.upm.woa.agent.group2.agents.AgUnit();
            // unitCount advances only after a successful start. Names run newUnit1, newUnit2 and
            // so on, distinct from the U0..U5 start units.
            ac.acceptNewAgent("newUnit" + unitCount, newUnit).start();
            unitCount++;
            
            // A copy of the town hall coordinates, so the new unit never shares the town hall's
            // Cell instance.
            Cell cell = new Cell();
            cell.setX(tribe.getTownHall().getX());
            cell.setY(tribe.getTownHall().getY());
            
            Unit unit = new Unit();
            unit.setAID(newUnit.getAID());
            unit.setBirthTime(currentGameTime);
            unit.setCell(cell);
            unit.setTribe(tribe.getAID());
            tribe.getListOfUnits().add(unit);
            
            
            ACLMessage msgTribeInform = newMessage(ACLMessage.INFORM);
            msgTribeInform.addReceiver(tribe.getAID());
            msgTribeInform.setConversationId(convId + "");

            NotifyNewUnit nnu =  new NotifyNewUnit();
            nnu.setLocation(cell);
            nnu.setNewUnit(newUnit.getAID());
            
            // The tribe gets NotifyNewUnit, and the requesting unit gets a CreateUnit INFORM on
            // the same conversation ID.
            fillMessageWithAction(msgTribeInform,unitThtRequested,nnu);
            this.send(msgTribeInform);
            
            logger.info(formatLog("convID[{0}] New unit [{1}] created and added to Tribe {2}",convId,newUnit.getLocalName(),tribe.getAID().getLocalName()));
            logger.info(formatLog("convID[{0}] \t The world sent an INFORM to {1}",convId,tribe.getAID().getLocalName()));
            
            //notify the unit that was create
            ACLMessage msgUserInform = newMessage(ACLMessage.INFORM);
            msgUserInform.addReceiver(unitThtRequested);
            msgUserInform.setConversationId(convId + "");
            
            fillMessageWithAction(msgUserInform,unitThtRequested,new CreateUnit());
            this.send(msgUserInform);
            logger.info(logSentACLMessage(msgUserInform));
        } catch (StaleProxyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves an existing unit to the new location.
     * Also notifies the Unit that was just moved and its Tribe of the action.
     * @param convId The conversation ID for this move unit request.
     * @param unitThtRequested Unit that asked to be moved.
     * @param tribe Tribe containing the unit.
     * @param destination New location coordinates.
     */
    private void moveUnit(String convId, AID unitThtRequested, Tribe tribe, Cell destination) {
        try {
            // The unit is looked up again at completion time. If it is not found, the catch below
            // swallows the failure and nothing is sent.
            Unit unitTobeMoved = WOAUtils.findUnitInTribeList(unitThtRequested, tribeList);
            // Assigns a fresh Cell instead of changing the old one, which may be the shared start
            // or town hall instance.
            unitTobeMoved.setCell(destination);

            ACLMessage msgUnitInform = newMessage(ACLMessage.INFORM);
            msgUnitInform.addReceiver(unitThtRequested);
            msgUnitInform.setConversationId(convId);

            MoveToCell mtc = new MoveToCell();
            mtc.setTarget(destination);
            fillMessageWithAction(msgUnitInform, unitThtRequested, mtc);
            this.send(msgUnitInform);
            logger.info(logSentACLMessage(msgUnitInform));

            // The discovery notice goes to both the unit and its tribe, and only for cells the
            // tribe does not yet know.
            if(!tribe.isAKnownCell(destination)) {
                ACLMessage msgUnitCellDiscovery = newMessage(ACLMessage.INFORM);
                msgUnitCellDiscovery.addReceiver(unitThtRequested);
                msgUnitCellDiscovery.setConversationId(convId);
                NotifyNewCellDiscovery nncd = new NotifyNewCellDiscovery();
                nncd.setNewCell(destination);
                fillMessageWithAction(msgUnitCellDiscovery, unitThtRequested, nncd);
                this.send(msgUnitCellDiscovery);
                logger.info(logSentACLMessage(msgUnitCellDiscovery));

                ACLMessage msgTribeCellDiscovery = newMessage(ACLMessage.INFORM);
                msgTribeCellDiscovery.addReceiver(tribe.getAID());
                msgTribeCellDiscovery.setConversationId(convId);
                fillMessageWithAction(msgTribeCellDiscovery, tribe.getAID(), nncd);
                this.send(msgTribeCellDiscovery);
                logger.info(logSentACLMessage(msgTribeCellDiscovery));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates a failure message to the specified Unit due to a failed request to the AgWorld.
     * @param convId The conversation ID relating to the request.
     * @param unitThtRequested The Unit that requested the fulfilled action.
     * @param action The type of action that failed to be fulfilled.
     */
    private void notifyFailureToUnit(String convId, Unit unitThtRequested, AgentAction action) {
        logger.info(formatLog("convID[{0}] Unit [{1}] could not be moved for Tribe [{2}] as game ended ",convId,unitThtRequested.getAID().getLocalName(),unitThtRequested.getTribe()));
        
        //notify the unit
        ACLMessage msgUserInform = newMessage(ACLMessage.FAILURE);
        msgUserInform.addReceiver(unitThtRequested.getAID());
        msgUserInform.setConversationId(convId);

        fillMessageWithAction(msgUserInform,unitThtRequested.getAID(),action);
        this.send(msgUserInform);
        logger.info(logSentACLMessage(msgUserInform));        	
    }

    /**
     * Find an empty Random Cell.
     * @return A randomly chosen cell without an owner.
     */
    public Cell getEmptyRandomCell() {
    	// Ranges match the grid: 8 columns of 3 cells each.
    	int x = new Random().nextInt(8);
		int y = new Random().nextInt(3);
		// Needs at least one cell without an owner. Each miss recurses, so with none free the
		// calls never end.
		if(cellList.get(x).get(y).getOwner()== null)
			return cellList.get(x).get(y);
		else 
			return getEmptyRandomCell();
    }

    /**
     * Generates a conversation ID based on the total amount of conversations.
     * @return The conversation ID for a new conversation.
     */
    public Integer generateConversationID() {  
    	// The first ID handed out is 1. IDs are never reused during the agent's life.
    	++conversationCount;
    	return conversationCount;
    }

    /**
     * Formats a log message to be readable in the logger by adding the padding and the appropriate agent
     * name and timestamp to the string.
     * @param msg The message to format.
     * @param args The arguments for the message.
     * @return The formatted string.
     */
    public String formatLog(String msg, Object... args) {
        return super.formatLog(LogFormatter.getPaddedString("<AgWorld:" + this.getLocalName() + "> ") + "[WOA Time - " + currentGameTime + " hrs ] " +msg, args);
    }


    /* *************************** BEHAVIOURS **************************************** */

    /**
     * Used as a clock to update certain properties in regular intervals.
     * Updates passing game time.
     * At each tick checks if stored requests can be fulfilled at the current game time.
     */
    private class WorldClockBehviour extends TickerBehaviour {

        public WorldClockBehviour(Agent a, long period) { 
            super(a, period);
        }

        protected void onTick() {
            // An empty entry marks each tick in the log, with the game time from formatLog.
            logger.info(formatLog(""));
            // Completions due at this time run before the end-of-game cleanup below. A request due
            // exactly at TOTAL_GAMETIME therefore still completes.
            checkForUnitsToBeCreatedAtThisTickTime();
            checkForUnitsToBeMovedAtThisTickTime();
           
            // Anything still pending at the final time is failed, and create costs are refunded,
            // before the clock stops.
            if(currentGameTime == Constants.TOTAL_GAMETIME) {
                removeAllPendingCreateUnitRequests();
                removeAllPendingMoveUnitRequests();
            	stop();
            }
            // Incremented after processing, so requests that arrive before the next tick are timed
            // from that tick's value.
            currentGameTime++;
        }
    }

    /**
     * Looks for arrived ACLMessages and calls the appropriate handler class depending on
     * the received action.
     */
    private class ReceiveMessageBehaviour extends CyclicBehaviour {

        @Override
        public void action() {
        	// Once the clock has passed the last tick the game is over, and no request is taken.
        	if (currentGameTime > Constants.TOTAL_GAMETIME) {
        		myAgent.removeBehaviour(this);
        		return;
        	}
        	// Only messages with this codec and ontology are taken. Others stay in the queue.
        	ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()),
        	MessageTemplate.MatchOntology(ontology.getName())));

        	if (msg != null){
        		Concept conc = getConceptFromMessage(msg);
        		// The sender's conversation ID is replaced with a fresh one. Replies, the
        		// pending-request maps and later INFORMs all use this value.
        		Integer convId = generateConversationID();
        		msg.setConversationId(convId + "");
        		logger.info(logReceiveACLMessage(msg));

                if (conc instanceof CreateUnit) {                   
                    // Only a REQUEST performative is acted on. Anything else gets NOT_UNDERSTOOD.
                    if (msg.getPerformative() == ACLMessage.REQUEST) 
                        processCreateNewUnitMsg(msg);
                    else
                        sendNotUnderstood(myAgent, msg);
               }
               else if (conc instanceof MoveToCell) {
            	   if (msg.getPerformative() == ACLMessage.REQUEST)
                     processMoveUnitMsg(msg);
                    else
                     sendNotUnderstood(myAgent, msg);
               }
              
              else
                    sendNotUnderstood(myAgent, msg);
            }
        }
    }

    /* ************************* KEEPS TRACK OF REQUESTS ********************************** */

    /**
     * Class that is used to store requests to Create a Unit which haven't been fulfilled
     */
    private class CreateUnitRequest {

        Integer birthTime;
        Unit requestedBy;

        public CreateUnitRequest(
                Integer birthTime,
                Unit builtBy) {

            this.birthTime = birthTime;
            requestedBy = builtBy;

        }

        public Integer getBirthTime() {
            return birthTime;
        }

        public Unit getRequestedBy() {
            return requestedBy;
        }

    }

    /**
     * Class that is used to store requests to Move a Unit which haven't been fulfilled
     */
    private class MoveUnitRequest {

        int newX;
        int newY;
        int moveCompleteTime;
        Unit requestedBy;

        public MoveUnitRequest(
                int newX,
                int newY,
                int moveCompleteTime,
                Unit requestedBy) {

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

    /* ********************** KEEPS TRACK OF ALL OUTSTANDING REQUESTS ******************* */

    /**
     * Checks the list of units with outstanding Create requests if a particular Unit requested to Create
     * another one.
     * @param unitToFind Unit to search for a Create request.
     * @return If the unit is present in the list.
     */
    public boolean isUnitPresentInCreateUnitRequestMap(AID unitToFind) {
        Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,CreateUnitRequest> entry = iterator.next();
            // Units are matched by full AID name. The scan is linear in the number of pending
            // requests.
            if(entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName()))
            	return true;
        }
        return false;
    }

    /**
     * Checks the list of units with outstanding Move requests if a particular Unit requested to Move.
     * @param unitToFind Unit to search for a Move request.
     * @return If the unit is present in the list.
     */
    public boolean isUnitPresentInMoveUnitRequestMap(AID unitToFind) {

        Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,MoveUnitRequest> entry = iterator.next();
            if(entry.getValue().getRequestedBy().getAID().getName().equals(unitToFind.getName())) 
                return true;
        }

        return false;
    }

    /**
     * In the current gametime, looks for all units in the Create list where a request to create a Unit is
     * in the list and its birth time coincides with the current game time.
     * Creates the new Unit in those cases.
     */
    public void checkForUnitsToBeCreatedAtThisTickTime() {
        Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,CreateUnitRequest> entry = iterator.next();

                // Game time rises by one per tick, so each birth time matches on exactly one tick.
                if(entry.getValue().getBirthTime().equals(currentGameTime)) {
                    Unit requestedByUnit = entry.getValue().getRequestedBy();
                    Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                    String convID = entry.getKey();

                    createNewUnit(convID,requestedByUnit.getAID(), tribe);
                    // Removal goes through the iterator, because removing from the map directly
                    // while looping over it throws ConcurrentModificationException.
                    iterator.remove();
                }
        }
    }

    /**
     * In the current gametime, looks for all units in the Move list where a request to move a Unit is
     * in the list and it's move time coincides with the current game time.
     * Makes the move in those cases.
     */
    public void checkForUnitsToBeMovedAtThisTickTime() {
        Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,MoveUnitRequest> entry = iterator.next();

                // Same exact-match rule as creation: each completion time matches on exactly one
                // tick.
                if(entry.getValue().getMoveCompleteTime().equals(currentGameTime)) {
                    Unit requestedByUnit = entry.getValue().getRequestedBy();
                    // The destination is rebuilt from the stored coordinates, so each moved unit
                    // gets its own Cell instance.
                    Cell destination = new Cell();
                    destination.setX(entry.getValue().getNewX());
                    destination.setY(entry.getValue().getNewY());

                    Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                    String convID = entry.getKey();
                    moveUnit(convID,requestedByUnit.getAID(), tribe, destination);
                    iterator.remove();
                }
        }
    }

    /**
     * Removes all occurrences where an agree to create a Unit has been made, but the creation hasn't been completed
     * because the game has finished.
     * It refunds the resources involved and sends a failure for the requested Unit.
     */
    private void removeAllPendingCreateUnitRequests() {
        Iterator<Map.Entry<String, CreateUnitRequest>> iterator = createUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,CreateUnitRequest> entry = iterator.next();

                Unit requestedByUnit = entry.getValue().getRequestedBy();
                Tribe tribe = WOAUtils.findTribeInTribeList(requestedByUnit.getTribe(), tribeList);
                String convID = entry.getKey();
                notifyFailureToUnit(convID,requestedByUnit, new CreateUnit());
                // Returns what processCreateNewUnitMsg deducted when it agreed.
                tribe.refundResourcesForAUnit();
                iterator.remove();
        }
    }

    /**
     * Removes all occurrences where an agree to move a Unit has been made, but the move hasn't been completed
     * because the game has finished.
     * It sends a failure for the requested move.
     */
    private void removeAllPendingMoveUnitRequests() {
        Iterator<Map.Entry<String, MoveUnitRequest>> iterator = moveUnitRequestList.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,MoveUnitRequest> entry = iterator.next();
                Unit requestedByUnit = entry.getValue().getRequestedBy();
                String convID = entry.getKey();
                notifyFailureToUnit(convID,requestedByUnit, new MoveToCell());
                iterator.remove();
        }
    }

    /**
     * @return The entire cellList
     */
	public ArrayList<ArrayList <Cell>> getCellList() {
		// This is the live list, not a copy. Changes made by callers affect the world's map.
		return cellList;
	}

}
