/*
 * Shared base for the game's agents: it holds the SL codec and the game ontology, builds and fills
 * request messages, decodes incoming action content and formats log lines. Subclasses call
 * setup(AgentType, Logger) first, because it registers the codec and ontology with the content
 * manager and installs the logger that sendNotUnderstood writes to. Filling and extracting content
 * depend on that registration. World agents are also registered through WOAUtils during setup.
 */
package es.upm.woa.group5.agent;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.agent.utils.WOAUtils;

import jade.content.AgentAction;
import jade.content.Concept;
import jade.content.ContentElement;
import jade.content.lang.Codec;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.Ontology;
import jade.content.onto.OntologyException;
import jade.content.onto.UngroundedException;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.lang.acl.ACLMessage;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the general class of the Strategy Game
 *
 */
public class WOAAgent extends Agent {
	
	/**
	 * newMessage stamps this codec's name and the ontology's name on each message, and receivers
	 * match on both.
	 */
	protected Codec codec = new SLCodec();
	protected Ontology ontology = es.upm.woa.ontology.GameOntology.getInstance();
	/**
	 * Set in setup and null before it, so initLog and sendNotUnderstood must not run earlier.
	 */
	private Logger logger = null;

	protected void initLog(){
		// With parent handlers off, records print only through the handler added here.
		// Logger.getLogger returns one logger per name, so a second call for the same name would
		// add a second handler and print each line twice.
		logger.setUseParentHandlers(false);
		ConsoleHandler handler = new ConsoleHandler();
		Formatter formatter = new LogFormatter();
		handler.setFormatter(formatter);
		logger.addHandler(handler);
	}
	
	protected void setup(AgentType agentType, Logger logger){
		super.setup();
		this.logger = logger;
		this.getContentManager().registerLanguage(codec);
		this.getContentManager().registerOntology(ontology);
		
		initLog();

		if (agentType == AgentType.WORLD){
			// Only world agents get a DF entry from this method.
			WOAUtils.registerIntoSD(this,getName(),getLocalName(),"REGISTRATION DESK");
			logger.info(formatLog("{0} has been registered in the DF(Yellow Pages) as REGISTRATION DESK",getLocalName()));
		}
		
		
	}
	

	protected ACLMessage newMessage(Integer FIPA_PERFORMATIVE) {
		
		ACLMessage response;

		response = new ACLMessage(FIPA_PERFORMATIVE);
		response.setLanguage(codec.getName());
		response.setOntology(ontology.getName());

		return response;
	}
	
	protected Action fillMessageWithAction(ACLMessage msg, AID sender, AgentAction agentAction) {
		
		// The given sender becomes the actor of the Action.
		Action a = new Action(sender, agentAction);
  		
  		try {
			// If filling fails, the error is only printed and the message is left without content.
			// The Action is still returned, so callers can read the wrapped action's class.
			this.getContentManager().fillContent(msg, a);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return a;
		
	}
	
	protected Concept getConceptFromMessage(ACLMessage msg){
		ContentElement ce = null; 
    	try { 
    	    ce = this.getContentManager().extractContent(msg);
    	} 
    	catch (Codec.CodecException e) { 
    		System.out.println(msg.toString());
    	    e.printStackTrace(); 
    	    return null;
    	} 
    	catch (OntologyException oe) { 
    		System.out.println(msg.toString());
    	     oe.printStackTrace();
    	     return null;
    	}
    	// Returns null both on decoding errors and when the content is not an Action, such as a
    	// predicate, so callers treat null as not understood.
    	if (ce instanceof Action) {
    	    Action agAction = (Action) ce;
    	    Concept conc = agAction.getAction();
    	    return conc;
       	}
		
    	return null;
    	
	}
	
	protected void sendNotUnderstood(Agent myAgent, ACLMessage msg) {
		// A NOT_UNDERSTOOD is never answered with another one, or the two agents would go on forever.
		if (msg.getPerformative() == ACLMessage.NOT_UNDERSTOOD) return;
		logger.log(Level.INFO, myAgent.getLocalName() + ": Mamma mia!! non capisco il messaggio di " + msg.getSender().getLocalName());
		// createReply addresses the answer back to the sender in the same conversation.
		ACLMessage reply = msg.createReply();
		reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
		myAgent.send(reply);
		logger.log(Level.INFO, myAgent.getLocalName() + ": Perplexity sent");
		
	}
	
	/**
	 * @param msg message identifier
	 * @param args arguments to format a pattern message
	 * 
	 * @return formatted message
	 */
	public String formatLog(String msg, Object... args){
		 // MessageFormat formats numbers with the default locale, e.g. 1234 as 1,234 in an English
		 // locale, and a single quote in the pattern starts a quoted section.
		 MessageFormat form = new MessageFormat(msg);
		 return form.format(args);
	}
	
	
	public String logSentACLMessage (ACLMessage msg){
		ContentElement ce = null; 
		try {
			ce = this.getContentManager().extractContent(msg);
			if (ce instanceof Action) {
			    Action agAction = (Action) ce;
			    Concept conc = agAction.getAction();
			    // The message must have at least one intended receiver, and only the first one is
			    // named.
			    Iterator iter = msg.getAllIntendedReceiver();
				AID receiver = (AID)iter.next();
			    // Indices follow argument order, so {4}, the conversation id, is printed first
			    // though passed last.
			    return formatLog("convID[{4}] {0} sent {1} {2} to {3}", getLocalName(), conc.getClass().getSimpleName(), ACLMessage.getPerformative(msg.getPerformative()),receiver.getLocalName(),msg.getConversationId());
			}
		} catch (UngroundedException e) {
			e.printStackTrace();
		} catch (Codec.CodecException e) {
			e.printStackTrace();
		} catch (OntologyException e) {
			e.printStackTrace();
		}
		
	    // Fallback when the content fails to decode or is not an Action; it names only the agent
	    // and the performative.
	    return formatLog(" {0} sent {1} to the world", getLocalName(),ACLMessage.getPerformative(msg.getPerformative()));
	}
	
	public String logReceiveACLMessage (ACLMessage msg){
		ContentElement ce = null; 
		try {
			// The content is decoded again here for logging, separately from getConceptFromMessage
			// on the same message.
			ce = this.getContentManager().extractContent(msg);
			if (ce instanceof Action) {
			    Action agAction = (Action) ce;
			    Concept conc = agAction.getAction();
			    return formatLog("convID[{4}] {0} received {1} {2} from {3}", getLocalName(), conc.getClass().getSimpleName(), ACLMessage.getPerformative(msg.getPerformative()), msg.getSender().getLocalName(),msg.getConversationId());
			}
		} catch (UngroundedException e) {
			e.printStackTrace();
		} catch (Codec.CodecException e) {
			e.printStackTrace();
		} catch (OntologyException e) {
			e.printStackTrace();
		}
		
	    // Fallback for content that fails to decode or is not an Action, naming only the agent and
	    // the performative.
	    return formatLog(" {0} sent {1} to the world", getLocalName(),ACLMessage.getPerformative(msg.getPerformative()));
	}
}
