/*
 * Runs a tribe agent that finds the world agent through the directory facilitator and sends it one
 * registration request. It also runs a receive loop that never ends and stores what INFORM
 * messages report in the shared Tribe: new units, known cells, and the initial map size, resources
 * and units. When the tribe is initialized, each starting unit gets a one-shot behaviour that
 * sends it a strategy and a direction number. The first unit builds a town hall and a farm. The
 * other units exploit whichever resource type currently has the fewest units assigned, tracked in
 * a shared count map.
 */
package es.upm.woa.group5.agent;

import es.upm.woa.agent.utils.AgentType;
import es.upm.woa.agent.utils.LogFormatter;
import es.upm.woa.group5.ontology.AssignStrategyToUnit;
import es.upm.woa.group5.ontology.StrategyOntology;
import es.upm.woa.object.ResourceTileType;
import es.upm.woa.object.StrategyType;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.InitalizeTribe;
import es.upm.woa.ontology.NotifyCellDetail;
import es.upm.woa.ontology.NotifyNewUnit;
import es.upm.woa.ontology.RegisterTribe;

import jade.content.Concept;
import jade.content.onto.Ontology;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.SimpleBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class AgTribe extends WOAAgent {

	private Logger logger = null;

	private Tribe tribe = null;
	private Cell startingPosition = null;
	/**
	 * Grows by one for each starting unit, so the first unit gets direction 1, the second gets 2,
	 * and so on.
	 */
	private int directionCounter = 1;
	/**
	 * Reset at every findWorld call; it marks the start of that call's 60-second search window.
	 */
	private Date searchWorldStartTime = new Date();

	private AID agWorld = null;

	/* Number of units currently exploiting each resource type. */
	private HashMap<ResourceTileType, Integer> resourcesBeingExploitedRightNow = new HashMap<>();
	
	protected void setup() {

		/* Start every resource type (except Ground) at zero. */
		{
			for (ResourceTileType resource : ResourceTileType.values()) {
				resourcesBeingExploitedRightNow.put(resource, 0);
			}
			// Removing Ground after the loop keeps it out of the scan in
			// calculateResourceToExploit.
			resourcesBeingExploitedRightNow.remove(ResourceTileType.Ground);
		}

		logger = Logger.getLogger(this.getLocalName());
		// The logger must exist before super.setup receives it.
		super.setup(AgentType.TRIBE, logger);

		// The receive loop is added before the registration behaviour, so the world's AGREE and
		// INFORM replies are taken in.
		ReceiveMessagesBehaviour b = new ReceiveMessagesBehaviour();
		addBehaviour(b);

		this.tribe = new Tribe();
		this.tribe.setListOfUnits(new ArrayList<>());

		this.addBehaviour(new CreateTribeBehaviour());
	}

	/**
	 * Finds the Agent World via DF and stores it in agWorld
	 */
	@SuppressWarnings("deprecation")
	protected void findWorld(Agent myAgent) {
		// The directory is searched by service type only, and the first match is used.
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType("REGISTRATION DESK");
		dfd.addServices(sd);

		this.searchWorldStartTime = new Date();
		boolean end = false;
		try {
			while (!end) {
				// Once 60 seconds have passed, end is set but one more search still runs; if it
				// finds nothing, one more 5-second wait follows before the loop exits and agWorld
				// stays null.
				if ((new Date().getTime() - this.searchWorldStartTime.getTime()) >= 60000L)
					end = true;
				DFAgentDescription[] res = DFService.search(myAgent, dfd);

				if (res.length > 0) {
					agWorld = res[0].getName();
					end = true;
					continue;
				} else {
					// nothing found, drop back to sleep mode for a bit
					doWait(5000);
				}

			}
		} catch (Exception e) {
			// Any exception ends the search and leaves agWorld unchanged.
			e.printStackTrace();
		}

	}

	/**
	 * Runs once, because done returns true, and sends a single RegisterTribe request.
	 */
	private class CreateTribeBehaviour extends SimpleBehaviour {

		public void action() {

			/* Get the world agent. */
			if (agWorld == null)
				findWorld(myAgent);

			/* Build the message. */
			try {
				ACLMessage msg = newMessage(ACLMessage.REQUEST);
				msg.addReceiver(agWorld);

				RegisterTribe RegTribe = new RegisterTribe();
				// The INFORM reply's team number is later stored in tribe.
				RegTribe.setTeamNumber(5);

				/**
				 * Fill content
				 */
				Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), RegTribe);

				// The protocol is the simple class name of the wrapped action, and each message
				// gets a fresh random conversation id.
				msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				/** Send the message. */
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

		public boolean done() {
			return true;
		}

	}

	/**
	 * Runs for the agent's lifetime because done returns false; each action call takes at most one
	 * matching message.
	 */
	private class ReceiveMessagesBehaviour extends SimpleBehaviour {

		public void action() {
			/** Receive a message */
			ACLMessage msg = receive(MessageTemplate.and(MessageTemplate
					.MatchLanguage(codec.getName()), MessageTemplate
					.MatchOntology(ontology.getName())));

			// receive returns null when no message matches the codec and ontology pair, so nothing
			// happens on that pass.
			if (msg != null) {

				/**
				 * Get the message content
				 */
				Concept conc = getConceptFromMessage(msg);

				logger.info(logReceiveACLMessage(msg));

				/** Handle message based on its content */
				if (conc instanceof NotifyNewUnit) {

					// Only INFORM is handled here; other performatives for this content are
					// dropped without a reply.
					if (msg.getPerformative() == ACLMessage.INFORM) {
						NotifyNewUnit obj = (NotifyNewUnit) conc;

						Unit newUnit = new Unit();
						newUnit.setAID(obj.getNewUnit());
						newUnit.setCell(obj.getLocation());
						newUnit.setTribe(myAgent.getAID());

						tribe.getListOfUnits().add(newUnit);

						logger.info(formatLog("New unit added..... Total Units: {0}",
								tribe.getListOfUnits().size()));

					}
				} else if (conc instanceof NotifyCellDetail) {

					if (msg.getPerformative() == ACLMessage.INFORM) {
						NotifyCellDetail obj = (NotifyCellDetail) conc;

						// Cells are appended without checking coordinates, so a changed cell adds
						// a second entry for the same position.
						tribe.getListOfKnownCells().add(obj.getNewCell());
						
						logger.info(formatLog(
								"convID[{0}] Newly discovered or changed cell [{1},{2}] added to known cells list.... Total Cells known: {3}", msg
										.getConversationId(), obj.getNewCell().getX(), obj.getNewCell()
										.getY(), tribe.getListOfKnownCells().size()));

					}
				} else if (conc instanceof InitalizeTribe) {

					if (msg.getPerformative() == ACLMessage.INFORM) {
						InitalizeTribe obj = (InitalizeTribe) conc;

						tribe.setMapHeight(obj.getMapHeight());
						tribe.setMapWidth(obj.getMapWidth());
						tribe.setFood(obj.getStartingResources().getFood());
						tribe.setWood(obj.getStartingResources().getWood());
						tribe.setGold(obj.getStartingResources().getGold());
						tribe.setStone(obj.getStartingResources().getStone());

						// The index of the unit in the list; index 0 gets the town-hall strategy
						// and every later unit gets ExploitResources.
						int unitCount = 0;
						for (Iterator i = obj.getAllUnitList(); i.hasNext();) {

							AID id = (AID) i.next();
							Unit unit = new Unit();
							unit.setAID(id);
							tribe.getListOfUnits().add(unit);
							StrategyType strat = StrategyType.CreateTownHallAndFarmAndStartFarming;

							/* Everyone except the first unit should exploit resources as default behavior. */
							if (unitCount > 0)
								strat = StrategyType.ExploitResources;
							
							
							Ontology strategyOntology = StrategyOntology.getInstance();
							// Registers the strategy ontology so the strategy behaviour can encode
							// its content.
							getContentManager().registerOntology(strategyOntology);
							// With three units this yields (CreateTownHallAndFarmAndStartFarming,
							// 1), (ExploitResources, 2) and (ExploitResources, 3); a later
							// initialization would continue the numbering from the field.
							addBehaviour(new AssignStrategyBehaviour(strat, unit, directionCounter));
							
							/* Give each unit a different direction. */
							directionCounter++;
								
							unitCount++;
						}

						tribe.getListOfKnownCells().add(obj.getStartingPosition());
						
						startingPosition = obj.getStartingPosition();
						// Placeholders 8 and 9 print the height first and the width second.
						logger.info(formatLog(
								"convID[{0}] Initialized Tribe with map size [{8},{9}], resources [food {1}, wood {2}, gold {3}, stone {4}] and {5} units at cell [{6},{7}]",
								msg.getConversationId(), tribe.getFood(), tribe.getWood(), tribe.getGold(),
								tribe.getStone(), tribe.getListOfUnits().size(), startingPosition.getX(),
								startingPosition.getY(), tribe.getMapHeight(), tribe.getMapWidth()));
					}
				}

				else if (conc instanceof RegisterTribe) {

					// AGREE needs no action, INFORM stores the assigned team number, and any other
					// performative is answered with NOT UNDERSTOOD.
					if (msg.getPerformative() == ACLMessage.AGREE) {

					} else if (msg.getPerformative() == ACLMessage.INFORM) {
						RegisterTribe obj = (RegisterTribe) conc;
						tribe.setTeamNumber(obj.getTeamNumber());
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}

				else {
					// Content of any other type gets NOT UNDERSTOOD whatever its performative.
					sendNotUnderstood(myAgent, msg);
				}

			}
		}

		public boolean done() {
			return false;
		}

	}
	
	 public Tribe getTribe() {
			return this.tribe;
		}

		public void setTribe(Tribe tribe) {
			this.tribe = tribe;
		}
	
	/**
	 * Prefixes every log line with a padded tag naming this agent.
	 */
	public String formatLog(String msg, Object... args){
		return super.formatLog(LogFormatter.getPaddedString("<AgTribe:"+this.getLocalName()+"> ") + msg, args);
	}
	
	/**
	 * A one-shot behaviour that sends one INFORM carrying a strategy, a direction and an optional
	 * resource to a single unit.
	 */
	private class AssignStrategyBehaviour extends SimpleBehaviour {
		private StrategyType strategyType = null;
		private Unit unit = null;
		private int direction = 0;
		
		public AssignStrategyBehaviour (StrategyType strategyType, Unit unit, int direction) {
			this.strategyType = strategyType;
			this.unit = unit;
			this.direction = direction;
		}

		public void action() {

			/* Build the message. */
			try {
				ACLMessage msg = newMessage(ACLMessage.INFORM);
				msg.addReceiver(unit.getAID());
				// Overrides the message ontology with the name "Strategy".
				msg.setOntology("Strategy");

				AssignStrategyToUnit assignStrategyAction = new AssignStrategyToUnit();
				assignStrategyAction.setStrategy(strategyType.name());
				assignStrategyAction.setTargetDirection(direction);
				
				// Stays null unless the strategy is ExploitResources.
				assignStrategyAction.setResourceToExploit(null);
				if (strategyType == StrategyType.ExploitResources){
					ResourceTileType resourceType = calculateResourceToExploit();
					assignStrategyAction.setResourceToExploit(resourceType.name());
					// The count rises when the message is built, so the next unit's behaviour sees
					// it; it is never lowered in this class.
					resourcesBeingExploitedRightNow.put(resourceType, resourcesBeingExploitedRightNow.get(resourceType) + 1);
				}

				/**
				 * Fill content
				 */
				Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), assignStrategyAction);

				msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
				msg.setConversationId(UUID.randomUUID().toString());

				/** Send the message. */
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

		public boolean done() {
			return true;
		}

	}
	
	/**
	 * Picks a resource type for the next exploiting unit. When Forest, Farm and Ore all have zero
	 * units it returns Forest. Otherwise it scans the map from Forest and keeps an entry only if
	 * its count is strictly lower, so ties go to whichever entry comes first in HashMap order.
	 * Example: counts Forest 1, Farm 0, Ore 0 give whichever of Farm or Ore comes first; then
	 * Forest 1, Farm 1, Ore 0 gives Ore.
	 */
	private ResourceTileType calculateResourceToExploit() {
		ResourceTileType leastExploited = ResourceTileType.Forest;
		// These three gets need the keys present; setup puts every enum value as a key, and only
		// Ground is removed.
		if (resourcesBeingExploitedRightNow.get(ResourceTileType.Forest) == 0 &&
				resourcesBeingExploitedRightNow.get(ResourceTileType.Farm) == 0 &&
				resourcesBeingExploitedRightNow.get(ResourceTileType.Ore) == 0) {
			return leastExploited;
		}
		
		for (Map.Entry<ResourceTileType, Integer> entry : resourcesBeingExploitedRightNow.entrySet()) {
			if (entry.getValue() < resourcesBeingExploitedRightNow.get(leastExploited))
				leastExploited = entry.getKey();
		}
		
		return leastExploited;
	}
}
