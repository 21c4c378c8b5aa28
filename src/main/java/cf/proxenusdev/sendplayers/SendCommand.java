/*
 * Implements a proxy command, "sendp", that moves players between servers after a permission
 * check. execute picks a form by the argument count and first word: a player and a server, "all"
 * with a source and target, or "prc" with a percentage, source and target; no arguments prints the
 * configured help lines. Each reply reads its text from the plugin's config on every call, joining
 * the colour-translated prefix and message with a space. Single and "all" moves go through
 * sendPlayer, which skips players already on the target and notifies each moved player; the
 * percentage form connects players directly.
 */
package cf.proxenusdev.sendplayers;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class SendCommand extends Command{
	
    /**
     * The constructor writes this static field, so every instance uses the most recently
     * constructed command's plugin for config lookups.
     */
    public static SendPlayersPlugin plugin;
    public SendCommand(SendPlayersPlugin instance)
    {
    	// Registers the command under the name "sendp" only; the permission is checked in execute
    	// rather than passed here.
    	super("sendp");
    	
        this.plugin = instance;
    }

	@Override
    public void execute(CommandSender sender, String[] args) {
        // The permission check runs before any argument handling, so a sender without it gets only
        // the no-permission reply, even for the help form.
        if(!(sender.hasPermission("sendplayers.send"))){
        	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-noperms")));
            return;
        }
        if (args.length == 0) {
            
            //send help message
            List<String> helpMessage = plugin.config.getStringList("message-help"); 
            // Each config line becomes its own chat message, in list order, with & colour codes
            // translated.
            for (String s : helpMessage) {
                msgbuild(sender, s);
            }

          return;
        }
        
        if (args.length == 2) {
            // With exactly two arguments, "all" or "prc" as the first word ends the command with
            // no reply, since those forms take three and four arguments.
            if(args[0].equalsIgnoreCase("all") || args[0].equalsIgnoreCase("prc")){
            	return;
            }
            
            //send (player) (server)
            if(args.length != 2){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-args-send")));
                return;
            }
            String player = args[0];
            String server = args[1];
            
            // The server is looked up before the player, so when both names are wrong the sender
            // sees the server-missing message.
            ServerInfo target = ProxyServer.getInstance().getServerInfo(server);
            if(target == null){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-server-null")));
                return;
            }
            
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(player);
            if(p == null){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-player-null")));
                return;
            }
            
            // If the player is already on the target, sendPlayer does nothing, but the success
            // message is still sent.
            sendPlayer(p, target);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-success")));
        }
        
        // A two-argument call never reaches these branches with either keyword first. A call with
        // one argument, or with three or more, whose first word is neither keyword gets no reply.
        if(args[0].equalsIgnoreCase("all")){
            if(args.length != 3){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-args-sendall")));
                return;
            }
            // Both names are resolved before branching; when args[1] is "all" the source lookup
            // goes unused, so "sendp all all lobby" sends every online player to lobby.
            ServerInfo source = ProxyServer.getInstance().getServerInfo(args[1]);
            ServerInfo target = ProxyServer.getInstance().getServerInfo(args[2]);
            
            // The target is validated first, even before the "all" source check.
            if(target == null){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-server-null")));
                return;
            }
            
            if(args[1].equalsIgnoreCase("all")){
	            for(ProxiedPlayer p : ProxyServer.getInstance().getPlayers()){
	            	sendPlayer(p, target);
	            }
            } else {
            	if(source == null){
            		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-server-null")));
            		return;
            	}
            	// When source and target are the same server, every player here is already on the
            	// target, so sendPlayer skips them all and none move.
            	for(ProxiedPlayer p : source.getPlayers()){
	            	sendPlayer(p, target);
	            }
            }
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-success")));
        }
        
        if(args[0].equalsIgnoreCase("prc")){
            if(args.length != 4){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-args-sendprc")));
                return;
            }
            int percentage;
            try {
                percentage = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage( ChatColor.RED + "You must specify a number (percentage) between 0-100." );
                return;
            }
            // Both 0 and 100 pass; this error uses fixed red text instead of a config message.
            if (percentage < 0 || percentage > 100) {
                sender.sendMessage( ChatColor.RED + "You must specify a number (percentage) between 0-100." );
                return;
            }
            
            ServerInfo source = ProxyServer.getInstance().getServerInfo(args[2]);
            if(source == null){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-server-null")));
                return;
            }
            
            ServerInfo target = ProxyServer.getInstance().getServerInfo(args[3]);
            if(target == null){
            	sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-server-null")));
                return;
            }
            
            // Copying into an array fixes the player list, so the count and the slice below use
            // the same length.
            ProxiedPlayer[] players = source.getPlayers().toArray(new ProxiedPlayer[0]);
            
            // Worked example: 30 percent of 7 players is 0.3 * 7 = 2.1, and the cast truncates it
            // to 2. So 0 sends nobody and 100 sends everyone.
            int count = (int) (percentage / 100.0 * players.length);
            
            // This takes the first count players in the set's iteration order. It calls connect
            // directly rather than sendPlayer, so these players get no teleport message.
            for (ProxiedPlayer ps: Arrays.copyOfRange(players, 0, count)) {
            	ps.connect(target);
            }
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-success")));
        }
    }
	
	/**
	 * Connects and notifies only when the player has no current server or is on a different one.
	 */
	private void sendPlayer(ProxiedPlayer p, ServerInfo server){
		if (p.getServer() == null || !p.getServer().getInfo().equals(server)) {
			p.connect(server);
			// replaceAll applies only to the translated teleport text, not the prefix, so a
			// %server% placeholder in the prefix stays literal.
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("prefix"))+" "+ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-teleport")).replaceAll("%server%", server.getName()));
		}
	}

	/**
	 * Sends one line, with & colour codes translated, as a chat component with no prefix added.
	 */
	public void msgbuild(CommandSender p, String message){
    
        ComponentBuilder mb = new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', message));
        
        p.sendMessage(mb.create());
	}
}
