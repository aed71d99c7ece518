// Stand-in for a Bukkit server: a console that loads one plug-in jar, starts it, and hands it the
// joins, quits, commands, Tab presses and chat lines typed at standard input, until "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer {
    // The plug-ins keep their data in its plugins/ folder.
    private final File folder;
    final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;

    // The console has every permission, and its messages print as they are.
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    // A player has only the permissions granted with "perm"; messages to it print as "[to NAME] ".
    static class OnlinePlayer implements Player {
        private final String name;
        private final Set<String> permissions = new HashSet<>();
        private String listName;

        OnlinePlayer(String name) {
            this.name = name;
            this.listName = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Only permissions added with perm count here; a Bukkit server also grants a permission
         * whose default applies, such as one declared default true in plugin.yml or one given to
         * operators.
         */
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        public String getDisplayName() {
            return name;
        }

        public String getCustomName() {
            return null;
        }

        public void setPlayerListName(String name) {
            listName = name;
        }
    }

    public ConsoleServer(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    // java -jar server.jar PLUGIN.jar, in the folder that is to hold plugins/.
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        ConsoleServer server = new ConsoleServer(new File("."));
        server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
                ConsoleServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.plugin.onDisable();
    }

    // Reads the plug-in's plugin.yml through the loader, constructs its main class and enables it.
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        plugin = JavaPlugin.load(loader, new File(folder, "plugins"));
        plugin.onEnable();
        return plugin;
    }

    // Runs one console line.
    public void run(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                OnlinePlayer player = new OnlinePlayer(words[1]);
                players.put(player.name, player);
                PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + player.name + " joined the game");
                pluginManager.callEvent(event);
                System.out.println("[join] " + event.getJoinMessage());
            }
            case "quit" -> {
                PlayerQuitEvent event = new PlayerQuitEvent(players.get(words[1]), "§e" + words[1] + " left the game");
                pluginManager.callEvent(event);
                System.out.println("[quit] " + event.getQuitMessage());
                players.remove(words[1]);
            }
            case "perm" -> players.get(words[1]).permissions.add(words[2]);
            case "as" -> {
                OnlinePlayer player = players.get(words[1]);
                // The chat event runs on the calling thread and finishes before the line is
                // printed, whereas Bukkit usually fires AsyncPlayerChatEvent off the main thread.
                if (words[2].startsWith("/")) {
                    command(player, words[2].substring(1));
                } else {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[2]);
                    pluginManager.callEvent(event);
                    System.out.println("[chat] " + String.format(event.getFormat(), player.getDisplayName(),
                            event.getMessage()));
                }
            }
            case "tab" -> {
                // A trailing space starts a new, empty word.
                String[] parts = words[2].split(" ", -1);
                PluginCommand command = plugin.getCommand(parts[0]);
                System.out.println("[tab] " + (command == null ? "" : String.join(", ", command.tabComplete(
                        players.get(words[1]), parts[0], Arrays.copyOfRange(parts, 1, parts.length)))));
            }
            case "list" -> players.values().forEach(player -> System.out.println(player.name + ": " + player.listName));
            default -> command(console, line);
        }
    }

    private void command(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = plugin.getCommand(parts[0]);
        if (command == null) {
            System.out.println("Unknown command.");
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }
}
