/*
 * Runs a game unit that finds the world agent through the directory facilitator, asks it to move
 * the unit, and tracks the world's replies. The `findWorld` method caches the first agent
 * registered with the `WORLD` service type in `agWorld`, and both request behaviours call it first
 * while that field is null. Replies about `CreateUnit` or `MoveToCell` change `status`: `AGREE`
 * marks the action as under way, and `INFORM`, `FAILURE` or `REFUSE` return the unit to `IDLE`.
 * Cell-discovery notices are added to the unit's list of discovered cells, and other messages are
 * answered with `NOT_UNDERSTOOD`.
 */
package es.upm.woa.agent.group5;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyNewCellDiscovery;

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
 * {@link WOAAgent} representing a Unit of the game.<br/>
 * 
 * The main responsibilites of the Unit are:<br/>
 * <ul>
 *   <li>Requests actions (such as moving) from the world agent</li>
 *   <li>Knows the cells it has discovered</li>
 *  </ul>
 * 
 * @see es.upm.woa.agent.group5.WOAAgent
 * @see es.upm.woa.agent.utils.AgentType#UNIT
 * 
 */
public class AgUnit extends WOAAgent
{    
    /**
     * The request the unit is waiting on, if any; only `ReceiveMessagesBehaviour` changes it,
     * based on the world's replies.
     */
    private enum UnitStatus
    {
        IDLE,
        MOVING,
        CREATING_UNIT
    }
    
    private Logger logger = null;
    private UnitStatus status = UnitStatus.IDLE;
    
    /**
     * Start of the current directory search; `findWorld` resets it on each call and measures
     * elapsed time from it.
     */
    private Date searchWorldStartTime = new Date();
    /**
     * Address of the world agent, null until `findWorld` gets a match from the directory.
     */
    private AID agWorld = null;
    
    /**
     * Local record of the unit; only its list of discovered cells is updated in this class.
     */
    private Unit unit = new Unit();
    
    /* 
     * (non-Javadoc)
     * @see es.upm.woa.agent.group5.WOAAgent#setup()
     */
    @Override
    protected void setup()
    {
        logger = Logger.getLogger(getLocalName());
        super.setup(AgentType.UNIT,logger);
        
        // The receiver is cyclic and stays scheduled after the one-shot move request has finished,
        // so it is still there for the world's replies.
        addBehaviour(new ReceiveMessagesBehaviour());

        addBehaviour(new MoveUnitBehaviour());
    }
        
