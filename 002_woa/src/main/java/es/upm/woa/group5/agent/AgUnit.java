/*
 * Drives one unit agent of the game: it waits for a strategy assignment, turns it into a batch of
 * one-shot requests to the world agent, and reacts to the world's replies. setup registers two
 * cyclic receivers, one for game-ontology replies and one for strategy-ontology assignments.
 * Nothing is requested until an assignment moves moveDirection away from -1. performStrategy
 * queues the request behaviours; each looks up the world through the DF when needed, sends one
 * REQUEST with a fresh conversation id and finishes. An INFORM for a requested action, or a cell
 * notification, calls performStrategy again, so the same batch is queued once more.
 */
package es.upm.woa.group5.agent;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.BuildingType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.group5.ontology.AssignStrategyToUnit;
import es.upm.woa.group5.ontology.StrategyOntology;
import es.upm.woa.object.ResourceTileType;
import es.upm.woa.object.StrategyType;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.CreateUnit;
import es.upm.woa.ontology.ExploitResource;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyCellDetail;

import jade.content.Concept;
import jade.content.onto.Ontology;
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
 * This {@link WOAAgent} represents a Unit
 */
public class AgUnit extends WOAAgent {

	private enum UnitStatus {IDLE,MOVING,CREATING_UNIT,BUILDING,EXPLOITING_RESOURCE}
	private Logger logger = null;
	/**
	 * Phase of the unit as last reported by the world: AGREE sets the matching busy value, and
	 * INFORM, FAILURE or REFUSE set it back to IDLE.
	 */
	private UnitStatus status = UnitStatus.IDLE;
	/**
	 * -1 means no assignment yet, and performStrategy queues nothing while it holds this value;
	 * any other value is sent as the target direction of each MoveToCell request.
	 */
	private int moveDirection = -1;
	/**
	 * Default until a strategy message arrives; performStrategy queues work only for this value
	 * and for ExploitResources.
	 */
	private StrategyType selectedStrategy = StrategyType.CreateTownHallAndFarmAndStartFarming;
	/**
	 * Replaced only when an ExploitResources assignment names a resource; otherwise the earlier
	 * value stays.
	 */
	private ResourceTileType selectedResourceToExploit = ResourceTileType.Forest;
	protected Ontology strategyOntology = StrategyOntology.getInstance();

	/**
	 * Start of the current DF search; findWorld resets it on every call.
	 */
	private Date searchWorldStartTime = new Date();
	/**
	 * Set by findWorld and kept for later requests, so the DF is searched only while this is null.
	 */
	private AID agWorld = null;
	/**
	 * Collects the cells reported by NotifyCellDetail and holds the unit's current cell.
	 */
	private Unit unit = new Unit();
	
	/**
	 * Agent Setup method
	 */
	@Override
	protected void setup() {
		// The logger is named after the local name and must exist before super.setup, which
		// attaches its console handler.
		logger = Logger.getLogger(this.getLocalName());
		super.setup(AgentType.UNIT, logger);
		
		//Behaviour to receive messages from world
		this.addBehaviour(new ReceiveMessagesFromWorldBehaviour());
		
		
		// The strategy ontology must be registered before strategy messages can be decoded by
		// getConceptFromMessage.
		getContentManager().registerOntology(strategyOntology);
		this.addBehaviour(new ReceiveMessagesForStrategyBehaviour());
		// Queues nothing at start, since moveDirection is still -1; work begins with the first
		// strategy message.
		performStrategy();
	}

	/**
	 * find the {@link AgWorld} to send request actions
	 * @param myAgent the sender agent
	 */
	protected void findWorld(Agent myAgent) {
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType(AgentType.WORLD.name());
		dfd.addServices(sd);
		searchWorldStartTime = new Date();

		boolean end = false;
		try {
			// Polls the DF every 5 seconds; once 60 seconds have passed, the loop ends after one
			// last search. For example, with no match at 0, 5 and so on up to about 60 s, it gives
			// up after the search near 60 s and its wait, leaving agWorld null.
			while (!end) {
				if (new Date().getTime() - searchWorldStartTime.getTime() >= 60000) {
					end = true;
				}

				DFAgentDescription[] res = DFService.search(myAgent, dfd);
				if (res.length > 0) {
					// Only the first match is used when several agents offer the world service.
					agWorld = res[0].getName();
					end = true;
				} else {
					// findWorld runs inside a behaviour's action on the agent's single thread, so
					// no other behaviour of this agent runs until it returns.
					doWait(5000);
				}
			}
		} catch (Exception e) {
			// An exception from the search ends the loop at once, since the catch sits outside it;
			// agWorld keeps its previous value.
			e.printStackTrace();
		}
	}

	
	/**
	 * Simple behaviour to create an unit
	 */
	private class CreateUnitBehaviour extends SimpleBehaviour{

