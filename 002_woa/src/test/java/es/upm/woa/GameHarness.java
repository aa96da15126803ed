package es.upm.woa;

import com.sun.net.httpserver.HttpServer;

import es.upm.woa.group5.agent.AgWorld;

import jade.core.Agent;
import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.wrapper.AgentContainer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.fail;

/**
 * One game in an in-process JADE main container (no MTP), run with the settings and map of the
 * test working folder (src/test/resources). It keeps what the program lets a user see: the posts
 * to the interface server (gui_endpoint), the agents' log lines and the standard output.
 */
public class GameHarness {
    public static final long TIMEOUT_MILLIS = 60_000;
    private static final int INTERFACE_PORT = 38180;

    /** Path and JSON body of each post the interface server got. */
    public static final List<String[]> POSTS = new CopyOnWriteArrayList<>();
    public static final List<String> LOG = new CopyOnWriteArrayList<>();
    public static final ByteArrayOutputStream STDOUT = new ByteArrayOutputStream();
    private static final List<Logger> WATCHED = new CopyOnWriteArrayList<>();
    private static final Pattern CLOCK = Pattern.compile("\\[WOA Time - (\\d+) hrs \\]");

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", INTERFACE_PORT), 0);
            server.createContext("/", exchange -> {
                POSTS.add(new String[] {exchange.getRequestURI().getPath(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (STDOUT) {
                    STDOUT.write(b);
                }
            }
        }, true));
    }

    public final AgentContainer container;
    public final AgWorld world = new AgWorld();

    /** Starts a platform on its own port, and the world in it. */
    public GameHarness(int port) throws Exception {
        POSTS.clear();
        LOG.clear();
        Profile profile = new ProfileImpl("localhost", port, null);
        profile.setParameter(Profile.NO_MTP, "true");
        container = Runtime.instance().createMainContainer(profile);
        start("world", world);
    }

    /** Starts an agent, keeping the log lines it writes under its local name. */
    public <T extends Agent> T start(String name, T agent) throws Exception {
        watch(name);
        container.acceptNewAgent(name, agent).start();
        return agent;
    }

    /** Keeps the log lines of the agent with this local name. */
    public static void watch(String name) {
        Logger logger = Logger.getLogger(name);
        if (WATCHED.contains(logger)) {
            return;
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(name + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        WATCHED.add(logger);
    }

    /** The world's clock, as its last log line gives it. */
    public static int clock() {
        int time = 0;
        for (String line : LOG) {
            Matcher m = CLOCK.matcher(line);
            if (m.find()) {
                time = Integer.parseInt(m.group(1));
            }
        }
        return time;
    }

    public static List<String> posts(String path) {
        return POSTS.stream().filter(p -> p[0].equals(path)).map(p -> p[1]).collect(Collectors.toList());
    }

    public static long logLines(String text) {
        return LOG.stream().filter(l -> l.contains(text)).count();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Probe probe(String name) throws InterruptedException {
        waitFor(name + " to start", () -> Probe.STARTED.containsKey(name));
        return Probe.STARTED.get(name);
    }

    public void stop() throws Exception {
        container.kill();
        Probe.STARTED.clear();
        for (Logger logger : WATCHED) {
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
            }
        }
        WATCHED.clear();
    }
}