    /**
     * Blocks the agent thread while it polls the directory every 5 seconds until a `WORLD` agent
     * is found or about 60 seconds have passed. If nothing is found, `agWorld` keeps its old
     * value. An exception ends the search after its stack trace is printed.
     */
    protected void findWorld(Agent myAgent)
    {
        DFAgentDescription dfd = new DFAgentDescription();
        ServiceDescription sd = new ServiceDescription();  
        sd.setType(AgentType.WORLD.name());
        dfd.addServices(sd);
       
        searchWorldStartTime = new Date();
        boolean end = false;
        try
        {    
            while(!end)      
            {
                // The timeout check comes before the search, so one more search (and wait) still
                // runs after the limit is reached. For example, a check at 61 s sets `end` but
                // searches once more before the loop exits.
                if ((new Date().getTime() - searchWorldStartTime.getTime()) >= 60000)
                {
                    end = true;
                }
                    
                DFAgentDescription[] res = new DFAgentDescription[20];
                res = DFService.search(myAgent, dfd);
                if (res.length > 0)
                {
                    // With several registered world agents, the chosen one depends on the order of
                    // the directory's results.
                    agWorld = res[0].getName();
                    end = true;
                }
                else
                {
                    // `doWait` suspends the whole agent, so no other behaviour, including the
                    // receiver, runs during the pause.
                    doWait(5000);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Sends one `CreateUnit` request to the world; `done` returns true, so `action` runs once.
     */
    private class CreateUnitBehaviour extends SimpleBehaviour
    {
        public void action()
        {
            if (agWorld==null)
            {
                findWorld(myAgent);
            }
            
            try
            {
                ACLMessage msg = newMessage(ACLMessage.REQUEST);
                msg.addReceiver(agWorld);
                Action action = fillMessageWithAction(msg, myAgent.getAID(), new CreateUnit());
                // The protocol is the simple class name of the requested action, e.g.
                // `CreateUnit`, so the receiver can tell request kinds apart without decoding the
                // content.
                msg.setProtocol(action.getAction().getClass().getSimpleName());
                // A fresh random conversation id tags each request.
                msg.setConversationId(UUID.randomUUID().toString());
                try
                {
                    send(msg);
                    logger.info(logSentACLMessage(msg));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        public boolean done()
        {
            return true;
        }
    }

    /**
     * Sends one `MoveToCell` request to the world; like `CreateUnitBehaviour`, it runs once.
     */
    private class MoveUnitBehaviour extends SimpleBehaviour
    {
        public void action()
        {
            if (agWorld==null)
            {
                findWorld(myAgent);
            }
            
            try
            {
                ACLMessage msg = newMessage(ACLMessage.REQUEST);
                msg.addReceiver(agWorld);
                MoveToCell mtc = new MoveToCell();
                Cell destination = new Cell();
                // The target cell is fixed at coordinates (1,1).
                destination.setX(1);
                destination.setY(1);
                mtc.setTarget(destination);
                Action action = fillMessageWithAction(msg, myAgent.getAID(), mtc);
                msg.setProtocol(action.getAction().getClass().getSimpleName());
                msg.setConversationId(UUID.randomUUID().toString());
                try
                {
                    send(msg);
                    logger.info(logSentACLMessage(msg));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        public boolean done()
        {
            return true;
        }
    }
        
    private class ReceiveMessagesBehaviour extends CyclicBehaviour
    {
        public void action()
        {
            // Takes only messages whose language and ontology both match the agent's codec and
            // ontology; non-matching messages stay in the queue.
            ACLMessage msg = AgUnit.this.receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()),
                                                      MessageTemplate.MatchOntology(ontology.getName())));
            if (msg != null)
            {
                Concept conc = getConceptFromMessage(msg);
                logger.info(logReceiveACLMessage(msg));
             
                if (conc instanceof CreateUnit)
                {
                    // `AGREE` means the world accepted the request and will send a result later.
                    // `INFORM` (done), `FAILURE` and `REFUSE` all end the request, so the status
                    // returns to `IDLE`.
                    if (msg.getPerformative() == ACLMessage.INFORM)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else if (msg.getPerformative() == ACLMessage.AGREE)
                    {
                        status = UnitStatus.CREATING_UNIT;
                    }
                    else if (msg.getPerformative() == ACLMessage.FAILURE)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else if (msg.getPerformative() == ACLMessage.REFUSE)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else
                    {
                        // Any other performative for this action is answered with
                        // `NOT_UNDERSTOOD`.
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else if (conc instanceof MoveToCell)
                {
                    if (msg.getPerformative() == ACLMessage.INFORM)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else if (msg.getPerformative() == ACLMessage.AGREE)
                    {
                        status = UnitStatus.MOVING;
                    }
                    else if (msg.getPerformative() == ACLMessage.FAILURE)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else if (msg.getPerformative() == ACLMessage.REFUSE)
                    {
                        status = UnitStatus.IDLE;
                    }
                    else
                    {
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else if (conc instanceof NotifyNewCellDiscovery)
                {
                    if (msg.getPerformative() == ACLMessage.INFORM)
                    {
                        NotifyNewCellDiscovery nncd = (NotifyNewCellDiscovery) conc;
                        // The count logged below is read after this add, so it includes the new
                        // cell.
                        unit.addCell(nncd.getNewCell());
                        logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}", 
                                              msg.getConversationId(),nncd.getNewCell().getX(),nncd.getNewCell().getY(),unit.getListOfDiscoveredCells().size()));
                    }
                    else
                    {
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else
                {
                    // Content that is none of the three expected concepts is answered with
                    // `NOT_UNDERSTOOD`.
                    sendNotUnderstood(myAgent, msg);
                }
            }      
        }
    }
    
    
    
    /* 
     * (non-Javadoc)
     * @see es.upm.woa.agent.group5.WOAAgent#formatLog(java.lang.String, java.lang.Object[])
     */
    @Override
    public String formatLog(String msg, Object... args)
    {
        // Adds a padded tag with this agent's local name in front of the message before the base
        // class formats it with `args`.
        return super.formatLog(LogFormatter.getPaddedString("<AgUnit:" + this.getLocalName() + "> ") + msg, args);
    }
}
