/*
 * Builds tab-completion suggestions for the plugin's command. onTabComplete reads the sender's
 * permissions and the "require-perms" config flag, picks candidate words by how many arguments
 * have been typed and what the first one is, then passes them through keepMatches to drop those
 * that don't fit the word being typed. Bracketed placeholders are offered next to online player
 * names as hints.
 */
package com.brirovan.blendchat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TabCompletion implements TabCompleter {
    
    private final Main main;

    public TabCompletion(Main main) {
        this.main = main;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Boolean allPerms = sender.hasPermission("blendchat.*");
        // Self suggestions are open to everyone when "require-perms" is false; the other flags
        // always need the wildcard node or their own node.
        Boolean bcSelf = allPerms || !main.getConfig().getBoolean("require-perms") || sender.hasPermission("blendchat.self");
        Boolean bcOthers = allPerms || sender.hasPermission("blendchat.others");
        Boolean bcCopy = allPerms || sender.hasPermission("blendchat.copy");
        Boolean bcReload = allPerms || sender.hasPermission("blendchat.reload");

        List<String> out = new ArrayList<>();
        List<String> modifyArgs = Arrays.asList(args);

        // List of Players in Game
        List<String> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            players.add(player.getName());
        }

        // Main Options
        if (modifyArgs.size() == 1) {
            if(bcSelf) {
                out.add("set");
            }
            out.add("reset");
            if(bcReload) {
                out.add("reload");
            }
            out.add("help");
            if(bcCopy) {
                out.add("copy");
            }
            out = keepMatches(modifyArgs.get(0), out);
        }

        // Player / Colors
        if (modifyArgs.size() == 2) {
            // Player names after "set" need blendchat.others, so a sender with only self rights
            // sees just "<color>" here.
            if (modifyArgs.get(0).equalsIgnoreCase("set")) {
                if(bcOthers) {
                    out.addAll(players);
                    out.add("[player]");
                }
                if(bcSelf) {
                    out.add("<color>");
                }
            } else if (modifyArgs.get(0).equalsIgnoreCase("reset")) {
                if(bcOthers) {
                    out.addAll(players);
                    out.add("[player]");
                }
            } else if (modifyArgs.get(0).equalsIgnoreCase("copy") && bcCopy) {
                out.addAll(players);
                out.add("<from-player>");
            }

            out = keepMatches(modifyArgs.get(1), out);
        }

        // Colors / Target Player / Anything after
        if (modifyArgs.size() >= 3) {
            if (modifyArgs.get(0).equalsIgnoreCase("set")) {
                if(bcSelf || bcOthers) {
                    out.add("<color>");
                }
            } else if (modifyArgs.get(0).equalsIgnoreCase("copy") && modifyArgs.size() == 3 && bcCopy && bcOthers) {
                out.addAll(players);
                out.add("[to-player]");
            }
            // Filters against the last argument, which is the one being completed.
            out = keepMatches(modifyArgs.get(modifyArgs.size()-1), out);
        }

        return out;
    }
    
    // Keeps Items in List that share a case-insensitive prefix with the given text
    public List<String> keepMatches(String text, List<String> list) {
        List<String> out = new ArrayList<>();
        text = text.toLowerCase();

        for (String listItem : list) {
            String ogListItem = listItem;
            listItem = listItem.toLowerCase();
            // Comparing only up to the shorter length also keeps items that are a prefix of the
            // text: "resetx" still keeps "reset", and an empty text keeps every item.
            int minChar = Integer.min(listItem.length(), text.length()); // How many Chars to test for
            Boolean include = true;
            for (int i = 0; i < minChar; i++) {
                if (text.charAt(i) != listItem.charAt(i)) {
                    include = false;
                }
            }
            if (include) {
                out.add(ogListItem);
            }
        }

        return out;
    }
}
