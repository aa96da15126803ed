/*
 * Runs a tribe agent that registers under the TRIBE agent type and keeps a Tribe record of its
 * units and known cells. Setup starts one message loop that never finishes. Each pass takes one
 * message in the shared codec language and ontology and decodes its concept. For INFORM notices it
 * appends either a new unit built from the report or a newly discovered cell to the tribe's lists.
 * Other concepts, and unit notices with another performative, get NOT_UNDERSTOOD.
 */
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

public class AgTribe extends WOAAgent {
	private Logger logger = null;
	private Tribe tribe = null;

	@Override
	protected void setup() {
		logger = Logger.getLogger(this.getLocalName());
		super.setup(AgentType.TRIBE, logger);

		// The behaviour only runs after setup returns, so the tribe assigned below already exists
		// on its first pass.
		this.addBehaviour(new ReceiveMessagesBehaviour());

		// Initialize tribe
		tribe = new Tribe();
		tribe.setListOfUnits(new ArrayList<>());

	}

	private class ReceiveMessagesBehaviour extends SimpleBehaviour {
		@Override
		public void action() {

			// receive does not wait: it returns null when no matching message is queued, and since
			// done is always false the next pass tries again.
			ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchLanguage(codec.getName()),
					MessageTemplate.MatchOntology(ontology.getName())));
				if (msg != null) {
				
				Concept conc = getConceptFromMessage(msg);
				logger.info(logReceiveACLMessage(msg));
				if (conc instanceof NotifyNewUnit) {
					if (msg.getPerformative() == ACLMessage.INFORM) {
						NotifyNewUnit obj = (NotifyNewUnit) conc;
	
						// Create new Unit for the tribe
						Unit newUnit = new Unit();
						newUnit.setAID(obj.getNewUnit());
						newUnit.setCell(obj.getLocation());
						// The unit's tribe is recorded as this tribe agent's own AID, not the AID
						// of the message sender.
						newUnit.setTribe(myAgent.getAID());
	
						// Add new unit to list
						tribe.getListOfUnits().add(newUnit);
						logger.info(formatLog("New unit added..... Total Units: {0}", tribe.getListOfUnits().size()));
	
					} else {
						sendNotUnderstood(myAgent, msg);
					}
				} else if (conc instanceof NotifyNewCellDiscovery) {
						if (msg.getPerformative() == ACLMessage.INFORM) {
							NotifyNewCellDiscovery obj = (NotifyNewCellDiscovery) conc;
							tribe.getListOfKnownCells().add(obj.getNewCell());
							logger.info(formatLog("convID[{0}] Newly discovered cell [{1},{2}] added to known cells list.... Total Cells known: {3}", msg.getConversationId(), obj.getNewCell().getX(), obj.getNewCell().getY(), tribe.getListOfKnownCells().size()));
						}
				} else {
					sendNotUnderstood(myAgent, msg);
				}
			}
		}

		@Override
		public boolean done() {
			return false;
		}
	}

	public Tribe getTribe() {
		return tribe;
	}

	public void setTribe(Tribe tribe) {
		this.tribe = tribe;
	}

	@Override
	public String formatLog(String msg, Object... args) {
		// Each log line starts with a padded <AgTribe:name> tag before the caller's pattern, whose
		// placeholders are then filled from args.
		return super.formatLog(LogFormatter.getPaddedString("<AgTribe:" + this.getLocalName() + "> ") + msg, args);
	}

}
