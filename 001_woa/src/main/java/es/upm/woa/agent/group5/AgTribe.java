package es.upm.woa.agent.group5;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.NotifyNewCellDiscovery;
import es.upm.woa.ontology.NotifyNewUnit;

import jade.content.Concept;
import jade.core.behaviours.SimpleBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * {@link WOAAgent} representing a Tribe of the game.<br/>
 * 
 * The main responsibilites of the Tribe are:<br/>
 * <ul>
 *   <li>Know all the units of the tribe</li>
 *   <li>Know all the cells seen</li>
 *  </ul>
 * 
 * @see WOAAgent
 * @see AgentType#TRIBE
 * 
 */
public class AgTribe extends WOAAgent
{
    private Logger logger = null;
    private Tribe tribe = null;
    
    /* 
     * (non-Javadoc)
     * @see es.upm.woa.agent.group5.WOAAgent#setup()
     */
    @Override
    protected void setup()
    {
        logger = Logger.getLogger(getLocalName());
        super.setup(AgentType.TRIBE,logger);
        
        addBehaviour(new ReceiveMessagesBehaviour());
        
        // Behaviours start only after setup() returns, so the tribe and its unit list exist before
        // the first message is handled.
        tribe = new Tribe();
        tribe.setListOfUnits(new ArrayList<Unit>());
    }
    
    
    /**
     * Runs for the life of the agent because done() always returns false. Each action() takes at
     * most one message. receive() does not block, so an empty queue just returns null and the
     * behaviour is scheduled again.
     */
    private class ReceiveMessagesBehaviour extends SimpleBehaviour
    {        
        public void action()
        {
            // Only messages in this agent's codec language and ontology are taken. Any other
            // message stays in the queue untouched.
            ACLMessage msg = AgTribe.this.receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()),
                                                      MessageTemplate.MatchOntology(ontology.getName())));
            if (msg != null)
            {
                Concept conc = getConceptFromMessage(msg);

                logger.info(logReceiveACLMessage(msg));

                if (conc instanceof NotifyNewUnit)
                {
                    if (msg.getPerformative() == ACLMessage.INFORM)
                    {
                        NotifyNewUnit obj = (NotifyNewUnit) conc;
                        Unit newUnit = new Unit();
                        newUnit.setAID(obj.getNewUnit());
                        newUnit.setCell(obj.getLocation());
                        // Every recorded unit is tied to this tribe agent's AID, whichever agent
                        // sent the notification.
                        newUnit.setTribe(myAgent.getAID());
                        tribe.getListOfUnits().add(newUnit);
                        // Counts every INFORM, so a repeated notification for the same unit is
                        // added again.
                        logger.info(formatLog("New unit added..... Total Units: {0}",tribe.getListOfUnits().size()));
                    }
                    else
                    {
                        sendNotUnderstood(myAgent, msg);
                    }
                }
                else if ( conc instanceof NotifyNewCellDiscovery)
                {
                    // A cell notification with any other performative is dropped without a
                    // NOT_UNDERSTOOD reply, unlike a unit notification.
                    if (msg.getPerformative() == ACLMessage.INFORM)
                    {
                        NotifyNewCellDiscovery obj = (NotifyNewCellDiscovery) conc;
                        // TODO add a check if new cell is not in (or in) the knownCells
                        tribe.getListOfKnownCells().add(obj.getNewCell());
                        logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}", 
                                              msg.getConversationId(),obj.getNewCell().getX(),obj.getNewCell().getY(),tribe.getListOfKnownCells().size()));
                    }
                }
                else
                {
                    sendNotUnderstood(myAgent, msg);
                }
            }
        }

       
        public boolean done()
        {
            return false;
        }
    }
    
    /**
     * Returns the Tribe object of the Tribe agent
     * 
     * @return the tribe object of the tribe agent
     */
    public Tribe getTribe()
    {
        return tribe;
    }
    

    /**
     * Sets the Tribe object of the Tribe agent.
     * 
     * @param tribe the tribe object of the tribe agent
     */
    public void setTribe(Tribe tribe)
    {
        this.tribe = tribe;
    }
    
    /* 
     * (non-Javadoc)
     * @see es.upm.woa.agent.group5.WOAAgent#formatLog(java.lang.String, java.lang.Object[])
     */
    @Override
    public String formatLog(String msg, Object... args)
    {
        // The padded agent tag is prepended to the pattern only, so {0} in msg still refers to the
        // first argument.
        return super.formatLog(LogFormatter.getPaddedString("<AgTribe:" + this.getLocalName() + "> ") + msg, args);
    }
}
