/*
 * Turns a JADE ACL message's performative into a readable label for six performatives, and returns
 * null for any other performative.
 */
package es.upm.woa.group4.util;

import jade.lang.acl.ACLMessage;

public class MsgUtil {
	public static String getStringPerformative(ACLMessage msg) {
		switch(msg.getPerformative()){
		case(ACLMessage.AGREE):
			return "AGREE";
		case(ACLMessage.FAILURE):
			return "FAILURE";
		case(ACLMessage.INFORM):
			return "INFORM";
		case(ACLMessage.NOT_UNDERSTOOD):
			return "NOT UNDERSTOOD";
		case(ACLMessage.REFUSE):
			return "REFUSE";
		case(ACLMessage.REQUEST):
			return "REQUEST";
		}
		return null;
	}

}
