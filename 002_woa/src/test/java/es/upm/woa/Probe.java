package es.upm.woa;

import es.upm.woa.group5.ontology.StrategyOntology;
import es.upm.woa.ontology.GameOntology;

import jade.content.AgentAction;
import jade.content.ContentManager;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;

/**
 * A test agent that talks to the world in the game ontology: it sends requests on the test's
 * behalf and keeps every message it receives in the game or strategy ontology. It stands in as a
 * tribe, and as the units of team 3 (see es.upm.woa.group3.agent.AgUnit), which the world starts
 * by its group number.
 */
public class Probe extends Agent {
    public static final Map<String, Probe> STARTED = new ConcurrentHashMap<>();

    public final List<ACLMessage> received = new CopyOnWriteArrayList<>();
    private final ContentManager content = new ContentManager();

    @Override
    protected void setup() {
        content.registerLanguage(new SLCodec());
        content.registerOntology(GameOntology.getInstance());
        content.registerOntology(StrategyOntology.getInstance());
        STARTED.put(getLocalName(), this);
        addBehaviour(new CyclicBehaviour(this) {
            @Override
            public void action() {
                ACLMessage msg = receive(MessageTemplate.or(MessageTemplate.MatchOntology(GameOntology.getInstance().getName()),
                        MessageTemplate.MatchOntology(StrategyOntology.getInstance().getName())));
                if (msg == null) {
                    block();
                } else {
                    received.add(msg);
                }
            }
        });
    }

    /** Sends the action to the world as a REQUEST and returns its conversation id. */
    public String request(AgentAction action) throws Exception {
        return send(ACLMessage.REQUEST, "world", action, action.getClass().getSimpleName());
    }

    /** Sends the action in the game ontology, with this protocol (may be null). */
    public String send(int performative, String to, AgentAction action, String protocol) throws Exception {
        ACLMessage msg = new ACLMessage(performative);
        msg.addReceiver(new AID(to, AID.ISLOCALNAME));
        msg.setLanguage(new SLCodec().getName());
        msg.setOntology(GameOntology.getInstance().getName());
        msg.setProtocol(protocol);
        msg.setConversationId(UUID.randomUUID().toString());
        synchronized (content) {
            content.fillContent(msg, new Action(getAID(), action));
        }
        send(msg);
        return msg.getConversationId();
    }

    /** The action carried by a received message. */
    @SuppressWarnings("unchecked")
    public <T> T action(ACLMessage msg) throws Exception {
        synchronized (content) {
            return (T) ((Action) content.extractContent(msg)).getAction();
        }
    }

    private Object actionOrNull(ACLMessage msg) {
        try {
            return action(msg);
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits for the reply with this performative in the conversation. */
    public ACLMessage await(String conversationId, int performative) throws Exception {
        return await(performative, conversationId, null);
    }

    /** Waits for a message with this performative whose action is of the given type. */
    public ACLMessage await(int performative, Class<?> actionType) throws Exception {
        return await(performative, null, actionType);
    }

    private ACLMessage await(int performative, String conversationId, Class<?> actionType) throws Exception {
        long deadline = System.currentTimeMillis() + GameHarness.TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            for (ACLMessage msg : received) {
                if (msg.getPerformative() == performative
                        && (conversationId == null || conversationId.equals(msg.getConversationId()))
                        && (actionType == null || actionType.isInstance(actionOrNull(msg)))) {
                    return msg;
                }
            }
            Thread.sleep(20);
        }
        fail(getLocalName() + " got no " + ACLMessage.getPerformative(performative) + " for "
                + (actionType == null ? conversationId : actionType.getSimpleName()));
        return null;
    }

    /** How many received messages carry an action of this type. */
    public long count(Class<?> actionType) {
        long n = 0;
        for (ACLMessage msg : received) {
            if (actionType.isInstance(actionOrNull(msg))) {
                n++;
            }
        }
        return n;
    }
}
