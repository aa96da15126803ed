/*
 * Runs a unit agent that registers under the UNIT agent type, finds the world agent through the
 * directory facilitator and asks it to act for the unit. Setup adds a message loop and a one-shot
 * move request. Request behaviours look up the world once, cache its AID in agWorld, then send a
 * REQUEST whose content is the action. Replies drive the status field: AGREE marks the unit as
 * moving or creating, while INFORM, REFUSE or FAILURE return it to IDLE.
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

public class AgUnit extends WOAAgent {
	private enum UnitStatus {
		IDLE, MOVING, CREATING_UNIT
	};

	private Logger logger = null;
	private UnitStatus status = UnitStatus.IDLE;
	private Date searchWorldStartTime = new Date();
	private AID agWorld = null;
	private Unit unit = new Unit();

	@Override
	protected void setup() {
		logger = Logger.getLogger(this.getLocalName());
		super.setup(AgentType.UNIT, logger);

		this.addBehaviour(new ReceiveMessagesBehaviour());

		addBehaviour(new MoveUnitBehaviour());
	}

	/**
	 * Searches the directory for an agent offering the WORLD service type, retrying every 5
	 * seconds for about a minute, and keeps the first match as agWorld; on an exception the trace
	 * is printed and agWorld keeps its previous value.
	 */
	protected void findWorld(Agent myAgent) {

		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType(AgentType.WORLD.name());
		dfd.addServices(sd);

		searchWorldStartTime = new Date();
		boolean end = false;
		try {

			while (!end) {

				// The deadline is checked before the search, so one more search still runs once
				// 60000 ms have passed; with no world present, searches run near 0, 5, ..., 60
				// seconds before the loop exits.
				if (new Date().getTime() - searchWorldStartTime.getTime() >= 60000) {
					end = true;
				}

				DFAgentDescription[] res = new DFAgentDescription[20];
				res = DFService.search(myAgent, dfd);
				if (res.length > 0) {
					agWorld = res[0].getName();
					end = true;
				} else {
					// doWait suspends the whole agent thread, so no other behaviour, including the
					// message loop, runs during the wait.
					doWait(5000);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CreateUnitBehaviour extends SimpleBehaviour {
		@Override
		public void action() {

			// The world AID is looked up only while it is still null; later requests reuse the
			// cached value.
			if (agWorld == null) {
				findWorld(myAgent);
			}

			try {
				ACLMessage msg = newMessage(ACLMessage.REQUEST);

				// Add the World as receiver
				msg.addReceiver(agWorld);

				// Create CreateUnit message to send to the World
				CreateUnit con = new CreateUnit();

				// Fill the message with content and perform action
				Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), con);

				// The protocol names the action class, here CreateUnit, and a random UUID gives
				// each request its own conversation id.
				msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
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
			// Returning true makes this a one-shot behaviour that sends a single request.
			return true;
		}
	}

	private class MoveUnitBehaviour extends SimpleBehaviour {

		@Override
		public void action() {

			// Search the World if it is not known yet
			if (agWorld == null) {
				findWorld(myAgent);
			}

			try {
				ACLMessage msg = newMessage(ACLMessage.REQUEST);

				// Add the World as receiver
				msg.addReceiver(agWorld);

				// Create MoveTo message to send to the World
				MoveToCell mtc = new MoveToCell();

				Cell destination = new Cell();
				// The move target is always the cell at (1,1).
				destination.setX(1);
				destination.setY(1);
				mtc.setTarget(destination);

				// Fill the message with content and perform action
				Action contentAction = fillMessageWithAction(msg, myAgent.getAID(), mtc);

				msg.setProtocol(contentAction.getAction().getClass().getSimpleName());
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
			// Like the create request, the move request is sent once per behaviour instance.
			return true;
		}
	}

	private class ReceiveMessagesBehaviour extends CyclicBehaviour {
		@Override
		public void action() {
			ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()),
					MessageTemplate.MatchOntology(ontology.getName())));
				if (msg != null) {
				
				Concept conc = getConceptFromMessage(msg);
				logger.info(logReceiveACLMessage(msg));
				// Replies are matched to requests by the decoded concept, not by conversation id;
				// for a create request AGREE means the world accepted it, and a later INFORM,
				// REFUSE or FAILURE sets the unit back to IDLE.
				if (conc instanceof CreateUnit) {
					if (msg.getPerformative() == ACLMessage.INFORM) {			
						status = UnitStatus.IDLE;
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.CREATING_UNIT;
					} else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
	
	
				} else if (conc instanceof MoveToCell) {
					if (msg.getPerformative() == ACLMessage.INFORM) {			
						status = UnitStatus.IDLE;
					} else if (msg.getPerformative() == ACLMessage.AGREE) {
						status = UnitStatus.MOVING;
					} else if (msg.getPerformative() == ACLMessage.REFUSE) {
						status = UnitStatus.IDLE;
					} else if (msg.getPerformative() == ACLMessage.FAILURE) {
						status = UnitStatus.IDLE;
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				} else if (conc instanceof NotifyNewCellDiscovery) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						NotifyNewCellDiscovery notification = (NotifyNewCellDiscovery) conc;
						unit.addCell(notification.getNewCell());
						logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}", msg.getConversationId(), notification.getNewCell().getX(), notification.getNewCell().getY(), unit.getListOfDiscoveredCells().size()));
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				}	else {
					sendNotUnderstood(myAgent, msg);
				}
			}
		}
	}

	@Override
	public String formatLog(String msg, Object... args) {
		// Prefixes every log line with a padded <AgUnit:name> tag before the caller's pattern.
		return super.formatLog(LogFormatter.getPaddedString("<AgUnit:" + this.getLocalName() + "> ") + msg, args);
	}

}
