package es.upm.woa.group5.agent;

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
 * Base class holding the shared codec, ontology, message helpers and log formatting used by the
 * agents.
 */
public class WOAAgent extends Agent {

    /**
     * newMessage stamps these names on outgoing messages, and receivers filter on them.
     */
    protected Codec codec = new SLCodec();
    protected Ontology ontology = GameOntology.getInstance();
    private Logger logger = null;

    protected void initLog() {
        // Without this, records would also go to the parent handlers and print a second time,
        // unformatted.
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        Formatter formatter = new LogFormatter();
        handler.setFormatter(formatter);
        // Each call adds one more handler to this logger, so every call after the first prints
        // each record once more.
        logger.addHandler(handler);
    }

    protected void setup(AgentType agentType, Logger logger) {
        super.setup();
        this.logger = logger;
        //Let JADE know that we will use the language to exchange semantic meaningful messages.
        getContentManager().registerLanguage(codec);
        getContentManager().registerOntology(ontology);

        //Init log format
        initLog();

        // Only WORLD agents register in the DF here. Units only search it.
        if (agentType == AgentType.WORLD) {
            WOAUtils.registerIntoSD(this, getName(), getLocalName(), "REGISTRATION DESK");
            logger.info(formatLog("{0} has been registered in the DF(Yellow Pages)", getLocalName()));
        }
    }

    // It avoids some repeated code
    protected ACLMessage newMessage(Integer FIPA_PERFORMATIVE) {
        // The Integer is unboxed, so a null performative throws here.
        ACLMessage response = new ACLMessage(FIPA_PERFORMATIVE);
        response.setLanguage(codec.getName());
        response.setOntology(ontology.getName());
        return response;
    }

    // Very closely to the theory, an Agent Action is something that is
    // carried out intentionally by the Agent.
    // Also in the SL language, the communicative acts or
    // actions are represented with the keyword action, having two parameters:
    // the agent identifier of who is doing the action
    // and an expression that represents the action.
    protected Action fillMessageWithAction(ACLMessage msg, AID sender, AgentAction agentAction) {
        // If fillContent fails, the error is only printed and the message keeps whatever content
        // it had. The Action is still returned.
        Action a = new Action(sender, agentAction);
        try {
            getContentManager().fillContent(msg, a);
        } catch(Exception e) {e.printStackTrace();}
        return a;
    }

    // Returns the Concept of the action of the message.
    protected Concept getConceptFromMessage(ACLMessage msg) {

        // ce stays null when decoding fails, and the method then returns null.
        ContentElement ce = null;
        try
        {
            // Let JADE convert from String to Java objects
            ce = getContentManager().extractContent(msg);
        } catch (jade.content.lang.Codec.CodecException e) {
            System.out.print(msg.toString());
            e.printStackTrace();
        } catch (OntologyException oe) {
            System.out.print(msg.toString());
            oe.printStackTrace();
        }

        // In case of an Action, it is handled as follow
        if (ce instanceof Action){
            Action agAction = (Action)ce;
            Concept conc = agAction.getAction();
            return conc;

        }
        return null;

    }

    // If we do not know/understand a message, it only will answer saying so
    protected void sendNotUnderstood(Agent myAgent, ACLMessage msg) {
        logger.log(Level.INFO, myAgent.getLocalName() + ": Mamma mia!! non capisco il messaggio di " + msg.getSender().getLocalName());
        // Inform that we do cannot perform the task
        ACLMessage reply = msg.createReply();
        reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        myAgent.send(reply);
        logger.log(Level.INFO, myAgent.getLocalName() + ": Perplexity sent");
    }

    /**
     * Any agent can override formatLog so we can add any behaviour we want
     */
    public String formatLog(String msg, Object... args) {
        // The whole string is a MessageFormat pattern: {n} picks args[n], and a single quote
        // starts a quoted section unless doubled.
        MessageFormat form = new MessageFormat(msg);
        return form.format(args);
    }

    public String logSentACLMessage(ACLMessage msg){
        ContentElement ce = null;
        try {
            // The content is decoded again just for the log line.
            ce = getContentManager().extractContent(msg);
            if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();
                // Only the first intended receiver is named in the log, even when several are set.
                Iterator iter = msg.getAllIntendedReceiver();
                AID receiver = (AID) iter.next();

                return formatLog("convID[{4}] {0} sent {1} {2} to {3}",
                        getLocalName(),
                        conc.getClass().getSimpleName(),
                        ACLMessage.getPerformative(msg.getPerformative()),
                        receiver.getLocalName(), msg.getConversationId());
            }
        } catch (UngroundedException e) {
            e.printStackTrace();
        } catch (jade.content.lang.Codec.CodecException e) {
            e.printStackTrace();
        } catch (OntologyException e) {
            e.printStackTrace();
        }

        // Fallback for content that is not an Action or fails to decode. It has a leading space
        // and no conversation id.
        return formatLog(" {0} sent {1} to the world",
                getLocalName(),
                ACLMessage.getPerformative(msg.getPerformative()));
    }


    public String logReceiveACLMessage(ACLMessage msg){
        ContentElement ce = null;
        try {
            ce = getContentManager().extractContent(msg);
            if (ce instanceof Action) {
                Action agAction = (Action) ce;
                Concept conc = agAction.getAction();

                return formatLog("convID[{4}] {0} received {1} {2} from {3}",
                        getLocalName(),
                        conc.getClass().getSimpleName(),
                        ACLMessage.getPerformative(msg.getPerformative()),
                        msg.getSender().getLocalName(), msg.getConversationId());
            }
        } catch (UngroundedException e) {
            e.printStackTrace();
        } catch (jade.content.lang.Codec.CodecException e) {
            e.printStackTrace();
        } catch (OntologyException e) {
            e.printStackTrace();
        }

        return formatLog(" {0} sent {1} to the world",
                getLocalName(),
                ACLMessage.getPerformative(msg.getPerformative()));
    }
}
