/*
 * Enables the plug-in by making sure config.yml exists in its data folder, copying the bundled
 * file there on first start, then loading it into config. Only after loading succeeds does it
 * register a SendCommand built with this plug-in.
 */
package cf.proxenusdev.sendplayers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plug-in's main class: loads config.yml, copied first to the data folder, and registers "sendp".
 */
public class SendPlayersPlugin extends Plugin{

    /**
     * Null until onEnable has run, and read from the data folder's copy, so edits made there take
     * precedence over the bundled file.
     */
    public Configuration config;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                // Files.copy does not create parent folders, so without this the first start would
                // fail with an IOException.
                getDataFolder().mkdirs();
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            // Any read failure stops enabling, so sendp is never registered.
            throw new RuntimeException("Could not load config.yml", e);
        }
        getProxy().getPluginManager().registerCommand(this, new SendCommand(this));
    }
}
