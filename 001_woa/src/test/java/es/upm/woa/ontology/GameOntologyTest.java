/*
 * Checks that several actions of the game ontology, with the cells, contents, resources and AIDs
 * nested in them, come back from an SL encoding with the same slot values. The single test builds
 * each action, passes it through roundTrip and asserts on fields of the decoded copy. roundTrip
 * needs the SL codec and GameOntology registered on the shared content manager first, because
 * fillContent and extractContent look both up by the names set on the message. cell builds the
 * Cell values that several actions carry.
 */
package es.upm.woa.ontology;

import jade.content.AgentAction;
import jade.content.ContentManager;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.lang.acl.ACLMessage;
import jade.util.leap.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameOntologyTest {
    private static final AID WORLD = new AID("world@test", AID.ISGUID);
    /**
     * Holds the registered codec and ontology for roundTrip, so registration at the start of the
     * test must come before any round trip.
     */
    private final ContentManager content = new ContentManager();

    @Test
    public void everyMessageOfTheGameRoundTripsThroughTheSLCodec() throws Exception {
        content.registerLanguage(new SLCodec());
        content.registerOntology(GameOntology.getInstance());

        ResourceAccount resources = new ResourceAccount();
        resources.setGold(250);
        InitalizeTribe init = new InitalizeTribe();
        init.setStartingPosition(cell(4, 4, new Ground()));
        init.setStartingResources(resources);
        // Two units in a known order, so that checking index 1 and a size of 2 shows the aggregate
        // slot keeps both order and count.
        init.addUnitList(new AID("Unit0@test", AID.ISGUID));
        init.addUnitList(new AID("Unit1@test", AID.ISGUID));
        init.setMapHeight(8);
        InitalizeTribe initBack = roundTrip(init);
        assertEquals(250, initBack.getStartingResources().getGold());
        assertEquals("Unit1@test", ((AID) initBack.getUnitList().get(1)).getName());
        assertEquals(2, initBack.getUnitList().size());
        // Ground has no slots of its own, so this checks that the decoded content keeps its
        // concrete subclass.
        assertTrue(initBack.getStartingPosition().getContent() instanceof Ground);
        assertEquals(8, initBack.getMapHeight());

        GainedResource gold = new GainedResource();
        gold.setResourceName("gold");
        gold.setAmount(3);
        ExploitResource exploit = new ExploitResource();
        exploit.setResourceList(new ArrayList());
        exploit.getResourceList().add(gold);
        // The explicit type argument is needed because the result is used straight away in a
        // chain; without it T is inferred as Object and getResourceList would not compile.
        GainedResource goldBack = (GainedResource) this.<ExploitResource>roundTrip(exploit).getResourceList().get(0);
        // Joining name and amount checks both slots in one assertion, here "gold:3".
        assertEquals("gold:3", goldBack.getResourceName() + ":" + goldBack.getAmount());

        Building townHall = new Building();
        townHall.setType("Town Hall");
        townHall.setOwner(WORLD);
        MoveToCell move = new MoveToCell();
        move.setTargetDirection(2);
        move.setNewlyArrivedCell(cell(3, 5, townHall));
        MoveToCell moveBack = roundTrip(move);
        assertEquals(2, moveBack.getTargetDirection());
        // The owner is an AID nested two levels down, inside a Building inside the Cell.
        assertEquals(WORLD, ((Building) moveBack.getNewlyArrivedCell().getContent()).getOwner());

        Resource ore = new Resource();
        ore.setResourceType("Ore");
        ore.setGoldPercentage(30);
        NotifyCellDetail detail = new NotifyCellDetail();
        detail.setNewCell(cell(5, 5, ore));
        Cell oreBack = this.<NotifyCellDetail>roundTrip(detail).getNewCell();
        assertEquals(30, ((Resource) oreBack.getContent()).getGoldPercentage());
        assertEquals("5,5", oreBack.getX() + "," + oreBack.getY());

        RegisterTribe register = new RegisterTribe();
        register.setTeamNumber(5);
        assertEquals(5, this.<RegisterTribe>roundTrip(register).getTeamNumber());
        NotifyNewUnit newUnit = new NotifyNewUnit();
        newUnit.setNewUnit(WORLD);
        newUnit.setLocation(cell(4, 4, new Ground()));
        assertEquals(WORLD, this.<NotifyNewUnit>roundTrip(newUnit).getNewUnit());
        // EndOfGame has no slots, so this only checks that an empty action still decodes to its
        // own class.
        assertTrue(roundTrip(new EndOfGame()) instanceof EndOfGame);
    }

    private static Cell cell(int x, int y, CellContent cellContent) {
        Cell cell = new Cell();
        cell.setX(x);
        cell.setY(y);
        cell.setContent(cellContent);
        return cell;
    }

    /**
     * The caller chooses T; if it names the wrong action class, the ClassCastException surfaces
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private <T> T roundTrip(AgentAction action) throws Exception {
        ACLMessage msg = new ACLMessage(ACLMessage.INFORM);
        msg.setLanguage(new SLCodec().getName());
        msg.setOntology(GameOntology.getInstance().getName());
        // fillContent takes a content element, so the agent action travels inside an Action whose
        // actor is WORLD; extractContent gives that Action back and getAction unwraps it.
        content.fillContent(msg, new Action(WORLD, action));
        return (T) ((Action) content.extractContent(msg)).getAction();
    }
}
