// Stand-in for the Bukkit API: a player online on the server.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getDisplayName();

    String getCustomName();

    void setPlayerListName(String name);
}
