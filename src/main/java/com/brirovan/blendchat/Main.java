package com.brirovan.blendchat;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Also the event listener; onEnable registers it with itself.
 */
public final class Main extends JavaPlugin implements Listener {
    // Gets colors.yml file reference.
    File file = new File(getDataFolder(), "colors.yml");
    // Loads the colors.yml file.
    YamlConfiguration modifyFile = YamlConfiguration.loadConfiguration(file);
    // Pattern that is used for checking hex String validity.
    public Pattern hexColor = Pattern.compile("#[a-fA-F0-9]{6}");

    @Override
    public void onEnable() {
        // Saves the default config.yml if the server doesn't have one yet.
        getConfig().options().copyDefaults();
        saveDefaultConfig();

        // Creates the colors.yml file if it doesn't
        // already exist.
        if (!file.exists()) {
            try {
                // A new file starts empty; modifyFile was loaded before it existed and is already
                // empty in memory.
                file.createNewFile();
            } catch (IOException e) {
                System.out.println("[BlendChat] Failed to create colors.yml file.");
            }
        }

        // Registers this class's events.
        Bukkit.getPluginManager().registerEvents(this, this);

        // Registers class as the class that handles the '/blendchat' and '/bc' commands.
        getCommand("blendchat").setExecutor(new BlendChatCommand(this));
        // Registers class as the class that handles tab-completion.
        getCommand("blendchat").setTabCompleter(
                new TabCompletion(this));

        // Sets any previous gradients to the chat and tab list if needed.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Reapplies stored gradients to players already online when the plugin is enabled.
            updateTabList(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Updates the player's tab list.
        Player player = e.getPlayer();
        updateTabList(player);

        // Formats the join messages if it's enabled in config.yml.
        if (getConfig().getBoolean("colorize.join-messages")) {
            // Colors already in the join message are stripped so the gradient covers the whole
            // text.
            e.setJoinMessage("§e" + colorize(e.getPlayer().getName(),
                    removeColors(e.getJoinMessage())));
        }

    }

    @EventHandler
    public void onLeave(PlayerQuitEvent e) {
        // Formats the leave messages if it's enabled in config.yml.
        if (getConfig().getBoolean("colorize.leave-messages")) {
            e.setQuitMessage("§e" + colorize(e.getPlayer().getName(),
                    removeColors(e.getQuitMessage())));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        String defaultColor = getConfig().getString("default-color");

        // Ensures that the default hex color specified in config.yml is valid.
        Matcher matcher = hexColor.matcher(defaultColor);
        // default-color may be a hex code or a two-character & code such as "&b" ("#55ffff").
        // Anything else is replaced with white and written back to config.yml.
        if (!matcher.find()) {
            defaultColor = andToColor(defaultColor);
            matcher = hexColor.matcher(defaultColor);

            if (!matcher.find()) {
                defaultColor = "#ffffff";
                getConfig().set("default-color", defaultColor);
                saveConfig();
            }
        }

        // Checks which sections of the default chat plugin to colorize.
        Boolean doUsername = getConfig().getBoolean("colorize.chat.username");
        Boolean doMessage = getConfig().getBoolean("colorize.chat.message");
        Boolean doOther = getConfig().getBoolean("colorize.chat.other");

        // Gets the chat format provided in the config.yml file.
        String format = getConfig().getString("format");
        // Turns & codes in the format into § codes.
        format = format.replaceAll("&", "§");

        // Gets the chat message and the player's display name.
        String msg = e.getMessage();
        String name = player.getDisplayName();

        // If section should be colorized, it is sent
        // through colorize() or addGradient().
        if (doOther) {
            if (doUsername) {
                format = format.replaceAll("%p", removeColors(name));
            }
            if (doMessage) {
                // Message and format are joined with "%x" so one gradient runs across both.
                // addGradient keeps "%x" intact, and the split below separates them again.
                format += "%x" + removeColors(msg);
            }
            // Colorizes both the username and the message if specified.
            format = colorize(player.getName(), format);
            // Splits the username and the message if
            // the message is to be colorized.
            if (doMessage) {
                msg = format.split("%x", 2)[1];
                format =  format.split("%x", 2)[0];
            }
            // Inserts the username back into the format if specified.
            if (!doUsername) {
                // %p was left in place when the username is not colorized. addGradient kept it
                // intact, so the plain name can go in now.
                format = format.replaceAll("%p", ChatColor.of(defaultColor) + name);
            }
        } else {
            // Colors the chat format with the default color.
            format = addGradient(format, new int[][] { hex2Rgb(defaultColor) });

            // Checks if the username and message will be colorized.
            if (doUsername && doMessage) {
                // The "%x" join lets the gradient run from the name straight into the message.
                String temp = name + "%x" + msg;
                temp = colorize(player.getName(), temp);
                name = temp.split("%x", 2)[0];
                msg = temp.split("%x", 2)[1];
            } else {
                if (doUsername) {
                    name = colorize(player.getName(), name);
                } else {
                    name = ChatColor.of(defaultColor) + name;
                }
                if (doMessage) {
                    msg = colorize(player.getName(), msg);
                }
            }

            format = format.replaceAll("%p", name);
        }

        if (!doMessage) {
            msg = ChatColor.of(defaultColor) + msg;
        }

        // Changes the %m chat format portion to %2$s.
        String tempFormat = "";
        // Bukkit fills the chat format with String.format, the name as %1$s and the message as
        // %2$s, so %m is rewritten to %2$s. For example, "<%p> %m" becomes "<Name> %2$s". Other %
        // sequences are left as they are.
        for (int i = 0; i < format.length(); i++) {
            if (format.length() > (i + 1) &&
                    format.charAt(i) == '%' &&
                    format.charAt(i + 1) == 'm'
            ) {
                tempFormat += "%2$s";
                i++;
            } else {
                tempFormat += format.charAt(i);
            }
        }
        format = tempFormat;

        // Sets the format and message that the chat will display.
        e.setFormat(format);
        e.setMessage(msg);
    }

    /**
     * The cap here is the top-level max-colors key of colors.yml, not config.yml; zero or below
     * means no cap.
     */
    public String colorize(String playerName, String msg) {
        // Checks if the player has a gradient
        // specified in colors.yml.
        if (modifyFile.contains(playerName)) {
            // Path to the player's gradient information.
            String colorPath = playerName + ".";

            // Gets the 'Count' key value.
            int count = modifyFile.getInt(colorPath + "Count");
            // Gets the 'max-colors' value from colors.yml.
            int max = modifyFile.getInt("max-colors");

            // If 'count' is greater than 'max', make 'count', 'max'.
            if (max > 0 && count > max) {
                count = max;
            }

            // Creates a matrix to hold each hex color
            // and each corresponding Red, Green, and Blue value.
            int[][] colors = new int[count][3];

            // Loops through each hex color player has specified.
            for (int i = 0; i < count; i++) {
                // Gets the hex color the user specified.
                String color = modifyFile.getString(colorPath + "Color" + (i + 1));

                // Checks if the color is a valid hex color.
                Matcher matcher = hexColor.matcher(color);

                // An invalid stored color is replaced with white and saved, so the gradient still
                // renders.
                if (!matcher.find()) {
                    color = "#ffffff";
                    modifyFile.set(colorPath + "Color" + (i + 1), color);
                    saveColors();
                }

                // Sets the matrix row to the current color's
                // Red, Green, and Blue values.
                colors[i] = hex2Rgb(color);
            }

            // Adds a gradient from the colors specified,
            // and the original message.
            return addGradient(msg, colors);
        }
        return msg;
    }

    /**
     * Seeds a default two-color gradient for the plugin's own tag, stored under the "BlendChat"
     * key and rendered like a player's.
     */
    public String colorizeBC(String msg) {
        if (!modifyFile.contains("BlendChat.Color1")) {
            modifyFile.set("BlendChat.Color1", "#ffffff");
            saveColors();
        }

        if (!modifyFile.contains("BlendChat.Color2")) {
            modifyFile.set("BlendChat.Color2", "#555555");
            saveColors();
        }

        if (!modifyFile.contains("BlendChat.Count")) {
            modifyFile.set("BlendChat.Count", 2);
        }

        return colorize("BlendChat", msg);
    }

    /**
     * Expects "#rrggbb" from index 0; "#ff8000" gives {255, 128, 0}.
     */
    public int[] hex2Rgb(String colorStr) {
        return new int[] {
                Integer.valueOf(colorStr.substring(1, 3), 16),
                Integer.valueOf(colorStr.substring(3, 5), 16),
                Integer.valueOf(colorStr.substring(5, 7), 16) };
    }

    /**
     * Maps 0 to 15 to one lowercase hex digit; 48 is the code of '0'.
     */
    public char decToHex(int n) {
        char out = '0';
        if (n > 9) {
            if (n == 10) out = 'a';
            if (n == 11) out = 'b';
            if (n == 12) out = 'c';
            if (n == 13) out = 'd';
            if (n == 14) out = 'e';
            if (n == 15) out = 'f';
        } else {
            out = (char)(n+48);
        }
        return out;
    }

    public String num2Hex(int n) {
        // Yields two hex digits; 200 is 12 and 8, giving "c8".
        return "" + decToHex(n / 16) + decToHex(n % 16);
    }

    public String rgb2Hex(int[] rgb) {
        String r = num2Hex(rgb[0]);
        String g = num2Hex(rgb[1]);
        String b = num2Hex(rgb[2]);

        return "#" + r + g + b;
    }

    /**
     * Spreads the colors across the visible characters only. realLength drops 2 for each "§x" pair
     * or %p, %x, %m token and 1 for each space. k moves only on visible characters, so codes and
     * spaces use no gradient step.
     */
    public String addGradient(String msg, int[][] colors) {
        int realLength = msg.length();
        for (int i = 0; i < msg.length()-1; i++) {
            char here = msg.charAt(i);
            char next = msg.charAt(i+1);
            if ((here == '%' &&
                    (next == 'p' || next == 'x'|| next == 'm')) ||
                    here == '§'
            ) {
                realLength -= 2;
            } else if (here == ' ') {
                realLength -= 1;
            }
        }
        String msg2 = "";
        int k = 0;
        for (int i = 0; i < msg.length(); i++) {
            int[] midColor = new int[3];
            if (colors.length == 1) {
                midColor = colors[0];
            } else {
                // completion runs from 0 at the first visible character to 1 at the last. With n
                // colors, (n-1)*completion picks the pair c1, c2, and tempCompletion picks the
                // share between them. For example, 3 colors over 5 characters gives 0, 0.5, 1,
                // 1.5, 2, ending exactly on the third color. The small offsets keep c2 inside the
                // array at the last character.
                double completion = (double) k / (realLength-1);
                int numOfColors = colors.length;
                double tempCompletion = (numOfColors-1) * completion -
                        (int)((numOfColors-1) * completion - 0.000001);
                int c1 = ((int) ((numOfColors-1) * completion - 0.0001));
                int c2 = ((int) ((numOfColors-1) * completion - 0.0001) + 1);

                for (int j = 0; j < 3; j++) {
                    midColor[j] = colors[c1][j] + ((int)(tempCompletion * (colors[c2][j] - colors[c1][j])));
                }
            }
            if ((msg.charAt(i) == '%' && msg.length() > (i+1) &&
                    (msg.charAt(i + 1) == 'p' ||
                    msg.charAt(i + 1) == 'm' ||
                    msg.charAt(i + 1) == 'x')) ||
                    msg.charAt(i) == '§'
            ) {
                // A code or token is copied whole in the current color. i++ skips its second
                // character, and k-- cancels the step below.
                msg2 += "" + ChatColor.of(rgb2Hex(midColor)) + msg.charAt(i) + msg.charAt(i + 1);
                k--;
                i++;
            } else if (msg.charAt(i) == ' ') {
                msg2 += ' ';
                k--;
            } else {
                msg2 += "" + ChatColor.of(rgb2Hex(midColor)) + msg.charAt(i);
            }
            k++;
            // Keeps k below realLength so completion never passes 1.
            if (k == realLength) k--;
        }
        return msg2;
    }

    /**
     * Drops each '§' and the character after it, so "§aHi" gives "Hi".
     */
    public String removeColors(String string) {
        String out = "";
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '§') {
                i++;
            } else {
                out += string.charAt(i);
            }
        }
        return out;
    }

