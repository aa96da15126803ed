package es.upm.woa.agent.group5;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.agent.utils.WOAUtils;
import es.upm.woa.ontology.GameOntology;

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
 * Base class for the game agents. Every agent shares one SL codec and the game ontology, so
 * messages built here carry the same language and ontology names that the content manager
 * registers.
 */
public class WOAAgent extends Agent {

    // Codec for the SL language used
    protected Codec codec = new SLCodec();

    // Ontology for the task
    protected Ontology ontology = GameOntology.getInstance();

    private Logger logger = null;

    /**
     * Adds a ConsoleHandler for the logger passing the defined formatter class as parameter.
     */
    protected void initLog(){

        //Avoid to print ugly logs from out of this agent console
        logger.setUseParentHandlers(false);

        ConsoleHandler handler = new ConsoleHandler();

        //Assign formatter to the handler
        Formatter formatter = new LogFormatter();
        handler.setFormatter(formatter);

        //Add handler to the logger
        logger.addHandler(handler);
    }

    /**
     * Register language and ontology
     */
    protected void setup(AgentType agentType,Logger logger) {

        // Register language and ontology
        super.setup();
        // The logger must be stored before initLog runs, because initLog configures this field.
        this.logger = logger;


        // Both must be registered before any fillContent or extractContent call on this agent's
        // content manager.
        getContentManager().registerLanguage(codec);
        getContentManager().registerOntology(ontology);
        initLog();
        // Only the WORLD agent is advertised in the directory. Other agent types skip
        // registration.
        if(agentType == AgentType.WORLD){
            // Register in Yellow Pages as Game Engine AgentType.WORLD
            WOAUtils.registerIntoSD(this,getName(),getLocalName(),agentType.name());
            logger.info(formatLog("{0} has been registered in the DF(Yellow Pages)",getLocalName()));
        }

    }

    /**
     * Generate a proto message with predefined values
     */
    protected ACLMessage newMessage(Integer performative) {
        // Language and ontology are set so that the receiver's content manager can select the
        // matching codec when it extracts the content.
        ACLMessage response = new ACLMessage(performative);
        response.setLanguage(codec.getName());
        response.setOntology(ontology.getName());
        return response;
    }

    /**
     * Fill the message content with the given action
     */
    protected Action fillMessageWithAction(ACLMessage msg, AID sender, AgentAction agentAction) {

        // The given AID is named as the actor of the wrapped action. If filling fails, the trace
        // is printed and the Action is still returned, but msg keeps no content.
        Action action = new Action(sender, agentAction);
        try {
            getContentManager().fillContent(msg, action);
        } catch (Exception e) { e.printStackTrace(); }

        return action;
    }

    /**
     * Extracts the content of message
     * @param msg
     * @return AgentAction concept
     */
    protected Concept getConceptFromMessage(ACLMessage msg){
        // If extraction throws, ce stays null and the instanceof check fails. So null is returned
        // both for unreadable content and for content that is not an Action.
        ContentElement ce = null;
        try {
            ce = getContentManager().extractContent(msg);
        } catch (Codec.CodecException e) {
            e.printStackTrace();
        } catch (OntologyException oe) {
            oe.printStackTrace();
        }

        if (ce instanceof Action) {
            Action agAction = (Action) ce;
            Concept conc = agAction.getAction();
            return conc;
        }

        return null;
    }

    /**
     * Send "not understood" message when receive an action which is not expected
     * @param myAgent
     * @param msg
     */
    protected void sendNotUnderstood(Agent myAgent, ACLMessage msg) {
        logger.log(Level.INFO, myAgent.getLocalName() + ": Mamma mia!! non capisco il messaggio di "+ msg.getSender().getLocalName());
        // createReply carries over the conversation id and addressing from msg, so the sender can
        // match this refusal to its request.
        ACLMessage reply = msg.createReply();
        reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        myAgent.send(reply);
        logger.log(Level.INFO, myAgent.getLocalName() + ": Perplexity sent");
    }

    /**
     * Return formatted String instance and replace the placeholders with arguments
     */
    public String formatLog(String msg , Object... args) {
        // Placeholders are indexed, so {0} takes args[0]. A single quote in msg starts a quoted
        // literal, so apostrophes have to be doubled.
        MessageFormat form = new MessageFormat(msg);
        return form.format(args);
    }


    /**
     * Log sent ACLMessage
     */
    public String logSentACLMessage(ACLMessage msg){
        // Default message info printed
        ContentElement ce = null;
        try {

            ce = getContentManager().extractContent(msg);

        if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();
                // Only the first intended receiver is named in the log line.
                Iterator iter = msg.getAllIntendedReceiver();
                AID receiver = (AID)iter.next();

                // {4} is the conversation id. It is printed first although it is passed last, e.g.
                // "convID[c1] W sent MoveToCell REQUEST to U1".
                return formatLog("convID[{4}] {0} sent {1} {2} to {3}", getLocalName(), conc.getClass().getSimpleName(),ACLMessage.getPerformative(msg.getPerformative()) ,receiver.getLocalName(),msg.getConversationId());
            }
        } catch (UngroundedException e) {e.printStackTrace();} catch (Codec.CodecException e) {e.printStackTrace();} catch (OntologyException e) {e.printStackTrace();}

        // Fallback for content that is not an Action or could not be extracted: only the local
        // name and performative are shown.
        return formatLog(" {0} sent {1} to the world", getLocalName(), ACLMessage.getPerformative(msg.getPerformative()));
    }

    /**
     * Log received ACLMessage
     */
    public String logReceiveACLMessage(ACLMessage msg){

        // Default message info printed
        ContentElement ce = null;
        try {
            ce = getContentManager().extractContent(msg);
            if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();
                return formatLog("convID[{4}] {0} received {1} {2} from {3}", getLocalName(), conc.getClass().getSimpleName(), ACLMessage.getPerformative(msg.getPerformative()), msg.getSender().getLocalName(),msg.getConversationId());
            }

        } catch (UngroundedException e) {e.printStackTrace();} catch (Codec.CodecException e) {e.printStackTrace();} catch (OntologyException e) {e.printStackTrace();}
        // Same fallback text as for sent messages: only the local name and performative are shown.
        return formatLog(" {0} sent {1} to the world", getLocalName(), ACLMessage.getPerformative(msg.getPerformative()));

    }

}
