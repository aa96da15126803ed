/*
 * Plays one whole game for the class and checks what the world, the tribes and the interface posts
 * show. playGame starts the harness, the probe tribe and two AgTribe agents. It registers teams 7
 * and 3 through the probe, then starts a scenario thread that drives team 3's units while the game
 * runs. The tests share this static state and wait with timeouts on log lines, posts and received
 * messages, so each may start while the game is still going. stop kills the container once all
 * tests are done.
 */
package es.upm.woa;

import es.upm.woa.agent.utils.Constants;
import es.upm.woa.agent.utils.WOAUtils;
import es.upm.woa.group5.agent.AgTribe;
import es.upm.woa.group5.ontology.AssignStrategyToUnit;
import es.upm.woa.ontology.Cell;
import es.upm.woa.ontology.CreateBuilding;
import es.upm.woa.ontology.EndOfGame;
import es.upm.woa.ontology.Ground;
import es.upm.woa.ontology.InitalizeTribe;
import es.upm.woa.ontology.MoveToCell;
import es.upm.woa.ontology.RegisterTribe;
import es.upm.woa.ontology.Resource;
import es.upm.woa.ontology.ResourceAccount;

import jade.core.AID;
import jade.core.Agent;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.util.leap.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static es.upm.woa.GameHarness.POSTS;
import static es.upm.woa.GameHarness.logLines;
import static es.upm.woa.GameHarness.posts;
import static es.upm.woa.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * A whole game: the world, the group 5 tribe (whose units play on their own), a second group 5
 * tribe, and a probe tribe of team 3 whose units the test drives. The probe builds a town hall at
 * the start and asks for a farm too late to finish, so the end of the game has a cost to refund.
 */
public class GameTest {
    private static GameHarness game;
    private static AgTribe tribe5;
    private static AgTribe tribe5bis;
    private static Probe probe;
    private static AID registrationDesk;
    private static String team3;
    private static String team7;
    /**
     * The scenario runs off the JUnit thread, so playGame returns and the tests can start while it
     * waits on game events.
     */
    private static Thread scenario;
    /**
     * A failure on the scenario thread would not fail any test, so it is kept here and checked
     * after join in the end-of-game test.
     */
    private static final List<Throwable> scenarioErrors = new ArrayList<>();

