// Stand-in for the Bukkit API: static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    // The server that is running; it sets itself here when it starts.
    static ConsoleServer server;

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }
}
