/*
 * Runs a JADE unit agent that asks the world agent to create a unit, put up a town hall and move,
 * and tracks the world's replies. On setup it starts a reply-handling behaviour and a one-shot
 * create-unit request, then calls performStrategy, which queues one-shot build and move requests.
 * Each request behaviour first finds the world through the DF via findWorld while agWorld is null.
 * It then sends an SL-encoded REQUEST whose protocol is the action's class name, with a fresh
 * conversation id. Replies set the shared status, and every INFORM calls performStrategy again,
 * queueing another build and move request.
 */
package es.upm.woa.group5.agent;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyCellDetail;

import jade.content.Concept;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.SimpleBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

/**
 *  This is an example of Agent type unit
 * 
 */
public class AgUnit extends WOAAgent {

    /**
     * Set only by ReceiveMessagesBehaviour: AGREE selects the working value for that action, and
     * INFORM, REFUSE or FAILURE return it to IDLE.
     */
    private static enum UnitStatus {IDLE, MOVING, CREATING_UNIT, BUILDING};

    private Logger logger = null;
    private UnitStatus status = UnitStatus.IDLE;
    /**
     * Reset at the start of each findWorld call and used as the origin of its 60-second search
     * window.
     */
    private Date searchWorldStartTime = new Date();
    /**
     * Stays null until findWorld gets a DF match; once set, later request behaviours skip the
     * search.
     */
    private AID agWorld = null;
    /**
     * Collects the cells reported by NotifyCellDetail messages.
     */
    private Unit unit = new Unit();

    @Override
    protected void setup(){
        // 1. Always the first step!!!!
        logger = Logger.getLogger(this.getLocalName());
        // The logger must be assigned before this call, because WOAAgent.setup hands it to
        // initLog; with UNIT as the type no DF registration happens here.
        super.setup(AgentType.UNIT, logger);

        // 2. Adding Behaviours
        addBehaviour(new ReceiveMessagesBehaviour());
        // Its done() returns true, so the create-unit request is sent once per setup.
        addBehaviour(new CreateUnitBehaviour());


        // 3. Initialize your strategy
        performStrategy();
    }

    // Looks up the world in the DF, retrying every 5 seconds for up to a minute
    protected void findWorld(Agent myAgent) {
        // The template matches any agent that advertises a service whose type is the WORLD enum
        // name.
        DFAgentDescription dfd = new DFAgentDescription();
        ServiceDescription sd = new ServiceDescription();
        sd.setType(AgentType.WORLD.name());
        dfd.addServices(sd);

        searchWorldStartTime = new Date(); //Lets set timestamp
        boolean end = false;
        try {
            while (!end) {
                // The time check runs before the search, so the pass in which 60 seconds have
                // passed still searches once more. With 5-second waits starting at 0 s, that gives
                // about 13 searches before the loop gives up.
                if (new Date().getTime() - searchWorldStartTime.getTime() >= (1000 * 60)) {end = true;}
                DFAgentDescription[] res = new DFAgentDescription[20];

                res = DFService.search(myAgent, dfd);
                if (res.length > 0) {
                    // If several worlds are registered, only the first result is used.
                    agWorld = res[0].getName();  end = true;
                    continue;
                }
                // doWait blocks the agent's only thread, so no other behaviour, including reply
                // handling, runs during the search.
                doWait(5000);
            } //end of while

        }catch(Exception e) {e.printStackTrace();}

    }

    private class CreateUnitBehaviour extends SimpleBehaviour {

        @Override
        public void action() {

            // The DF search runs inside action(), so the request below is built only after
            // findWorld returns.
            if(agWorld==null) {
                findWorld(myAgent);
            }

            try {
                ACLMessage msg = newMessage(ACLMessage.REQUEST);
                msg.addReceiver(agWorld);

                // The content is an SL Action naming this agent as the actor. The returned Action
                // is used only to read the action object back for the protocol name.
                Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), new CreateUnit());
                // For this request the protocol becomes "CreateUnit".
                msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
                // A random UUID is used per request, so the sent and received log lines of one
                // exchange share a convID.
                msg.setConversationId(UUID.randomUUID().toString());