    public void updateTabList(Player player) {
        if (getConfig().getBoolean("colorize.tab-list")) {
            String tabName = player.getDisplayName();
            tabName = colorize(player.getName(), tabName);
            player.setPlayerListName(tabName);
        } else {
            player.setPlayerListName(player.getDisplayName());
        }
    }

    public void updateTabListOnline(String name) {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Matches the account name exactly, case included.
            if (name.equals(onlinePlayer.getName())) {
                updateTabList(onlinePlayer);
            }
        }
    }

    public String andToColor(String color) {
        String hexColor = color;

        // Only a two-character '&' or '§' code is mapped. Codes without a case below give
        // "#ffffff", and any other input is returned unchanged.
        if (color.length() == 2 && (color.charAt(0) == '&' || color.charAt(0) == '§')) {
            switch (color.toLowerCase().charAt(1)) {
                case '1' -> hexColor = "#0000aa";
                case '2' -> hexColor = "#00aa00";
                case '3' -> hexColor = "#00aaaa";
                case '4' -> hexColor = "#aa0000";
                case '5' -> hexColor = "#aa00aa";
                case '6' -> hexColor = "#ffaa00";
                case '7' -> hexColor = "#aaaaaa";
                case '8' -> hexColor = "#555555";
                case '9' -> hexColor = "#5555ff";
                case 'a' -> hexColor = "#55ff55";
                case 'b' -> hexColor = "#55ffff";
                case 'c' -> hexColor = "#ff5555";
                case 'd' -> hexColor = "#ff55ff";
                case 'e' -> hexColor = "#ffff55";
                default -> hexColor = "#ffffff";
            }
        }

        return hexColor;

    }


    public void saveColors() {
        try {
            modifyFile.save(file);
        } catch (IOException e1) {
            System.out.println(saveError);
        }
    }

    String saveError = "[BlendChat] There was an error saving colors.yml!";

    /**
     * Maps a typed name to the account name of an online player whose account, display or custom
     * name matches, ignoring case. The last match wins, and with no match the input is returned as
     * typed.
     */
    public String capitalizeName(String name) {
        String out = name;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (name.equalsIgnoreCase(player.getName()) ||
                    name.equalsIgnoreCase(player.getDisplayName()) ||
                    name.equalsIgnoreCase(player.getCustomName())
            ) {
                out = player.getName();
            }
        }
        return out;
    }

    @Override
    public void onDisable() {
        // If we wanted do anything when the plugin
        // is disabled, it would go here.
    }
}
