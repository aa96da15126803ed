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
 * Base agent with shared messaging and logging helpers for the game agents
 */
public class WOAAgent extends Agent {

    protected Codec codec = new SLCodec();
    protected Ontology ontology = GameOntology.getInstance();
    /**
     * Stays null until setup assigns it, so initLog and sendNotUnderstood throw
     * NullPointerException if called before setup.
     */
    private Logger logger = null;

    /**
     * Inits the log.
     */
    protected void initLog() {
        // Without this, each record prints twice: once through the root console handler and once
        // through the handler added below.
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        Formatter formatter = new LogFormatter();
        handler.setFormatter(formatter);
        // Every call adds another handler, so calling initLog more than once repeats each record
        // once per call.
        logger.addHandler(handler);
    }

    /**
     * Subclasses must call this before sending or reading content, because fillContent and
     * extractContent only work once the codec and ontology are registered.
     */
    protected void setup(AgentType agentType, final Logger logger) {
        super.setup();

        // Register the SL content language and the game ontology
        this.logger = logger;
        getContentManager().registerLanguage(codec);
        getContentManager().registerOntology(ontology);
        initLog();

        // Only the WORLD agent registers in the directory, using its type name as the service
        // type.
        if (agentType == AgentType.WORLD) {
            WOAUtils.registerIntoSD(this, this.getName(), this.getLocalName(), agentType.name());
            logger.info(formatLog("{0} has been registered in the DF(Yellow Pages)", this.getLocalName()));
        }

    }

    /**
     * Creates a new message object with proper ontology and codec
     * @param FIPA_PERFORMATIVE
     * @return  new <code>ACLMessage</code> object.
     */
    protected ACLMessage newMessage(Integer FIPA_PERFORMATIVE) {
        // The receiver must have registered the same language and ontology names, or extracting
        // the content fails on its side.
        ACLMessage response = new ACLMessage(FIPA_PERFORMATIVE);
        response.setLanguage(codec.getName());
        response.setOntology(ontology.getName());
        return response;
    }

    /**
     * Wraps the <code>AgentAction</code> into an <code>Action</code> and fills the message content with it
     * @param msg
     * @param sender
     * @param agentAction
     * @return Action
     */
    protected Action fillMessageWithAction(ACLMessage msg, AID sender,  AgentAction agentAction){
        // If filling fails, the error is only printed and the Action is still returned, but the
        // message has no content.
        Action action = new Action(sender, agentAction);
        try {
            // Fill message content
            this.getContentManager().fillContent(msg, action);

        } catch(Exception e) {
            e.printStackTrace();
        }
        return action;
    }

    /**
     * Gets the <code>AgentAction</code> object from ACLMessage
     * as most actions use an AgentAction for communication
     */
    protected Concept getConceptFromMessage(ACLMessage msg){
        ContentElement ce = null;
        try {
            // Let JADE convert from String to Java objects
            // Output will be a Predicate or a Concept
            ce = this.getContentManager().extractContent(msg);
        }
        catch (Codec.CodecException ce2) {
            ce2.printStackTrace();
        }
        catch (OntologyException oe) {
            oe.printStackTrace();
        }

        // Both a failed parse and content that is not an Action end here and return null, so
        // callers cannot tell the two apart.
        if (ce instanceof Action) {
            Action agAction = (Action) ce;
            Concept conc = agAction.getAction();

            return conc;

        }
        return null;
    }

    /**
     * Is called in the case that the Agent does not understand the received message
     * @param myAgent
     * @param msg
     */
    protected void sendNotUnderstood(Agent myAgent, ACLMessage msg) {
        logger.log(Level.INFO, myAgent.getLocalName() + ": Mamma mia!! non capisco il messaggio di " + msg.getSender().getLocalName());
        // The reply is addressed to the original sender and keeps its conversation id.
        ACLMessage reply = msg.createReply();
        reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        myAgent.send(reply);
        logger.log(Level.INFO, myAgent.getLocalName() + ": Perplexity sent");
    }

    /**
     * Formats the string with the passed params
     * @param msg
     * @param args
     * @return the formatted string
     */
    public String formatLog (String msg, Object... args) {
        // MessageFormat treats single quotes as escapes, so a literal apostrophe in msg must be
        // doubled. For example, "{0} has {1}" with "A" and 3 gives "A has 3".
        MessageFormat form = new MessageFormat(msg);
        return form.format(args);
    }

    /**
     * This method log and returns string for the sent messages
     * @param msg
     * @return string for log
     */
    public String logSentACLMessage(ACLMessage msg) {
        ContentElement ce = null;

        try {
            // Let JADE convert from String to Java objects
            // Output will be a Predicate or a Concept
            ce = this.getContentManager().extractContent(msg);

            if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();
                // Only the first intended receiver is named in the log line.
                Iterator iter = msg.getAllIntendedReceiver();
                AID receiver = (AID) iter.next();

                return formatLog("convID[{4}] {0} sent {1} {2} to {3}",
                        this.getLocalName(), conc.getClass().getSimpleName(),
                        ACLMessage.getPerformative(msg.getPerformative()), receiver.getLocalName(),
                        msg.getConversationId());
            }

        } catch (UngroundedException e) {
            e.printStackTrace();
        } catch (Codec.CodecException e) {
            e.printStackTrace();
        } catch (OntologyException e) {
            e.printStackTrace();
        }
        // Used when the content is not an Action or cannot be parsed.
        return formatLog(" {0} sent {1} to the world", this.getLocalName(),
                ACLMessage.getPerformative(msg.getPerformative()));
    }

    /**
     * This method log and returns string for received messages
     * @param msg
     * @return the string for log
     */
    public String logReceiveACLMessage(ACLMessage msg) {
        ContentElement ce = null;

        try {
            // Let JADE convert from String to Java objects
            // Output will be a Predicate or a Concept
            ce = this.getContentManager().extractContent(msg);

            if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();
                return formatLog("convID[{4}] {0} received {1} {2} from {3}",
                        this.getLocalName(), conc.getClass().getSimpleName(),
                        ACLMessage.getPerformative(msg.getPerformative()), msg.getSender().getLocalName(),
                        msg.getConversationId());
            }

        } catch (UngroundedException e) {
            e.printStackTrace();
        } catch (Codec.CodecException e) {
            e.printStackTrace();
        } catch (OntologyException e) {
            e.printStackTrace();
        }
        return formatLog(" {0} sent {1} to the world", this.getLocalName(),
                ACLMessage.getPerformative(msg.getPerformative()));
    }

	
}
