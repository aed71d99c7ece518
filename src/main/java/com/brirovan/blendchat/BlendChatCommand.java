package com.brirovan.blendchat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

// This class is used is for all our
// /blendchat and /bc commands.
// Subcommands are case-insensitive.
public class BlendChatCommand implements CommandExecutor {
    // Holds 'this' Main instance from constructor.
    private final Main main;

    // Constructor if we need to pass in the Main instance.
    public BlendChatCommand(Main main) {
        this.main = main;
    }

    // The onCommand() function is called every time
    // someone runs a /bc command
    @Override
    public boolean onCommand(
            CommandSender sender, Command command,
            String label, String[] args
    ) {
        // Checks if the sender is a player.
        Boolean senderIsPlayer = sender instanceof Player;
        // Colorized 'BlendChat' tag.
        String bcTag = this.main.colorizeBC("[BlendChat]");
        // Player permission message.
        String permMessage = bcTag + " §cYou don't have permission to do that!";
        // Console permission message.
        String consolePermMessage = "[BlendChat] You don't have permission to do that!";
        // Maximum number of colors specified in config.yml.
        int maxCount = this.main.getConfig().getInt("max-colors");
        // Special permissions for '*' default permission.
        Boolean allPerms = sender.hasPermission("blendchat.*");
        // Permission for the sender to select a gradient for his or herself.
        Boolean bcSelf = allPerms || !this.main.getConfig().getBoolean("require-perms") ||
                sender.hasPermission("blendchat.self");
        // Permission for the sender to select a gradient for other players.
        Boolean bcOthers = allPerms || sender.hasPermission("blendchat.others");
        // Permission for the sender to copy gradients from other players.
        Boolean bcCopy = allPerms || sender.hasPermission("blendchat.copy");
        // Permission for the sender to use the '/bc reload' command.
        Boolean bcReload = allPerms || sender.hasPermission("blendchat.reload");
        // Permission for the sender to use an unlimited number of colors.
        Boolean bcUnlimited = allPerms || sender.hasPermission("blendchat.unlimited");
        // Converts the command arguments from an array to an ArrayList for easier modification.
        List<String> modifyArgs = new ArrayList<>(Arrays.asList(args));

        // If an error occurs anywhere in the code, it'll tell the sender.
        try {
            // Whether the command changes another player's gradient.
            Boolean changeOther = false;

            // If the user runs '/bc [help/info]' or just '/bc'
            // then send the help menu.
            if (modifyArgs.size() == 0 ||
                    modifyArgs.get(0).equalsIgnoreCase("help") ||
                    modifyArgs.get(0).equalsIgnoreCase("info")) {
                // Checks if the sender is a player.
                if (senderIsPlayer) {
                    // Help message.
                    String msg = "\n" +
                            "BlendChat is a versatile chat gradient plugin by Quill (me!)\n" +
                            "My YouTube Channel: %x\n" +
                            "Hex Color Picker: %x\n" +
                            "\n/bc help (gets information on BlendChat commands)";
                    // With blendchat.others, the forms that take a player name are listed; copy
                    // also needs blendchat.copy.
                    if (bcOthers) {
                        msg += "\n/bc set [player] <color(s)> (sets gradients for player)";
                        if (bcCopy) {
                            msg += "\n/bc copy <from-player> [to-player] " +
                                    "(copies colors from another player)";
                        }
                        msg += "\n/bc reset [player] (resets gradients for player)";
                    } else {
                        // Without blendchat.others, the forms without a player are shown. Reset is
                        // listed even without blendchat.self, because resetting one's own gradient
                        // checks no permission.
                        if (bcSelf) {
                            msg += "\n/bc set <color(s)> (sets gradients for player)";
                            if (bcCopy) {
                                msg += "\n/bc copy <from-player> " +
                                        "(copies colors from another player)";
                            }
                        }
                        msg += "\n/bc reset (resets gradients for player)";
                    }

                    if (bcReload) {
                        msg += "\n/bc reload (reloads the BlendChat configuration file";
                    }

                    // Only the help lines get the tag gradient. The example and the tag are added
                    // afterwards, so their own color codes are not overwritten.
                    msg = this.main.colorizeBC(msg);

                    if (bcSelf) {
                        msg += ChatColor.WHITE + "\n\nExample Command: " + ChatColor.GREEN +
                                "/bc set #e4ff44 &b #ff44a2";
                    }

                    // bcTag is already colored, so it is prepended after colorizing.
                    msg = "\n" + bcTag + "\n" + msg + "\n\n ";

                    // Each "%x" marks where a link goes, and the help text always holds exactly
                    // two, so the split yields three pieces. addGradient copies "%x" through as
                    // one two-character token, which is why the markers survive colorizeBC above.
                    String[] brokenMsg = msg.split("%x");

                    // The links are inserted in plain green between the pieces, outside the
                    // gradient.
                    sender.sendMessage(brokenMsg[0] +
                            ChatColor.GREEN + "https://links.example/channel" + brokenMsg[1] +
                            ChatColor.GREEN + "https://links.example/picker" + brokenMsg[2]);

                    return false;
                }

                // The console always gets the full command list, uncolored, whatever its
                // permissions.
                System.out.println("\n" +
                        "[BlendChat]\n" +
                        "\n" +
                        "BlendChat is a versatile chat gradient plugin by Quill (me!)\n" +
                        "My YouTube Channel: https://links.example/channel\n" +
                        "Hex Color Picker: https://links.example/picker\n" +
                        "\n" +
                        "/bc help (gets information on BlendChat commands)\n" +
                        "/bc set [player] <color(s)> (sets gradients for player)\n" +
                        "/bc copy <from-player> [to-player] (copies colors from another player)\n" +
                        "/bc reset [player] (resets gradients for player)\n" +
                        "/bc reload (reloads the BlendChat configuration file\n" +
                        "\n" +
                        "Example Command: " + "/bc set <player> #e4ff44 &b #ff44a2\n" );

                return false;
            }

            // If the user runs '/bc reset', it will reset a player's gradient.
            if (modifyArgs.get(0).equalsIgnoreCase("reset")) {
                // Removes the 'reset' command to leave the player argument.
                modifyArgs.remove(0);

                String name = "";
                Boolean nameExists = false;

                // Checks if a player was added.
                if (modifyArgs.size() > 0) {
                    // Makes sure the sender has the 'blendchat.others' permission.
                    if (bcOthers) {
                        // Changes the player's name to reset.
                        name = this.main.capitalizeName(modifyArgs.get(0));
                        // changeOther only selects the message wording; it is set even if the
                        // typed name is the sender's own.
                        changeOther = true;

                        // Checks whether the player's gradient exists within colors.yml.
                        if (this.main.modifyFile.contains(name)) {
                            // Sets the player's gradient to null to delete it.
                            nameExists = true;
                            // Setting the player's root key to null drops the whole section, Count
                            // and every ColorN with it.
                            this.main.modifyFile.set(name, null);
                            this.main.saveColors();

                            // Updates the chat and tab list of the player with the
                            // applied name if they are currently online.
                            this.main.updateTabListOnline(name);
                        }
                    } else {
                        // Player doesn't have the 'blendchat.others' permission.

                        // Checks if the user is a player.
                        if (senderIsPlayer) {
                            sender.sendMessage(permMessage);
                        }

                        return false;
                    }
                } else {
                    // No player was added, so just reset the user's default gradient.

                    // Checks if the sender is a player.
                    if (senderIsPlayer) {
                        // Gets the sender's name.
                        name = sender.getName();

                        // Checks whether the player's gradient exists within colors.yml.
                        if (this.main.modifyFile.contains(name)) {
                            // Sets the player's gradient to null to delete it.
                            nameExists = true;
                            // The refresh below reads the in-memory data, so it already sees the
                            // removal.
                            this.main.modifyFile.set(name, null);
                            this.main.saveColors();

                            // Updates the chat and tab list of the player
                            // if they are currently online.
                            this.main.updateTabList((Player) sender);
                        }
                    } else {
                        // Prints that the console doesn't have permission to
                        // run this command as the user isn't a player.
                        System.out.println(consolePermMessage);
                        return false;
                    }
                }

                // Success is reported only when an entry existed and was removed.
                if (nameExists) {
                    // The player has a gradient to remove.
                    if (senderIsPlayer && !changeOther) {
                        // Sends success message to the player.
                        sender.sendMessage(bcTag + "§a Gradient removed successfully!");
                    } else if (senderIsPlayer && changeOther) {
                        // Sends success message to the player.
                        sender.sendMessage(bcTag + "§a " + name +
                                "'s gradient removed successfully!");
                    }

                    // Sends success message to the console.
                    System.out.println("[BlendChat] " + name +
                            "'s gradient removed successfully!");
                    return false;
                }

                // The player doesn't have a gradient to remove.
                if (senderIsPlayer && !changeOther) {
                    // Sends error message to the player.
                    sender.sendMessage(bcTag + ChatColor.RED + " You don't " +
                            "have a gradient to remove!");
                    // Actions if another player was used instead for the player name.
                } else if (senderIsPlayer && changeOther) {
                    // Sends error message to the player.
                    sender.sendMessage(bcTag + ChatColor.RED + " " + name + " " +
                            "doesn't have a gradient to remove!");
                }

                // Sends error message to console.
                System.out.println("[BlendChat] " + name +
                        " doesn't have a gradient to remove!");
                return false;
            }

            // If the user runs '/bc copy' with more than
            // one argument, it will copy another
            // player's gradient to the current player
            if (modifyArgs.size() > 1 && modifyArgs.get(0).equalsIgnoreCase("copy")) {
                // Ensures the sender has the 'blendchat.copy' permission.
                if (bcCopy) {
                    // Removes the 'copy' command to leave the player name.
                    modifyArgs.remove(0);
                    // Copies from the person specified.
                    String fromName = modifyArgs.get(0);

                    String toName;

                    // Checks if a second player name was provided and
                    // whether the sender has 'blendchat.others' permission.
                    if (modifyArgs.size() >= 2 && bcOthers) {
                        // Copies from the first player to the second one specified.
                        toName = modifyArgs.get(1);

                        // Tells the code to change another player's gradient.
                        changeOther = true;
                    } else {
                        // Otherwise, copies from the first
                        // player to the sender.

                        // Ensures the sender is a player.
                        if (senderIsPlayer) {
                            // Without blendchat.others, a second name is ignored and the sender
                            // becomes the target.
                            toName = sender.getName();
                        } else {
                            // Prints that the console can't run this command,
                            // as the user isn't a player.
                            System.out.println(consolePermMessage);
                            return false;
                        }
                    }

                    // Checks if the player copied from has a gradient.
                    if (this.main.modifyFile.contains(fromName)) {
                        // Gets the number of colors of the gradient to copy.
                        int count = this.main.modifyFile.getInt(fromName + ".Count");

                        // Checks if the gradient copied from
                        // exceeds the maximum number of colors.
                        if (maxCount > 0 && count > maxCount && !bcUnlimited) {
                            // Sets the number of colors to the maximum amount specified.
                            count = maxCount;
                            // The copy is cut to the first maxCount colors; Count 7 with max 5
                            // copies Color1 to Color5. A max of zero or below means no limit. This
                            // message also goes to a console sender.
                            sender.sendMessage(bcTag + ChatColor.RED +
                                    " You can only copy " + maxCount + " colors.");
                        }

                        // Sets the copied player's number of colors.
                        this.main.modifyFile.set(toName + ".Count", count);

                        // Copies each of the other player's colors.
                        for (int i = 1; i <= count; i++) {
                            // Only Color1 to count are written. Higher slots already stored under
                            // toName stay in the file, but colorize never reads past Count. Both
                            // names are used exactly as typed, so they must match the case of the
                            // stored keys.
                            this.main.modifyFile.set(toName + ".Color" + i,
                                    this.main.modifyFile.get(fromName + ".Color" + i));
                        }

                        // Saves the colors.yml.
                        this.main.saveColors();

                        // Updates the copied-to player's
                        // chat and tab list if they're currently online.
                        this.main.updateTabListOnline(toName);

                        // Generic success messages.
                        if (senderIsPlayer && !changeOther) {
                            // colorize reads the gradient just written, so the success message
                            // previews it.
                            sender.sendMessage(bcTag + " " +
                                    this.main.colorize(toName, "Gradient changed successfully!"));
                        } else if (senderIsPlayer && changeOther) {
                            sender.sendMessage(bcTag + " " +
                                    this.main.colorize(toName,
                                            toName + "'s gradient changed successfully!"));
                        }

                        System.out.println("[BlendChat] " + toName + "'s " +
                                "gradient changed successfully!");

                        return false;
                    }
                    // If a player wasn't found, send a Player not found error.
                    if (senderIsPlayer) {
                        // Reached when fromName has no entry in colors.yml.
                        sender.sendMessage(bcTag + "§c Player not found.");
                    }
                    System.out.println("[BlendChat] Player not found.");
                    return false;
                } else {
                    // The player doesn't have the 'blendchat.copy' permission.
                    sender.sendMessage(permMessage);
                    return false;
                }
            }


            // If the user runs '/bc set' with more than one argument,
            // it will attempt to set a hex gradient.
            if (modifyArgs.size() > 1 && modifyArgs.get(0).equalsIgnoreCase("set")) {
                // Removes the 'set' command.
                modifyArgs.remove(0);

                String name;

                // Checks if the second argument is a color.
                Matcher nameCheck = this.main.hexColor.matcher(modifyArgs.get(0));
                // The first argument is taken as a color, not a player name, when it contains a
                // hex code anywhere or starts with '*' or '&'. Only otherwise is it removed as the
                // target name.
                if (nameCheck.find() || modifyArgs.get(0).charAt(0) == '*' ||
                        modifyArgs.get(0).charAt(0) == '&') {
                    // No player specified, set the sender's name.

                    // Ensures the sender is a player.
                    if (senderIsPlayer) {
                        // Checks if the sender has 'blendchat.self' permission.
                        if (bcSelf) {
                            // Sets the sender's name.
                            name = sender.getName();
                        } else {
                            // Doesn't have 'blendchat.self' permission,
                            // so it tells the sender.
                            sender.sendMessage(permMessage);
                            return false;
                        }
                    } else {
                        // Prints that the console doesn't have permission to
                        // run this command as the user isn't a player.
                        System.out.println(consolePermMessage);
                        return false;
                    }
                } else {
                    // Player name specified.

                    // Checks if the sender has 'blendchat.others' permission.
                    if (!senderIsPlayer || bcOthers) {
                        // Sets the name of the player to set a gradient for.
                        name = modifyArgs.get(0);

                        // Removes the name from the argument list.
                        modifyArgs.remove(0);
                        // Console senders reach this branch without the blendchat.others check.
                        // changeOther only picks the wording of the success message.
                        changeOther = true;
                    } else {
                        // Sender doesn't have 'blendchat.others' permission.
                        sender.sendMessage(permMessage);
                        return false;
                    }
                }

                // Sets the number of colors in the gradient to 0.
                int count = 0;
                // Gets the old number of colors from the data file.
                int oldCount = this.main.modifyFile.getInt(name + ".Count");

                // Checks if the user added more colors than
                // the maximum amount specified.
                int arguments = maxCount;
                // A max-colors of zero or below means no limit. Over the limit, only the first
                // maxCount arguments are read and the rest are dropped. For example, max 3 with 5
                // colors keeps the first 3.
                if (modifyArgs.size() > maxCount && maxCount > 0 && !bcUnlimited) {
                    // Tells the sender they can only use x colors.
                    sender.sendMessage(bcTag + ChatColor.RED + " You can only use " +
                            arguments + " colors.");
                } else {
                    // Collects the amount of arguments specified by the user.
                    arguments = modifyArgs.size();
                }

                // Sets up a string list to hold all of the gradient's colors
                List<String> colors = new ArrayList<>();

                // Initializes the incorrectColors boolean.
                Boolean incorrectColors = false;
                // Initializes the badColorMessage.
                String badColorMessage = " Color(s) not found: ";

                // Goes through each argument in the remaining arguments.
                for (int i = 0; i < arguments; i++) {
                    // Grabs the current argument
                    // and assigns it to the color variable.
                    String color = modifyArgs.get(i);

                    // Checks if the color String is a valid hexidecimal color.
                    Matcher matcher = this.main.hexColor.matcher(color);

                    // find() accepts a hex code anywhere in the argument, and the argument is
                    // stored exactly as typed. A '*' reads the old color from the slot matching
                    // its argument position, while accepted colors are stored one after another
                    // from Color1. So a rejected argument before a '*' shifts the numbering: "bad
                    // *" stores the old Color2 as the new Color1.
                    if (matcher.find()) {
                        // Adds the color to the colors list.
                        colors.add(color);
                        // Increments the count variable.
                        count++;
                    } else if (color.equals("*")) {
                        // An asterisk is specified.

                        // Ensures the old hex color
                        // is contained in the data file.
                        if (this.main.modifyFile.contains(name + ".Color" + (i + 1))) {
                            // Gets the old color and adds it
                            // to the colors list.
                            colors.add(this.main.modifyFile.getString(name + ".Color" + (i + 1)));
                            // Increments the count variable.
                            count++;
                            // Old color wasn't found, so add its position to the warning.
                        } else {
                            // Slots are reported by 1-based position, so the third argument
                            // appears as 'Color3'.
                            badColorMessage += "'Color" + (i + 1) + "' ";
                            incorrectColors = true;
                        }
                    } else if (color.length() == 2 && color.charAt(0) == '&') {
                        // An Ampersand Code Shortcut is specified.
                        colors.add(this.main.andToColor(color));
                        // Increments the count variable.
                        count++;
                    } else {
                        // Generic color wasn't found, so add the specific color parameter.
                        badColorMessage += "'" + color + "' ";
                        // Rejected arguments are only reported; the accepted colors are still
                        // saved below.
                        incorrectColors = true;
                    }
                }

                // At least one color wasn't found.
                if (incorrectColors) {
                    // Sends an error message to the sender.
                    if (senderIsPlayer) {
                        sender.sendMessage(bcTag + "§c" + badColorMessage);
                    } else {
                        System.out.println("[BlendChat] " + badColorMessage);
                    }
                }

                // With no color accepted, the old gradient stays and no success is reported.
                if (count == 0) {
                    return false;
                }

                // Slots past the new count are cleared so no stale colors remain. For example, 4
                // old colors and 2 new ones removes Color3 and Color4.
                if (count < oldCount) {
                    // A number of colors less than the old one was specified.

                    // Goes through each potential leftover color.
                    for (int i = count; i < oldCount; i++) {
                        // Deletes any leftover colors.
                        this.main.modifyFile.set(name + ".Color" + (i + 1), null);
                    }
                }

                // Checks if a color was specified.
                if (count > 0) {
                    // Sets the new number of
                    // colors in the data file.
                    this.main.modifyFile.set(name + ".Count", count);
                }

                // Goes through each color
                // inside the colors list.
                for (int i = 0; i < colors.size(); i++) {
                    // Sets the 'Color' + each number to the
                    // color at the color the loop is at.
                    this.main.modifyFile.set(name + ".Color" + (i + 1), colors.get(i));
                }

                // Saves the colors to the file.
                this.main.saveColors();
                // Refreshes the gradient in the player's chat and tab list,
                // if the player is online.
                this.main.updateTabListOnline(name);

                // Generic success messages.
                if (senderIsPlayer && !changeOther) {
                    // The success message previews the newly saved gradient.
                    sender.sendMessage(bcTag + " " +
                            this.main.colorize(name, "Gradient changed successfully!"));
                }
                if (senderIsPlayer && changeOther) {
                    sender.sendMessage(bcTag + " " +
                            this.main.colorize(name, name +
                                    "'s gradient changed successfully!"));
                }

                // The console is told of every change, including changes made by players.
                System.out.println("[BlendChat] " + name +
                        "'s gradient changed successfully!");
                return false;
            }

            // If the user runs '/bc reload', it will reload bc config.yml.
            if (modifyArgs.size() > 0 && modifyArgs.get(0).equalsIgnoreCase("reload")) {
                // reloadConfig re-reads config.yml only; colors.yml stays as held in memory.
                if (bcReload) {
                    // Checks the old tab-list setting.
                    Boolean oldTabList = this.main.getConfig().getBoolean("colorize.tab-list");

                    // Reloads config.yml.
                    this.main.reloadConfig();

                    // Checks the new tab-list setting.
                    Boolean newTabList = this.main.getConfig().getBoolean("colorize.tab-list");

                    // Checks whether the tab list was changed.
                    if (oldTabList != newTabList) {
                        // Updates each online player's tab list.
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // Tab names are rebuilt only when the tab-list toggle changed. Both
                            // values are boxed from primitive booleans into the shared Boolean
                            // instances, so != compares their values.
                            this.main.updateTabList(player);
                        }
                    }

                    // Tells the player the config.yml was successfully reloaded.
                    if (senderIsPlayer) {
                        sender.sendMessage(bcTag + "§a Config reloaded successfully!");
                    }

                    // Tells the console the config.yml was successfully reloaded.
                    System.out.println("[BlendChat] Config reloaded successfully!");
                    return false;
                } else {
                    // The sender doesn't have the 'blendchat.reload' permission.
                    sender.sendMessage(permMessage);
                    return false;
                }
            }

            // The user didn't use a valid '/bc' command, so let's tell them.
            if (senderIsPlayer) {
                sender.sendMessage(bcTag + "§c No such command. Try /bc help.");
            }
            System.out.println("[BlendChat] No such command. Try /bc help.");
            return false;

        } catch (Exception e) {
            // An error occurred, so tell the player.
            if (senderIsPlayer) {
                // Any exception thrown in the branches above ends here with a generic message
                // instead of reaching Bukkit.
                sender.sendMessage(bcTag + "§c There was an error completing that command.");
            }
            // Tells the console about the error.
            System.out.println("[BlendChat] There was an error completing that command.");
        }

        return false;
    }
}
