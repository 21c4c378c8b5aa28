/*
 * Integration tests that start StandInProxy once on a temporary plugins folder holding the built
 * jar. Before each test they reset the two servers, then dispatch sendp lines. Results are checked
 * only through run, which gives that line's printed output, and on, which gives the players
 * recorded on a server.
 */
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each sendp job through the stand-in proxy, which loads the plug-in from the built jar. */
class SendCommandIT {

    /**
     * Expected lines start with the bracketed sender name that StandInProxy prints before every
     * message; most also carry PREFIX.
     */
    static final String PREFIX = "§8[§bSendPlayers§8] ";
    static final String SUCCESS = "[CONSOLE] " + PREFIX + "§aPlayers sent.";
    static final String SERVER_NULL = "[CONSOLE] " + PREFIX + "§cThat server does not exist.";
    /**
     * Unlike the other replies, this one has no PREFIX.
     */
    static final String PERCENTAGE = "[CONSOLE] §cYou must specify a number (percentage) between 0-100.";

    /**
     * Static, so every test shares one folder and one proxy: the plug-in is enabled once and its
     * config.yml stays between tests.
     */
    @TempDir
    static Path plugins;
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws IOException {
        // The plugin.jar system property must be set when the tests run; if it is absent, new
        // File(null) throws a NullPointerException.
        Files.copy(new File(System.getProperty("plugin.jar")).toPath(), plugins.resolve("sendplayers.jar"));
        proxy = new StandInProxy(plugins.toFile());
    }

    @BeforeEach
    void servers() {
        // Only players is cleared. add replaces both servers by name and rewrites serverOf for the
        // five names, so each test starts with Alice to Dave on lobby and Eve on survival.
        proxy.players.clear();
        proxy.add("lobby=Alice,Bob,Carol,Dave");
        proxy.add("survival=Eve");
    }

    List<String> run(String line) {
        // Clearing first and returning a copy means each result holds only this line's output, and
        // later runs cannot change it.
        proxy.printed.clear();
        proxy.run(line);
        return new ArrayList<>(proxy.printed);
    }

    List<String> on(String server) {
        // The order follows insertion into players, not the order of moves, so lists read Alice to
        // Eve whatever order the moves happened in.
        return proxy.getServerInfo(server).getPlayers().stream().map(p -> p.getName()).collect(Collectors.toList());
    }

    @Test
    void startsFromItsJar() {
        assertTrue(Files.exists(plugins.resolve("SendPlayers/config.yml")));
        assertEquals("sendp", proxy.getPluginManager().getCommands().iterator().next().getKey());
    }

    @Test
    void playerWithoutPermissionIsRefused() {
        // StandInProxy refuses every permission to players, so Alice is refused and nobody moves.
        assertEquals(asList("[Alice] " + PREFIX + "§cYou do not have permission to do that."), run("@Alice sendp Bob survival"));
        assertEquals(asList("Alice", "Bob", "Carol", "Dave"), on("lobby"));
    }

    @Test
    void noArgumentsShowsHelp() {
        assertEquals(asList(
                "[CONSOLE] §f§b/sendp <player> <server>",
                "[CONSOLE] §f§b/sendp all <source|all> <target>",
                "[CONSOLE] §f§b/sendp prc <0-100> <source> <target>"), run("sendp"));
    }

    @Test
    void sendsOnePlayer() {
        assertEquals(asList("Alice -> survival", "[Alice] " + PREFIX + "§aYou were sent to survival.", SUCCESS), run("sendp Alice survival"));
        assertEquals(asList(SERVER_NULL), run("sendp Bob nowhere"));
        assertEquals(asList("[CONSOLE] " + PREFIX + "§cThat player is not online."), run("sendp Zed survival"));
        // Expects the server error even though the player is also unknown, so the server must be
        // checked before the player.
        assertEquals(asList(SERVER_NULL), run("sendp Zed nowhere"));
        // Bob now has no current server, so his getServer gives null; the send must still succeed
        // and move him to survival.
        proxy.serverOf.remove("Bob");
        run("sendp Bob survival");
        assertEquals(asList("Alice", "Bob", "Eve"), on("survival"));
    }

    @Test
    void sendsAllOfAServerOrOfTheProxy() {
        assertEquals(asList("Eve -> lobby", "[Eve] " + PREFIX + "§aYou were sent to lobby.", SUCCESS), run("sendp all survival lobby"));
        assertEquals(asList(SERVER_NULL), run("sendp all lobby nowhere"));
        assertEquals(asList(SERVER_NULL), run("sendp all nowhere lobby"));
        assertEquals(asList("[CONSOLE] " + PREFIX + "§cUsage: /sendp all <source|all> <target>"), run("sendp all"));
        run("sendp all all survival");
        // The first run moved all five players, so this run prints only the success line: players
        // already on the target are not connected again.
        assertEquals(asList(SUCCESS), run("sendp all all survival"));
        assertEquals(asList("Alice", "Bob", "Carol", "Dave", "Eve"), on("survival"));
    }

    @Test
    void sendsAPercentageOfAServer() {
        // 50 percent of lobby's four players is two, taken in list order, so Alice and Bob are
        // moved.
        assertEquals(asList("Alice -> survival", "Bob -> survival", SUCCESS), run("sendp prc 50 lobby survival"));
        assertEquals(asList("Carol", "Dave"), on("lobby"));
        assertEquals(asList(PERCENTAGE), run("sendp prc abc lobby survival"));
        // A non-number and a value above 100 give the same error, and the final check confirms
        // they move nobody.
        assertEquals(asList(PERCENTAGE), run("sendp prc 101 lobby survival"));
        assertEquals(asList("[CONSOLE] " + PREFIX + "§cUsage: /sendp prc <0-100> <source> <target>"), run("sendp prc 50 lobby"));
        assertEquals(asList(SERVER_NULL), run("sendp prc 50 lobby nowhere"));
        assertEquals(asList("Carol", "Dave"), on("lobby"));
    }
}