    @BeforeClass
    public static void playGame() throws Exception {
        game = new GameHarness(1299);
        // These unit names are watched before their agents exist, so their first log lines are
        // kept; start only watches the agents it starts itself.
        for (String name : List.of("Unit0_Tribe5", "Unit1_Tribe5", "Unit2_Tribe5", "newUnit1")) {
            GameHarness.watch(name);
        }
        probe = game.start("probe3", new Probe());
        // search returns null until the world has registered, so waitFor polls; the assignment
        // inside the lambda keeps the found AID for the first test.
        waitFor("the registration desk", () -> (registrationDesk = search("REGISTRATION DESK")) != null);
        // Team 7 lies outside the accepted range of one to six and is expected to come back
        // NOT_UNDERSTOOD; team 3 is accepted.
        team7 = probe.request(register(7));
        team3 = probe.request(register(3));
        tribe5 = game.start("tribe5", new AgTribe());
        // tribe5bis starts only after tribe5 holds team 5, so the second group 5 tribe is the one
        // refused.
        waitFor("tribe5 to register", () -> tribe5.getTribe() != null && tribe5.getTribe().getTeamNumber() == 5);
        tribe5bis = game.start("tribe5bis", new AgTribe());

        scenario = new Thread(() -> {
            try {
                // Waits until the game has started before any unit probe is looked up.
                probe.await(ACLMessage.INFORM, InitalizeTribe.class);
                Probe builder = GameHarness.probe("Unit0_Tribe3");
                String townHall = builder.request(building("Town Hall"));
                // An INFORM in the town hall's conversation means the building is finished.
                builder.await(townHall, ACLMessage.INFORM);
                // Waits until the clock is within 110 hours of TOTAL_GAMETIME, so the farm asked
                // for next cannot be finished before the end.
                waitFor("the last ticks", () -> GameHarness.clock() >= Constants.TOTAL_GAMETIME - 110);
                Probe late = GameHarness.probe("Unit1_Tribe3");
                late.await(late.request(move(3)), ACLMessage.INFORM);
                // Only AGREE is awaited here; the FAILURE comes when the game ends and is checked
                // in the end-of-game test.
                late.await(late.request(building("Farm")), ACLMessage.AGREE);
            } catch (Throwable e) {
                scenarioErrors.add(e);
            }
        });
        scenario.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Test
    public void startLaysOutTheMapAndOpensRegistration() {
        assertEquals("world", registrationDesk.getLocalName());
        assertEquals(8, Constants.WORLD_BOUNDS_X);
        assertEquals(6, Constants.WORLD_BOUNDS_Y);
        // Cells are looked up by x then y, so this reads the cell at x 8, y 2 of the test map.
        Resource ore = (Resource) WOAUtils.getCell(game.world.getCellList(), 8, 2).getContent();
        assertEquals("Ore", ore.getResourceType());
        assertEquals(30, ore.getGoldPercentage());
        assertEquals("Forest", ((Resource) WOAUtils.getCell(game.world.getCellList(), 6, 2).getContent()).getResourceType());
        assertTrue(WOAUtils.getCell(game.world.getCellList(), 5, 3).getContent() instanceof Ground);
        // The world prints each map cell to standard output in this form.
        assertTrue(GameHarness.STDOUT.toString().contains("[8,2]-[Resource]"));
    }

    @Test
    public void registrationTakesNewTeamsFromOneToSix() throws Exception {
        // The AGREE for team 3 comes before its INFORM.
        probe.await(team3, ACLMessage.AGREE);
        assertEquals(3, probe.<RegisterTribe>action(probe.await(team3, ACLMessage.INFORM)).getTeamNumber());
        // The refusal carries the request's own action, so its team number is still 7.
        assertEquals(7, probe.<RegisterTribe>action(probe.await(team7, ACLMessage.NOT_UNDERSTOOD)).getTeamNumber());
        waitFor("the second group 5 tribe to be refused", () -> logLines("tribe5bis received RegisterTribe NOT-UNDERSTOOD") == 1);
        // The refused tribe keeps the default team number 0.
        assertEquals(0, tribe5bis.getTribe().getTeamNumber());
        waitFor("the world in the DF", () -> search("WORLD") != null);
    }

    @Test
    public void gameStartHandsEachUnitAStrategy() throws Exception {
        InitalizeTribe init = probe.action(probe.await(ACLMessage.INFORM, InitalizeTribe.class));
        // The probe's starting cell is (7,3); the map is 8 high and 6 wide, matching bounds of 8
        // in x and 6 in y.
        assertEquals(7, init.getStartingPosition().getX());
        assertEquals(3, init.getStartingPosition().getY());
        assertEquals(500, init.getStartingResources().getGold());
        assertEquals(8, init.getMapHeight());
        assertEquals(6, init.getMapWidth());
        List<String> units = new ArrayList<>();
        for (Iterator i = init.getAllUnitList(); i.hasNext();) {
            units.add(((AID) i.next()).getLocalName());
        }
        assertEquals(List.of("Unit0_Tribe3", "Unit1_Tribe3", "Unit2_Tribe3"), units);

        // The group 5 tribe's first unit builds, the others set off to exploit.
        waitFor("the builder to pay", () -> posts("/api/resource/lose").stream().anyMatch(p -> p.contains("Unit0_Tribe5")));
        // Each exploiting unit shows up in an /api/agent/start post.
        for (String unit : List.of("Unit1_Tribe5", "Unit2_Tribe5")) {
            waitFor(unit + " to exploit", () -> posts("/api/agent/start").stream().anyMatch(p -> p.contains(unit)));
        }
        assertEquals(8, tribe5.getTribe().getMapHeight());
        // At least 3, because the town hall builder may already have added a fourth unit.
        assertTrue(tribe5.getTribe().getListOfUnits().size() >= 3);

        // A tribe sends its exploiters to different resources: here the refused tribe5bis, handed
        // three probe units.
        InitalizeTribe handOut = new InitalizeTribe();
        // Starting cell and resources are left blank; only the unit list decides which strategies
        // tribe5bis hands out.
        handOut.setStartingPosition(new Cell());
        handOut.setStartingResources(new ResourceAccount());
        List<Probe> exploiters = new ArrayList<>();
        for (String name : List.of("builder5bis", "exploiterA", "exploiterB")) {
            exploiters.add(game.start(name, new Probe()));
            handOut.addUnitList(exploiters.get(exploiters.size() - 1).getAID());
        }
        // The probe sends the start message straight to tribe5bis, which holds no team, so its
        // strategies go only to these three probes.
        probe.send(ACLMessage.INFORM, "tribe5bis", handOut, "InitalizeTribe");
        List<String> resources = new ArrayList<>();
        // subList(1, 3) takes the second and third probes, the ones given exploiting strategies.
        for (Probe exploiter : exploiters.subList(1, 3)) {
            resources.add(exploiter.<AssignStrategyToUnit>action(
                    exploiter.await(ACLMessage.INFORM, AssignStrategyToUnit.class)).getResourceToExploit());
        }
        assertTrue(resources.toString(), resources.contains("Forest"));
        // The two exploiters must be sent to different resources.
        assertNotEquals(resources.get(0), resources.get(1));
    }

    @Test
    public void townHallBuilderCreatesAUnit() throws Exception {
        // Three starting units plus the unit made by the builder make four, and the new one is the
        // fourth in the list.
        waitFor("the new unit", () -> tribe5.getTribe().getListOfUnits().size() == 4);
        assertEquals("newUnit1", tribe5.getTribe().getListOfUnits().get(3).getAID().getLocalName());
        // The exact post names the owning tribe, the new unit and the cell (4,4) where it appears.
        waitFor("the new unit's post", () -> posts("/api/agent/create").contains(
                "{\"player_id\":\"tribe5\",\"agent_id\":\"newUnit1\",\"tile\":{\"x\":4,\"y\":4}}"));
        assertEquals("newUnit1", game.container.getAgent("newUnit1").getName().split("@")[0]);
    }

    @Test
    public void endOfGameFailsPendingRequestsRefundsAndScores() throws Exception {
        waitFor("the end of the game", () -> !posts("/api/end").isEmpty());
        // join makes sure the scenario is finished before its errors are read.
        scenario.join();
        assertEquals(List.of(), scenarioErrors);
        Probe late = GameHarness.probe("Unit1_Tribe3");
        // The farm still pending at the end comes back to its unit as a FAILURE.
        assertEquals("Farm", late.<CreateBuilding>action(late.await(ACLMessage.FAILURE, CreateBuilding.class)).getBuildingType());
        for (String name : List.of("probe3", "Unit0_Tribe3", "Unit1_Tribe3", "Unit2_Tribe3")) {
            GameHarness.probe(name).await(ACLMessage.INFORM, EndOfGame.class);
        }
        // 2 known cells, a town hall, 3 units, and the farm's cost back: gold 250, stone 150,
        // wood 280, food 1000.
        waitFor("the score", () -> logLines("Tribe: Tribe3    SCORE: 9,980") == 1);
        // Gives late messages time to arrive before the NOT_UNDERSTOOD lines are counted.
        Thread.sleep(500);
        // The first "world: " is the prefix added by the log watcher, so this counts only the
        // world's own lines.
        assertEquals("the world answered a NOT_UNDERSTOOD", 0, logLines("world: world: Perplexity sent"));
        assertTrue(logLines("Perplexity sent") <= 5);
    }

    @Test
    public void interfaceGetsEveryKindOfEvent() throws Exception {
        waitFor("the end of the game", () -> !posts("/api/end").isEmpty());
        for (String path : List.of("/api/start", "/api/agent/create", "/api/agent/move", "/api/building/create",
                "/api/agent/start", "/api/resource/gain", "/api/resource/lose")) {
            assertTrue(path, POSTS.stream().anyMatch(p -> p[0].equals(path)));
        }
        // Only the two accepted tribes are listed as players, probe3 before tribe5.
        assertTrue(posts("/api/start").get(0).startsWith("{\"players\":[\"probe3\",\"tribe5\"],\"map\":{\"mapHeight\":8"));
        assertTrue(posts("/api/building/create").contains("{\"agent_id\":\"Unit0_Tribe3\",\"type\":\"Town Hall\"}"));
    }

    static RegisterTribe register(int team) {
        RegisterTribe register = new RegisterTribe();
        register.setTeamNumber(team);
        return register;
    }

    static MoveToCell move(int direction) {
        MoveToCell move = new MoveToCell();
        move.setTargetDirection(direction);
        return move;
    }

    static CreateBuilding building(String type) {
        CreateBuilding building = new CreateBuilding();
        building.setBuildingType(type);
        return building;
    }

    /**
     * Searches the DF as the probe agent, so the probe must already be running; an empty result or
     * any exception gives null, which lets waitFor keep polling.
     */
    static AID search(String type) {
        try {
            DFAgentDescription dfd = new DFAgentDescription();
            ServiceDescription sd = new ServiceDescription();
            sd.setType(type);
            dfd.addServices(sd);
            DFAgentDescription[] found = DFService.search((Agent) probe, dfd);
            return found.length > 0 ? found[0].getName() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
