/*
 * Starts one game for team 3 with a registered probe tribe. It then drives single units through
 * requests and checks the replies, the world's cells and the POSTs the harness recorded. The
 * static game and tribe are set up once in startGame and shared by every test. Each test therefore
 * inherits the cells, buildings and tile amounts left by earlier tests. The build test's town hall
 * on (7,3) is why the exploit test's first request is refused. Helpers turn INFORM replies into
 * gains, count the tribe's cell notices and compare coordinates.
 */
package es.upm.woa;

import es.upm.woa.agent.utils.WOAUtils;
import es.upm.woa.ontology.Building;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.ExploitResource;
import es.upm.woa.ontology.GainedResource;
import es.upm.woa.ontology.InitalizeTribe;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.NotifyCellDetail;
import es.upm.woa.ontology.Resource;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;

import static es.upm.woa.GameHarness.posts;
import static es.upm.woa.GameHarness.waitFor;
import static es.upm.woa.GameTest.building;
import static es.upm.woa.GameTest.move;
import static es.upm.woa.GameTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The requests of a unit, each test driving its own unit of the probe tribe (team 3), which
 * starts at (7,3) with a forest at (6,2) and an ore of 30% gold at (8,2) around it. The tests
 * share one map, so they run in the order of their names: move, build, exploit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitActionsTest {
    /**
     * The harness and the tribe probe live for the whole class: both are created in startGame, and
     * the game is stopped once in stop.
     */
    private static GameHarness game;
    private static Probe tribe;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new GameHarness(1300);
        tribe = game.start("probe3", new Probe());
        // Registration must be answered with INFORM before the tribe waits for its InitalizeTribe.
        // Units are driven only after both have arrived.
        tribe.await(tribe.request(register(3)), ACLMessage.INFORM);
        tribe.await(ACLMessage.INFORM, InitalizeTribe.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Test
    public void aMoveTakesTheUnitToTheNeighbourCell() throws Exception {
        Probe unit = GameHarness.probe("Unit0_Tribe3");
        // Direction 7 lies outside the six hex directions that WOAUtilsTest checks (1 to 6), so
        // this move is refused.
        unit.await(unit.request(move(7)), ACLMessage.NOT_UNDERSTOOD);
        // A request with no protocol is taken by its content.
        String first = unit.send(ACLMessage.REQUEST, "world", move(2), null);
        unit.await(first, ACLMessage.AGREE);
        // The first move is still running, so a second request from the same unit is refused.
        unit.await(unit.request(move(2)), ACLMessage.NOT_UNDERSTOOD);
        // Direction 2 takes x down one and y up one, so (7,3) goes to (6,4).
        assertCell(6, 4, unit.<MoveToCell>action(unit.await(first, ACLMessage.INFORM)).getNewlyArrivedCell());
        waitFor("the tribe to hear of (6,4)", () -> tribeHeardOf(6, 4) == 1);

        // Back to the start cell, then onto (6,4) again: both are known, so neither is a discovery.
        assertCell(7, 3, unit.<MoveToCell>action(unit.await(unit.request(move(5)), ACLMessage.INFORM)).getNewlyArrivedCell());
        // Direction 5 (x+1, y-1) brought the unit back to (7,3), and direction 2 now repeats the
        // first step.
        assertCell(6, 4, unit.<MoveToCell>action(unit.await(unit.request(move(2)), ACLMessage.INFORM)).getNewlyArrivedCell());
        // The tribe is expected to be told of (6,4) on each arrival, so its count reaches 2. The
        // unit itself holds only the single NotifyCellDetail from the first discovery.
        waitFor("the tribe to hear of (6,4) again", () -> tribeHeardOf(6, 4) == 2);
        assertEquals(1, unit.count(NotifyCellDetail.class));
        // Only the three accepted moves reach the interface; the two refused requests post
        // nothing.
        assertEquals(3, posts("/api/agent/move").stream().filter(p -> p.contains("Unit0_Tribe3")).count());
    }

    @Test
    public void buildingsStandAfterTheirTimeAndAStoreRaisesCapacity() throws Exception {
        Probe unit = GameHarness.probe("Unit1_Tribe3");
        // A farm is refused before any town hall exists.
        unit.await(unit.request(building("Farm")), ACLMessage.NOT_UNDERSTOOD);
        String townHall = unit.request(building("Town Hall"));
        unit.await(townHall, ACLMessage.AGREE);
        Probe other = GameHarness.probe("Unit2_Tribe3");
        // While Unit1's town hall is under way, Unit2's request for one is refused.
        other.await(other.request(building("Town Hall")), ACLMessage.NOT_UNDERSTOOD);
        // The cost is checked before the INFORM is awaited, so it is already posted as lost once
        // the AGREE comes: 250 gold, 200 wood and 150 stone, all charged to Unit1 and player 3.
        for (String cost : List.of("250,\"player_id\":3,\"agent_id\":\"Unit1_Tribe3\",\"resource\":\"gold\"",
                "200,\"player_id\":3,\"agent_id\":\"Unit1_Tribe3\",\"resource\":\"wood\"",
                "150,\"player_id\":3,\"agent_id\":\"Unit1_Tribe3\",\"resource\":\"stone\"")) {
            assertTrue(cost, posts("/api/resource/lose").contains("{\"amount\":" + cost + "}"));
        }
        unit.await(townHall, ACLMessage.INFORM);
        // The town hall stands on (7,3), where the unit started, and belongs to the tribe agent
        // probe3.
        Building built = (Building) WOAUtils.getCell(game.world.getCellList(), 7, 3).getContent();
        assertEquals("Town Hall", built.getType());
        assertEquals("probe3", built.getOwner().getLocalName());

        // Beside the town hall: no second town hall, but a farm. The food is full, so a harvest
        // adds nothing until a store raises the capacity.
        unit.await(unit.request(move(1)), ACLMessage.INFORM);
        // Direction 1 (x-2) moved the unit from (7,3) to (5,3), beside the town hall.
        unit.await(unit.request(building("Town Hall")), ACLMessage.NOT_UNDERSTOOD);
        unit.await(unit.request(building("Farm")), ACLMessage.INFORM);
        assertEquals(List.of("food:0"), gains(unit, unit.request(new ExploitResource())));
        // Direction 3 (x+1, y+1) leads from (5,3) to (6,4), where the store is built.
        unit.await(unit.request(move(3)), ACLMessage.INFORM);
        unit.await(unit.request(building("Store")), ACLMessage.INFORM);
        assertEquals("Store", ((Building) WOAUtils.getCell(game.world.getCellList(), 6, 4).getContent()).getType());
        // Direction 6 (x-1, y-1) returns the unit to the farm at (5,3). With the capacity raised,
        // the same harvest now yields 5 food.
        unit.await(unit.request(move(6)), ACLMessage.INFORM);
        assertEquals(List.of("food:5"), gains(unit, unit.request(new ExploitResource())));
    }

    @Test
    public void exploitGainsByTileAndGoldPercentage() throws Exception {
        Probe unit = GameHarness.probe("Unit2_Tribe3");
        // The unit stands on (7,3), which now holds the town hall from the build test, so the
        // exploit is refused.
        unit.await(unit.request(new ExploitResource()), ACLMessage.NOT_UNDERSTOOD);
        // Direction 6 (x-1, y-1) takes the unit to the forest at (6,2).
        unit.await(unit.request(move(6)), ACLMessage.INFORM);
        String forest = unit.request(new ExploitResource());
        unit.await(forest, ACLMessage.AGREE);
        // After the AGREE, a start post for the unit's exploit is expected before its INFORM
        // arrives.
        assertTrue(posts("/api/agent/start").contains("{\"agent_id\":\"Unit2_Tribe3\",\"type\":\"exploit\"}"));
        assertEquals(List.of("wood:10"), gains(unit, forest));
        // Direction 4 adds two to x, reaching the ore at (8,2). There 10 units split by the 30%
        // gold share into 3 gold and 7 stone.
        unit.await(unit.request(move(4)), ACLMessage.INFORM);
        assertEquals(List.of("stone:7", "gold:3"), gains(unit, unit.request(new ExploitResource())));
        // Each gained resource is also posted to the interface with its player and unit.
        assertTrue(posts("/api/resource/gain").contains("{\"amount\":3,\"player_id\":3,\"agent_id\":\"Unit2_Tribe3\",\"resource\":\"gold\"}"));

        // A tile gives no more than it holds, and an empty one is refused.
        Resource ore = (Resource) WOAUtils.getCell(game.world.getCellList(), 8, 2).getContent();
        // With only 4 left, 30% is 1.2. The test expects 1 gold and the other 3 as stone, which
        // empties the tile.
        ore.setResourceAmount(4);
        assertEquals(List.of("stone:3", "gold:1"), gains(unit, unit.request(new ExploitResource())));
        unit.await(unit.request(new ExploitResource()), ACLMessage.NOT_UNDERSTOOD);
        // Direction 1 goes back two in x to the forest at (6,2). Its amount is also cut to 4, so
        // one harvest drains it.
        unit.await(unit.request(move(1)), ACLMessage.INFORM);
        Resource wood = (Resource) WOAUtils.getCell(game.world.getCellList(), 6, 2).getContent();
        wood.setResourceAmount(4);
        assertEquals(List.of("wood:4"), gains(unit, unit.request(new ExploitResource())));
        unit.await(unit.request(new ExploitResource()), ACLMessage.NOT_UNDERSTOOD);
        assertEquals(0, ore.getResourceAmount() + wood.getResourceAmount());

        // Another tribe's farm is not the unit's to exploit.
        unit.await(unit.request(move(6)), ACLMessage.INFORM);
        // Direction 6 from (6,2) reaches (5,1), where a farm owned by another agent, tribe5, is
        // placed directly in the world's cells.
        Building farm = new Building();
        farm.setType("Farm");
        farm.setOwner(new AID("tribe5", AID.ISLOCALNAME));
        WOAUtils.getCell(game.world.getCellList(), 5, 1).setContent(farm);
        unit.await(unit.request(new ExploitResource()), ACLMessage.NOT_UNDERSTOOD);
    }

    /**
     * Awaits the exploit's INFORM and reads its ExploitResource back. Each GainedResource becomes
     * name:amount in list order, which is why the assertions expect stone before gold.
     */
    private static List<String> gains(Probe unit, String exploit) throws Exception {
        List<String> gains = new ArrayList<>();
        for (Object gain : unit.<ExploitResource>action(unit.await(exploit, ACLMessage.INFORM)).getResourceList().toArray()) {
            gains.add(((GainedResource) gain).getResourceName() + ":" + ((GainedResource) gain).getAmount());
        }
        return gains;
    }

    /**
     * Counts the tribe's received messages whose action is a NotifyCellDetail for (x,y). A message
     * that does not decode as one throws and is counted as no match.
     */
    private static long tribeHeardOf(int x, int y) {
        return tribe.received.stream().filter(msg -> {
            try {
                Cell cell = tribe.<NotifyCellDetail>action(msg).getNewCell();
                return cell.getX() == x && cell.getY() == y;
            } catch (Exception e) {
                return false;
            }
        }).count();
    }

    /**
     * Compares x,y as one string, so a failure shows both coordinates at once.
     */
    private static void assertCell(int x, int y, Cell cell) {
        assertEquals(x + "," + y, cell.getX() + "," + cell.getY());
    }
}