                //Lets send the message
                try {
                    send(msg);
                    logger.info(logSentACLMessage(msg));
                } catch(Exception e) {e.printStackTrace();}
            }catch(Exception e) {e.printStackTrace();}
        }

        @Override
        public boolean done(){
            // Returning true ends the behaviour after a single action() call.
            return true;
        }
    }

    private class MoveUnitBehaviour extends SimpleBehaviour {

        @Override
        public void action() {

            if(agWorld==null) {
                findWorld(myAgent);
            }

            try {
                ACLMessage msg = newMessage(ACLMessage.REQUEST);
                msg.addReceiver(agWorld);

                MoveToCell mtc = new MoveToCell();
                // The direction value is sent exactly as given here.
                mtc.setTargetDirection(1);
                Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), mtc);
                msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
                msg.setConversationId(UUID.randomUUID().toString());

                //Lets send the message
                try {
                    send(msg);
                    logger.info(logSentACLMessage(msg));
                } catch(Exception e) {e.printStackTrace();}
            }catch(Exception e) {e.printStackTrace();}
        }

        @Override
        public boolean done(){
            return true;
        }
    }

    private class BuildTownHallBehaviour extends SimpleBehaviour {

        @Override
        public void action() {

            if(agWorld==null) {
                findWorld(myAgent);
            }

            try {
                ACLMessage msg = newMessage(ACLMessage.REQUEST);
                msg.addReceiver(agWorld);

                CreateBuilding cb = new CreateBuilding();
                // The building type is passed to the world as this literal string.
                cb.setBuildingType("Town Hall");
                Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), cb);
                msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
                msg.setConversationId(UUID.randomUUID().toString());

                //Lets send the message
                try {
                    send(msg);
                    logger.info(logSentACLMessage(msg));
                } catch(Exception e) {e.printStackTrace();}
            }catch(Exception e) {e.printStackTrace();}
        }

        @Override
        public boolean done(){
            return true;
        }
    }

    private class ReceiveMessagesBehaviour extends CyclicBehaviour {

    	@Override
    	public void action() {
    		// receive() does not block and returns null when no message matches language and
    		// ontology. With no block() call, the cyclic behaviour is rescheduled and polls again.
    		ACLMessage msg = receive(MessageTemplate.and(
    				MessageTemplate.MatchLanguage(codec.getName()),
    				MessageTemplate.MatchOntology(ontology.getName())));
    		if (msg != null) {

                // The result is null when the content is not an Action or extraction fails; that
                // case reaches the final else and gets a NOT_UNDERSTOOD reply.
                Concept conc = getConceptFromMessage(msg);
                logger.info(logReceiveACLMessage(msg));

                if(conc instanceof CreateUnit) {
                    // 1. The world informs that the unit has been created
                    if(msg.getPerformative() == ACLMessage.INFORM) {
                        status = UnitStatus.IDLE;
                        // Completion of the unit creation triggers a new round of build and move
                        // requests.
                        performStrategy();
                    }else if(msg.getPerformative() == ACLMessage.AGREE) {
                        status = UnitStatus.CREATING_UNIT;               // Working now!
                    } else if(msg.getPerformative() == ACLMessage.REFUSE) {           // 2. If Not, it will Refuse to.
                        status = UnitStatus.IDLE;
                    } else if(msg.getPerformative() == ACLMessage.FAILURE) {
                        status = UnitStatus.IDLE;
                    }else {sendNotUnderstood(myAgent, msg);}
                }else if(conc instanceof MoveToCell) {

                    // 1. The world informs that the unit has moved
                    if(msg.getPerformative() == ACLMessage.INFORM) {
                        status = UnitStatus.IDLE;
                        performStrategy();
                    }else if(msg.getPerformative() == ACLMessage.AGREE) {
                        status = UnitStatus.MOVING;               // Working now!
                    } else if(msg.getPerformative() == ACLMessage.REFUSE) {           // 2. If Not, it will Refuse to.
                        status = UnitStatus.IDLE;
                    } else if(msg.getPerformative() == ACLMessage.FAILURE) {
                        status = UnitStatus.IDLE;
                    }else {sendNotUnderstood(myAgent, msg);}
                }else if(conc instanceof NotifyCellDetail){

                    // 1. The world informs about a newly discovered cell
                    if(msg.getPerformative() == ACLMessage.INFORM) {
                        NotifyCellDetail ncd = (NotifyCellDetail)conc;
                        // Cells accumulate without a duplicate check here; the log below reports
                        // the list size after the add.
                        unit.addCell(ncd.getNewCell());
                        logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}",
                                msg.getConversationId(),
                                ncd.getNewCell().getX(),
                                ncd.getNewCell().getY(),
                                unit.getListOfDiscoveredCells().size()));
                        // Every cell notification also queues another build and move request, not
                        // only a completed action.
                        performStrategy();
                    }else {sendNotUnderstood(myAgent, msg);}
                }else if(conc instanceof CreateBuilding){
                    // 1. The world informs that the building has been created
                    if(msg.getPerformative() == ACLMessage.INFORM) {
                        status = UnitStatus.IDLE;
                        performStrategy();
                    }else if(msg.getPerformative() == ACLMessage.AGREE) {
                        // BUILDING stays set until an INFORM, REFUSE or FAILURE for CreateBuilding
                        // arrives.
                        status = UnitStatus.BUILDING;               // Working now!
                    } else if(msg.getPerformative() == ACLMessage.REFUSE) {           // 2. If Not, it will Refuse to.
                        status = UnitStatus.IDLE;
                    } else if(msg.getPerformative() == ACLMessage.FAILURE) {
                        status = UnitStatus.IDLE;
                    }else {sendNotUnderstood(myAgent, msg);}
                } else {sendNotUnderstood(myAgent, msg);}
            }
        }
    }


    /**
     * ****************/
    /**  STRATEGY  **/
    /**
     * ****************************************
     * Requests building a town hall and moving the unit
     */
    public void performStrategy() {

        // Both behaviours are one-shot, so each performStrategy call sends exactly one build
        // request and one move request.
        addBehaviour(new BuildTownHallBehaviour());
        addBehaviour(new MoveUnitBehaviour());

    }

    /**
     * Override formatLog so we can add any behaviour we want
     */
    @Override
    public String formatLog(String msg, Object... args) {
        // The padded "<AgUnit:name>" prefix is prepended before the base MessageFormat runs, so
        // the placeholders in msg are still filled from args.
        return super.formatLog(LogFormatter.getPaddedString("<AgUnit:" + getLocalName() + "> ") + msg, args);
    }
}
