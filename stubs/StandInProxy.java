/*
 * A stand-in for the BungeeCord proxy, not the proxy (see README). It knows only the servers and players
 * named at its start, loads the plug-ins of a folder through the API's own PluginManager, and dispatches
 * each line of standard input as the console or, after "@<player> ", as that player.
 */
import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    /** The name of the server each player is on. */
    final Map<String, String> serverOf = new HashMap<>();
    final List<String> printed = new ArrayList<>();
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager;
    /**
     * Every permission check gives true for the console and false for each player, whatever the
     * permission; BungeeCord instead grants players the permissions of their configured groups.
     */
    private final CommandSender console = sender("CONSOLE", CommandSender.class, true);

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            proxy.add(args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.run(line);
        }
    }

    /** Adds a server, and the players on it, from "<server>[=<player>,<player>...]". */
    void add(String spec) {
        String[] parts = spec.split("=", 2);
        String server = parts[0];
        servers.put(server, stand(ServerInfo.class, (proxy, m, a) -> {
            if (m.getName().equals("getName")) return server;
            if (m.getName().equals("getPlayers")) return players.values().stream()
                    .filter(p -> server.equals(serverOf.get(p.getName()))).collect(Collectors.toList());
            if (m.getName().equals("equals")) return proxy == a[0];
            throw new UnsupportedOperationException(m.getName());
        }));
        for (String name : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            players.put(name, sender(name, ProxiedPlayer.class, false));
            serverOf.put(name, server);
        }
    }

    /** Dispatches a line as the console, or as the player it starts with "@<player> ". */
    void run(String line) {
        CommandSender sender = console;
        if (line.startsWith("@")) {
            int space = line.indexOf(' ');
            sender = players.get(line.substring(1, space));
            line = line.substring(space + 1);
        }
        if (!pluginManager.dispatchCommand(sender, line)) {
            print("Unknown command: " + line);
        }
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private <T extends CommandSender> T sender(String name, Class<T> type, boolean console) {
        return stand(type, (proxy, m, a) -> {
            switch (m.getName()) {
                case "getName": return name;
                case "hasPermission": return console;
                case "sendMessage":
                    print("[" + name + "] " + (a[0] instanceof String ? a[0] : BaseComponent.toLegacyText((BaseComponent[]) a[0])));
                    return null;
                case "getServer":
                    ServerInfo info = servers.get(serverOf.get(name));
                    return info == null ? null : stand(Server.class, (p, getInfo, none) -> info);
                // connect moves the player at once and prints the move, with no real connection
                // and no events, unlike BungeeCord.
                case "connect":
                    serverOf.put(name, ((ServerInfo) a[0]).getName());
                    print(name + " -> " + ((ServerInfo) a[0]).getName());
                    return null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return stand(ProxyConfig.class, (p, isLogCommands, none) -> false); }
    /**
     * Returns the key unchanged, whereas BungeeCord looks it up in its message bundle and formats
     * it with args.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }

    @Override public String getName() { return null; }
    @Override public String getVersion() { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    /**
     * Gives null here, while BungeeCord returns the map of configured servers; only getServerInfo
     * knows the added servers.
     */
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return console; }
    @Override public TaskScheduler getScheduler() { return null; }
    /**
     * Always 0 however many players were added, unlike BungeeCord, which counts online players.
     */
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
