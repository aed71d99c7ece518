/*
 * Drives the BlendChat plug-in end to end through ConsoleServer and checks what it prints and what
 * it saves. Before each test, standard output is redirected into a buffer, a server is built on a
 * fresh temporary folder, and the plug-in is loaded; its main class is kept in main so tests can
 * call removeColors and addGradient directly. run feeds console lines and returns only the output
 * those lines caused. colors reads colors.yml, and configure edits config.yml, both in the
 * plug-in's data folder, between runs. restore puts the real standard output back after each test.
 */
package com.brirovan.blendchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.ConsoleServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the plug-in on the stand-in server as its console does, and types console lines at it.
class BlendChatTest {
    /**
     * These are the exact strings ChatColor.of builds for each hex code, so assertions can find
     * coloured characters in the raw output without spelling out § sequences by hand.
     */
    static final String RED = color("#ff0000");
    static final String BLUE = color("#0000ff");
    static final String WHITE = color("#ffffff");
    // "Steve" in the gradient #ff0000 to #0000ff.
    static final String STEVE = RED + "S" + color("#c0003f") + "t" + color("#80007f") + "e" +
            color("#4000bf") + "v" + BLUE + "e";

    /**
     * JUnit gives each test a new empty folder, so the config.yml and colors.yml one test writes
     * never reach the next.
     */
    @TempDir
    File folder;
    /**
     * out gathers everything printed while System.out points at it; stdout keeps the real stream
     * for restore.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    ConsoleServer server;
    Main main;

    static String color(String hex) {
        return ChatColor.of(hex).toString();
    }

    @BeforeEach
    void start() throws ReflectiveOperationException {
        // Redirecting comes before the server and plug-in exist, so anything they print while
        // starting also lands in out rather than on the real console; the stream flushes on each
        // println and writes UTF-8, so § codes come through whole.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Constructing the server also makes it the one that Bukkit's static methods answer for;
        // the cast to Main lets tests reach the plug-in's helpers.
        server = new ConsoleServer(folder);
        main = (Main) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void restore() {
        // Without this, later tests and JUnit's own reporting would keep printing into this test's
        // buffer.
        System.setOut(stdout);
    }

    String run(String... lines) {
        // Clearing first means the result holds only the output of these lines, not of earlier
        // setup.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    File data(String name) {
        return new File(folder, "plugins/BlendChat/" + name);
    }

    /**
     * Re-reading the file on each call shows what the plug-in last saved; if the file is missing,
     * the result is empty, so getInt gives 0 and getString gives null.
     */
    YamlConfiguration colors() {
        return YamlConfiguration.loadConfiguration(data("colors.yml"));
    }

    // Edits config.yml as an admin would, then reloads it.
    void configure(String from, String to) throws IOException {
        Path config = data("config.yml").toPath();
        // The replacement is literal text, so if from does not occur, the file stays as it was and
        // the reload keeps the old setting.
        Files.writeString(config, Files.readString(config).replace(from, to));
        run("bc reload");
    }

    @Test
    void startWritesFilesRegistersCommandsAndRefreshesPlayersOnline() throws Exception {
        // The saved config.yml must match the bundled resource byte for byte, so the first start
        // copies it unchanged.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8),
                Files.readString(data("config.yml").toPath()));
        assertTrue(data("colors.yml").exists());
        // Both blendchat and bc reach the same command, because every alias in plugin.yml maps to
        // one command object.
        assertEquals("[BlendChat] Config reloaded successfully!\n", run("blendchat reload"));
        run("bc set Steve #ff0000 #0000ff");