		@Override
		public void action() {
			// The world is looked up on the first request that needs it; later behaviours reuse
			// agWorld.
			if (agWorld == null) {
				AgUnit.this.findWorld(myAgent);
			}

			try {
				ACLMessage msg = AgUnit.this.newMessage(ACLMessage.REQUEST);
				msg.addReceiver(agWorld);
				Action a = AgUnit.this.fillMessageWithAction(msg, myAgent.getAID(), new CreateUnit());
				// The protocol is the simple class name of the wrapped action, e.g. CreateUnit.
				// Replies are dispatched by language, ontology and content type, not by this
				// random conversation id.
				msg.setProtocol(a.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				try {
					send(msg);
					logger.info(logSentACLMessage(msg));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public boolean done() {
			// Returning true makes the action run once before the behaviour is removed, so each
			// queued behaviour sends exactly one request.
			return true;
		}
		
	}
	
	/**
	 * Simple behaviour to start exploiting a resource
	 */
	private class ExploitResourceBehaviour extends SimpleBehaviour{

		@Override
		public void action() {
			if (agWorld == null) {
				AgUnit.this.findWorld(myAgent);
			}

			try {
				ACLMessage msg = AgUnit.this.newMessage(ACLMessage.REQUEST);
				msg.addReceiver(agWorld);
				Action a = AgUnit.this.fillMessageWithAction(msg, myAgent.getAID(), new ExploitResource());
				msg.setProtocol(a.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				try {
					send(msg);
					logger.info(logSentACLMessage(msg));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public boolean done() {
			// Done after one run, like the other request behaviours.
			return true;
		}
		
	}
	
	/**
	 * Simple behaviour to move the unit to adjacent cell
	 */
	private class MoveUnitBehaviour extends SimpleBehaviour{

		@Override
		public void action() {
			if (agWorld == null) {
				findWorld(myAgent);
			}

			try {
				ACLMessage msg = newMessage(ACLMessage.REQUEST);
				msg.addReceiver(agWorld);
				MoveToCell mtc = new MoveToCell();
				// moveDirection is read when this action runs, not when the behaviour was queued,
				// so a strategy message handled in between changes the direction sent.
				mtc.setTargetDirection(moveDirection);
				Action a = fillMessageWithAction(msg, myAgent.getAID(), mtc);
				msg.setProtocol(a.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				try {
					send(msg);
					logger.info(logSentACLMessage(msg));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public boolean done() {
			return true;
		}
		
	}
	
	/**
	 *Simple behaviour to build a {@link BuildingType}
	 */
	private class CreateBuildingBehaviour extends SimpleBehaviour{
		
		/**
		 * Kind of building to request; its name is what goes into the CreateBuilding action.
		 */
		private BuildingType type;
		
		public CreateBuildingBehaviour(BuildingType type) {
			this.type = type;
		}

		@Override
		public void action() {
			if (agWorld == null) {
				findWorld(myAgent);
			}

			try {
				ACLMessage msg = newMessage(ACLMessage.REQUEST);
				msg.addReceiver(agWorld);
				CreateBuilding cb = new CreateBuilding();
				cb.setBuildingType(type.getName());
				Action a = AgUnit.this.fillMessageWithAction(msg, myAgent.getAID(), cb);
				msg.setProtocol(a.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				try {
					send(msg);
					logger.info(logSentACLMessage(msg));
					// Logged after the send, so it appears only when send did not throw.
					logger.info(formatLog("BuildingType to build {0}",type.getName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean done() {
			return true;
		}
		
	}

	
	/**
	 * Agent behaviour to receive messages from World agent
	 */
	private class ReceiveMessagesFromWorldBehaviour extends CyclicBehaviour {

		@Override
		public void action() {

			// Takes only messages in the codec's language and the game ontology; strategy messages
			// stay in the queue for the other receiver.
			ACLMessage msg = receive(MessageTemplate.and(
					MessageTemplate.MatchLanguage(codec.getName()),
					MessageTemplate.MatchOntology(ontology.getName())));

			if (msg != null) {

				// A null concept, from content that fails to decode or is not an Action, falls
				// through to the final else and is answered NOT_UNDERSTOOD.
				Concept conc = getConceptFromMessage(msg);
				logger.info(logReceiveACLMessage(msg));
				// For each requested action, AGREE marks the unit busy. FAILURE or REFUSE returns
				// it to IDLE without new requests. INFORM returns it to IDLE and queues the
				// strategy's batch again. Any other performative gets NOT_UNDERSTOOD.
				if (conc instanceof CreateUnit) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						status = UnitStatus.IDLE;
						performStrategy();
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.CREATING_UNIT;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					}else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}else if (conc instanceof MoveToCell) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						status = UnitStatus.IDLE;
						performStrategy();
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.MOVING;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					}else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}else if (conc instanceof NotifyCellDetail) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						NotifyCellDetail ncd = (NotifyCellDetail) conc;
						// The reported cell is both added to the known cells and made the unit's
						// current cell.
						unit.addCell(ncd.getNewCell());
						unit.setCell(ncd.getNewCell());
						
						// The logged total is the list size after addCell, and MessageFormat
						// prints the coordinates with locale grouping, e.g. 1234 as 1,234.
						logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}",msg.getConversationId(),ncd.getNewCell().getX(),ncd.getNewCell().getY(),unit.getListOfDiscoveredCells().size()));
						// Unlike the action replies, a cell notification leaves status unchanged.
						performStrategy();
					}else {
						sendNotUnderstood(myAgent, msg);
					}
				}else if (conc instanceof CreateBuilding) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						status = UnitStatus.IDLE;
						performStrategy();
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.BUILDING;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					}else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}else if (conc instanceof ExploitResource) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						status = UnitStatus.IDLE;
						performStrategy();
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.EXPLOITING_RESOURCE;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					}else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}
				else {
					sendNotUnderstood(myAgent, msg);
				}
			}

		}

	}
	
	/**
	 * Agent behaviour to receive strategy assignments
	 */
	private class ReceiveMessagesForStrategyBehaviour extends CyclicBehaviour {

		@Override
		public void action() {

			// Filters on the strategy ontology's name, so this receiver never takes the world's
			// replies.
			ACLMessage msg = receive(MessageTemplate.and(
					MessageTemplate.MatchLanguage(codec.getName()),
					MessageTemplate.MatchOntology(strategyOntology.getName())));

			if (msg != null) {

				Concept conc = getConceptFromMessage(msg);
				logger.info(logReceiveACLMessage(msg));
				if (conc instanceof AssignStrategyToUnit) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						AssignStrategyToUnit strategy = (AssignStrategyToUnit) conc;
						moveDirection = strategy.getTargetDirection();
						// valueOf needs the exact name of an enum constant; any other string
						// throws IllegalArgumentException out of this action.
						selectedStrategy = StrategyType.valueOf(strategy.getStrategy());
						// The resource from earlier assignments is kept unless this one is
						// ExploitResources and names a resource.
						if (selectedStrategy == StrategyType.ExploitResources && strategy.getResourceToExploit() != null) {
							selectedResourceToExploit =  ResourceTileType.valueOf(strategy.getResourceToExploit());
						}
						
						// Each INFORM assignment queues a new batch at once, even while an earlier
						// batch is still waiting for replies.
						performStrategy();
						
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}
				else {
					sendNotUnderstood(myAgent, msg);
				}
			}

		}

	}
	
	/**
	 * Queues request behaviours in order. None waits for a reply, so the world may receive them
	 * all before answering any. For example, with a direction set,
	 * CreateTownHallAndFarmAndStartFarming queues five requests: town hall, farm, exploit, new
	 * unit, move. ExploitResources queues two, and any other strategy or a moveDirection of -1
	 * queues none.
	 */
	public void performStrategy() {
		if (moveDirection != -1) {
			if (selectedStrategy == StrategyType.CreateTownHallAndFarmAndStartFarming) {
				this.addBehaviour(new CreateBuildingBehaviour(BuildingType.TOWN_HALL));
				this.addBehaviour(new CreateBuildingBehaviour(BuildingType.FARM));
				this.addBehaviour(new ExploitResourceBehaviour());
				this.addBehaviour(new CreateUnitBehaviour());
				this.addBehaviour(new MoveUnitBehaviour());
			}else if (selectedStrategy == StrategyType.ExploitResources) {
				this.addBehaviour(new ExploitResourceBehaviour());
				this.addBehaviour(new MoveUnitBehaviour());

			}
		}
	
	}
	
	/*
	 * (non-Javadoc)
	 * @see es.upm.woa.group5.agent.WOAAgent#formatLog(java.lang.String, java.lang.Object[])
	 */
	@Override
	public String formatLog(String msg, Object... args){
		// The padded prefix becomes part of the MessageFormat pattern, so a quote or brace in the
		// local name would be read as pattern syntax.
		return super.formatLog(LogFormatter.getPaddedString("<AgUnit:"+getLocalName()+"> ")+msg, args);	
	}
}