        // A second server on the same folder acts as a restart: Steve joins before the plug-in is
        // loaded, so only the enable step, reading colors.yml and updating players already online,
        // can colour his tab name.
        server = new ConsoleServer(folder);
        run("join Steve");
        server.load(getClass().getClassLoader());
        assertEquals("Steve: " + STEVE + "\n", run("list"));
    }

    @Test
    void helpShowsAPlayerWhatItMayDoAndTheConsoleEverything() {
        run("join Steve", "perm Steve blendchat.self");
        String help = run("as Steve /bc help");
        // The help text wraps items in a white [ and a #555555 ].
        assertTrue(help.contains(WHITE + "[") && help.contains(color("#555555") + "]"));
        assertTrue(help.contains("§ahttps://links.example/channel") && help.contains("§ahttps://links.example/picker"));
        String text = main.removeColors(help);
        assertTrue(text.contains("/bc set <color(s)>") && text.contains("/bc reset (resets"));
        // With only blendchat.self, Steve is shown neither reload nor copy; the console, holding
        // every permission, sees both.
        assertFalse(text.contains("/bc reload") || text.contains("/bc copy"));
        assertTrue(text.contains("Example Command: /bc set #e4ff44 &b #ff44a2"));

        String console = run("bc info");
        assertTrue(console.contains("/bc copy <from-player> [to-player]") && console.contains("/bc reload"));
    }

    @Test
    void setSavesPreviewsAndRefreshesTheTabName() {
        run("join Steve", "perm Steve blendchat.self");
        String reply = run("as Steve /bc set #ff0000 #0000ff");
        assertTrue(reply.contains(RED + "G") && reply.contains(BLUE + "!"));
        // Each gradient is saved as NAME.Count plus NAME.Color1 through NAME.ColorN; here Count is
        // 2.
        assertEquals(2, colors().getInt("Steve.Count"));
        assertEquals("#ff0000", colors().getString("Steve.Color1"));
        assertEquals("#0000ff", colors().getString("Steve.Color2"));
        assertEquals("Steve: " + STEVE + "\n", run("list"));
    }

    @Test
    void copyTakesAnotherPlayersGradient() {
        // The console can set a gradient for a player who is not online.
        run("join Alex", "perm Alex blendchat.copy", "bc set Steve #ff0000 #0000ff");
        run("as Alex /bc copy Steve");
        assertEquals(2, colors().getInt("Alex.Count"));
        assertEquals("#0000ff", colors().getString("Alex.Color2"));
        // With two names, copy writes into the second, even for a player who never joined.
        run("bc copy Steve Notch");
        assertEquals("#ff0000", colors().getString("Notch.Color1"));
        assertTrue(run("as Alex /bc copy Nobody").contains("§c Player not found."));
    }

    @Test
    void resetRemovesTheGradient() {
        run("join Steve", "perm Steve blendchat.self", "as Steve /bc set #ff0000 #0000ff");
        assertTrue(run("as Steve /bc reset").contains("Gradient removed successfully!"));
        assertFalse(colors().contains("Steve"));
        // After a reset, the tab name goes back to the bare name.
        assertEquals("Steve: Steve\n", run("list"));
        assertTrue(run("as Steve /bc reset").contains("You don't have a gradient to remove!"));
        assertTrue(run("bc reset Alex").contains("Alex doesn't have a gradient to remove!"));
    }

    @Test
    void reloadRereadsConfigAndRebuildsTabNames() throws IOException {
        run("join Steve", "bc set Steve #ff0000 #0000ff");
        // After tab-list is turned off and the config reloaded, names already coloured in the tab
        // list go back to plain.
        configure("tab-list: true", "tab-list: false");
        assertEquals("Steve: Steve\n", run("list"));
        assertTrue(run("as Steve /bc reload").contains("You don't have permission to do that!"));
    }

    @Test
    void refusals() {
        run("join Steve");
        assertTrue(run("as Steve /bc foo").contains("§c No such command. Try /bc help."));
        assertTrue(run("as Steve /bc set #ff0000").contains("§cYou don't have permission to do that!"));
        String consoleRefused = "[BlendChat] You don't have permission to do that!\n";
        // Even with every permission, the console is refused the forms of set, reset and copy that
        // name no target player.
        assertEquals(consoleRefused, run("bc set #ff0000"));
        assertEquals(consoleRefused, run("bc reset"));
        assertEquals(consoleRefused, run("bc copy Steve"));
    }

    @Test
    void tabCompletesByPermissionAndPrefix() {
        run("join Steve", "join Alex");
        // Args arrive as one empty string after the trailing space; Alex, with no permissions, is
        // offered only reset and help, in that order.
        assertEquals("[tab] reset, help\n", run("tab Alex bc "));
        run("perm Steve blendchat.*");
        assertEquals("[tab] set\n", run("tab Steve bc s"));
        // After the online players' names come the hints [player] and <color>.
        assertEquals("[tab] Steve, Alex, [player], <color>\n", run("tab Steve bc set "));
        // The prefix a matches Alex regardless of case.
        assertEquals("[tab] Alex\n", run("tab Steve bc copy Steve a"));
    }

    @Test
    void keepMatchesKeepsSharedPrefixesIgnoringCase() {
        // An empty word keeps every option; HELPme still keeps help, so a match needs only a
        // shared prefix, ignoring case, not an option longer than the word.
        assertEquals(List.of("help", "Set"),
                new TabCompletion(main).keepMatches("", List.of("help", "Set")));
        assertEquals(List.of("help"), new TabCompletion(main).keepMatches("HELPme", List.of("help", "reset")));
    }

    @Test
    void chatRunsTheGradientAcrossNameAndMessage() {
        run("join Steve", "bc set Steve #ff0000 #0000ff");
        // A line without a leading slash is chat, printed as the event's format filled with
        // display name and message.
        String line = run("as Steve hi");
        assertEquals("[chat] <Steve> hi\n", main.removeColors(line));
        // The gradient runs across the whole line: the < stays white, the name starts red, and the
        // message's last letter ends blue.
        assertTrue(line.startsWith("[chat] " + WHITE + "<") && line.contains(RED + "S") && line.endsWith(BLUE + "i\n"));
    }

    @Test
    void chatColorsTheFormatItselfWhenOtherIsOn() throws IOException {
        run("join Steve", "bc set Steve #ff0000 #0000ff");
        configure("username: true", "username: false");
        configure("other: false", "other: true");
        // Once username is off and other is on, the gradient colours the format itself, so the &l
        // becomes §l right after the first red, and the name itself stays white.
        configure("'<%p> %m'", "'&l%p: %m'");
        String line = run("as Steve hi");
        assertEquals("[chat] Steve: hi\n", main.removeColors(line));
        assertTrue(line.startsWith("[chat] " + RED + "§l") && line.contains(WHITE + "Steve") && line.contains(BLUE + "i"));
    }

    @Test
    void defaultColorTakesAndCodesAndWritesBackAnythingElseAsWhite() throws IOException {
        run("join Steve");
        // An & code is taken as the default colour; &b comes out as #55ffff.
        configure("'#ffffff'", "'&b'");
        assertTrue(run("as Steve hi").contains(color("#55ffff") + "Steve"));
        // A value that is neither hex nor an & code is replaced in config.yml by #ffffff, and the
        // saved file still holds max-colors as 5.
        configure("'&b'", "red");
        run("as Steve hi");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals("#ffffff", config.getString("default-color"));
        assertEquals(5, config.getInt("max-colors"));
    }

    @Test
    void joinMessageTakesTheGradientWhenEnabled() throws IOException {
        run("bc set Steve #ff0000 #0000ff");
        String join = run("join Steve");
        assertEquals("[join] Steve joined the game\n", main.removeColors(join));
        // The §e the join message starts with stays in front of the gradient.
        assertTrue(join.startsWith("[join] §e" + RED + "S") && join.endsWith(BLUE + "e\n"));
        configure("join-messages: true", "join-messages: false");
        assertEquals("[join] §eAlex joined the game\n", run("join Alex"));
    }

    @Test
    void quitMessageTakesTheGradient() {
        run("join Steve", "bc set Steve #ff0000 #0000ff");
        String quit = run("quit Steve");
        assertEquals("[quit] Steve left the game\n", main.removeColors(quit));
        assertTrue(quit.startsWith("[quit] §e" + RED + "S") && quit.endsWith(BLUE + "e\n"));
    }

    @Test
    void tabNameTakesTheGradientOnJoin() {
        run("bc set Steve #ff0000 #0000ff", "join Steve");
        assertEquals("Steve: " + STEVE + "\n", run("list"));
    }

    @Test
    void gradientStepsOnlyOnVisibleCharacters() {
        String mid = color("#80007f");
        // Only a, b and c take steps, so the gradient splits into halves: red, #80007f, blue.
        // Spaces add no code of their own. The §a code is wrapped in the current colour so b stays
        // #80007f. %p and %m take a colour without taking a step.
        assertEquals(RED + "a " + mid + "§a" + mid + "b " + BLUE + "%p" + BLUE + "c " + BLUE + "%m",
                main.addGradient("a §ab %pc %m", new int[][] { { 255, 0, 0 }, { 0, 0, 255 } }));
    }

    @Test
    void maxColorsCapsSetAndCopyUnlessUnlimited() {
        String six = " #000001 #000002 #000003 #000004 #000005 #000006";
        run("join Alex", "join Bob", "perm Alex blendchat.self", "perm Bob blendchat.copy");
        // Without blendchat.unlimited, six colours are cut to five, and the reply says so; the
        // same cap applies when Bob copies the six.
        assertTrue(run("as Alex /bc set" + six).contains("You can only use 5 colors."));
        assertEquals(5, colors().getInt("Alex.Count"));
        run("perm Alex blendchat.unlimited", "as Alex /bc set" + six);
        assertEquals(6, colors().getInt("Alex.Count"));
        assertTrue(run("as Bob /bc copy Alex").contains("You can only copy 5 colors."));
        assertEquals(5, colors().getInt("Bob.Count"));
    }

    @Test
    void starKeepsItsSlotsOldColorAndAndCodesBecomeHex() {
        run("join Steve", "perm Steve blendchat.self", "as Steve /bc set #ff0000 #00ff00");
        // Each * keeps that slot's old colour. Slot 1 keeps #ff0000. &b becomes #55ffff. Slot 3
        // had no old colour, so it is reported as Color3 and dropped, which leaves a count of 2.
        assertTrue(run("as Steve /bc set * &b *").contains("Color(s) not found: 'Color3'"));
        assertEquals(2, colors().getInt("Steve.Count"));
        assertEquals("#ff0000", colors().getString("Steve.Color1"));
        assertEquals("#55ffff", colors().getString("Steve.Color2"));
    }

    @Test
    void onlyUnknownColorsKeepTheGradient() {
        run("join Steve", "bc set Steve #ff0000 #0000ff");
        // When every colour given is unknown, the old gradient stays and no success message is
        // sent.
        String reply = run("bc set Steve zzz");
        assertTrue(reply.contains("Color(s) not found: 'zzz'"));
        assertFalse(reply.contains("changed successfully"));
        assertEquals("#0000ff", colors().getString("Steve.Color2"));
        assertTrue(run("as Steve hi").endsWith(BLUE + "i\n"));
    }

    @Test
    void permissionsForSelfAndOthers() throws IOException {
        run("join Steve", "perm Steve blendchat.self");
        // blendchat.self covers only the player's own gradient, not one named for someone else.
        assertTrue(run("as Steve /bc set Alex #ff0000").contains("You don't have permission to do that!"));
        assertTrue(run("as Steve /bc reset Alex").contains("You don't have permission to do that!"));
        run("join Alex");
        // With require-perms off, Alex sets a gradient with no permission granted.
        configure("require-perms: true", "require-perms: false");
        run("as Alex /bc set #ff0000");
        assertEquals("#ff0000", colors().getString("Alex.Color1"));
    }
}
