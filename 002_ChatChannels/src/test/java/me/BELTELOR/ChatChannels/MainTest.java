/*
 * Drives the ChatChannels plugin on the v1_14_R1 internals through scripts of console lines,
 * checking each player's lines as got returns them without colour codes. Here "/pc <name>" moves a
 * player into a channel of any name, "/pc 0" returns to public chat, channel lines read "<Channel>
 * Name: text", and permissions start with ChatChannel. Action bar lines are read with got using
 * "<name> action bar", and perm grants a permission mid-run.
 */
package me.BELTELOR.ChatChannels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The jobs of ChatChannels 1.6, played on the stand-in server from its console. */
class MainTest {

	@TempDir
	Path root;

	/** Runs the stand-in server with this part's plugin.yml and classes; returns its console. */
	private String run(String... lines) throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// v1_14_R1 names the internals package the server is started with.
		org.bukkit.craftbukkit.Main.run("v1_14_R1", Path.of("target/classes"), root, new StringReader(String.join("\n", lines)), console);
		return console.toString(StandardCharsets.UTF_8);
	}

	/** The lines a player got (or their action bar, with " action bar"), without colour codes. */
	private static String got(String console, String player) {
		return console.lines().filter(line -> line.startsWith("[" + player + "] ")).collect(Collectors.joining("\n")).replaceAll("§.", "");
	}

	@Test
	void startAndStopPrintTheirLines() throws Exception {
		String console = run("stop");
		assertTrue(console.contains("(!) ChatChannels has been enabled!"));
		assertTrue(console.endsWith("(!) ChatChannels has been disabled!\n"));
	}

	@Test
	void joinReadsChannelPermissionsAndQuitDropsThePlayer() throws Exception {
		// Alice holds ChatChannel.staff from the start, so the one staff message reaches her; Bob
		// leaves Club by quitting.
		String console = run("join Alice ChatChannel.staff", "join Bob", "say Bob /pc Club", "say Alice /pc s hello staff", "quit Bob",
				"say Alice /pc Town", "say Alice /pc list");
		assertTrue(got(console, "Bob").contains("You are now in public chat, use /pc help to change channels."));
		assertTrue(got(console, "Alice").contains("<Staff> Alice: hello staff"));
		// Bob has no staff permission and never gets the staff line.
		assertFalse(got(console, "Bob").contains("hello staff"));
		// Only Town is left after Bob's quit, so Club is gone from the list.
		assertTrue(got(console, "Alice").endsWith("All open channels:\n[Alice] [Town]\n[Alice] Use /pc <channel> to join one"));
	}

	@Test
	void pcVerAndHelpByPermission() throws Exception {
		String console = run("join Alice ChatChannel.builders ChatChannel.staff ChatChannel.donator ChatChannel.spy ChatChannel.lock", "join Bob",
				"say Bob /pc", "say Bob /pc ver", "say Alice /pc help", "say Bob /pc help");
		// Bare /pc prints its usage, and /pc ver shows "Ver: 1.6".
		assertTrue(got(console, "Bob").contains("Usage: /pc help\n[Bob] ChatChannels\n[Bob]   * Ver: 1.6"));
		// Five permission-gated commands: each shows in Alice's help and none in Bob's.
		for (String command : new String[] {"/pc builders", "/pc staff", "/pc donators", "/pc spy", "/pc lock"}) {
			assertTrue(got(console, "Alice").contains(command));
			assertFalse(got(console, "Bob").contains(command));
		}
		assertTrue(got(console, "Bob").contains("/pc toggle: Toggles public chat."));
	}

	@Test
	void customChannelChatAndItsActionBar() throws Exception {
		// Bob joins with "club" in lower case and still lands in Alice's channel.
		String console = run("join Alice", "join Bob", "join Carol", "say Alice /pc Club", "say Bob /pc club", "say Alice hi club",
				"say Carol /pc abcdefghijklmnopqrstu", "say Carol /pc abcdefghijklmnopqrst", "tick 10", "say Alice /pc Other", "tick 10", "say Alice /pc 0", "tick 10",
				"say Carol /pc \"q\\", "tick 5");
		assertTrue(console.contains("\n<Club> Alice: hi club\n"));
		assertTrue(got(console, "Bob").endsWith("Channel changed to club\n[Bob] <Club> Alice: hi club"));
		// The 21-letter name is refused and the 20-letter one accepted, so the limit is 20
		// characters.
		assertTrue(got(console, "Carol").contains("Channel name is too long.\n[Carol] Channel changed to abcdefghijklmnopqrst\n"));
		// The name "q\ comes back intact from the action bar's JSON text, so its quote and
		// backslash must survive that encoding.
		assertTrue(got(console, "Carol action bar").endsWith("Current Channel: \"q\\"));
		// Ten ticks give two lines for the current channel, and after /pc 0 none follow; trim
		// drops the last newline to match got.
		assertEquals("[Alice action bar] Current Channel: Club\n".repeat(2) + "[Alice action bar] Current Channel: Other\n".repeat(2).trim(),
				got(console, "Alice action bar"));
	}

	@Test
	void backToPublicOrOneMessageThere() throws Exception {
		String console = run("join Alice", "join Bob", "say Alice /pc 0", "say Alice /pc Club", "say Alice /pc 0 to everyone", "say Alice to club",
				"say Alice /pc 0", "say Alice public again");
		// "/pc 0" while already in public chat is answered without any move.
		assertTrue(got(console, "Alice").contains("You are already in public chat."));
		// "/pc 0 <text>" sends one public line and leaves Alice in Club.
		assertTrue(got(console, "Alice").contains("<Club> Alice: to club\n[Alice] You are now in public chat."));
		assertTrue(got(console, "Bob").endsWith("<Alice> to everyone\n[Bob] <Alice> public again"));
	}

	@ParameterizedTest
	@CsvSource({"staff, s, ChatChannel.staff, Staff, Only staff members", "builders, b, ChatChannel.builders, Builders, Only builders",
			"donators, d, ChatChannel.donator, Donators, Only donators"})
	void builtInChannelReachesEveryoneWithItsPermission(String name, String shortName, String permission, String channel, String refusal) throws Exception {
		// Bob and Carol start in Club; Carol is refused the built-in channel and then granted its
		// permission mid-run with perm.
		String console = run("join Alice " + permission, "join Bob " + permission.toLowerCase(), "join Carol", "say Bob /pc Club", "say Carol /pc Club",
				"say Alice /pc " + name, "say Alice in channel", "say Bob /pc " + shortName + " one message", "say Bob in club", "say Carol /pc " + shortName, "tick 5",
				"perm Carol " + permission, "say Carol /pc " + name, "tick 5");
		assertTrue(got(console, "Bob").contains("<" + channel + "> Alice: in channel"));
		assertTrue(got(console, "Alice").contains("<" + channel + "> Bob: one message"));
		// Carol still receives Club chat right before the refusal.
		assertTrue(got(console, "Carol").contains("<Club> Bob: in club\n[Carol] " + refusal + " can join this channel.\n"));
		assertFalse(got(console, "Carol").contains("<" + channel + ">"));
		// After perm, the same join works, which her action bar shows.
		assertTrue(got(console, "Carol action bar").endsWith("Current Channel: " + channel));
		// Alice stays in the built-in channel after Bob's one-off message.
		assertTrue(got(console, "Alice action bar").endsWith("Current Channel: " + channel));
	}

	@Test
	void infoAndListOfOpenChannels() throws Exception {
		String console = run("join Alice", "join Bob", "join Carol", "say Alice /pc list", "say Alice /pc info", "say Alice /pc Club", "say Bob /pc Club",
				"say Carol /pc Town", "say Alice /pc info", "say Alice /pc list");
		// Players and channels may come in either order, so both are accepted; (?s) lets .* run
		// across lines.
		assertTrue(got(console, "Alice").matches("(?s).*There are no open channels!\n\\[Alice] Use /pc <channel> to create one.\n\\[Alice] You are in public chat.\n"
				+ ".*Players in this channel:\n\\[Alice] \\[(Alice, Bob|Bob, Alice)]\n\\[Alice] All open channels:\n\\[Alice] \\[(Club, Town|Town, Club)]\n.*"));
	}

	@Test
	void toggleKeepsPublicChatFromThePlayer() throws Exception {
		String console = run("join Alice", "join Bob", "say Bob /pc toggle", "say Alice hidden", "say Bob /pc toggle", "say Alice shown");
		// Alice's "hidden" never reaches Bob between the two toggles.
		assertTrue(got(console, "Bob").endsWith("You will no longer see public chat.\n[Bob] You can now see public chat.\n[Bob] <Alice> shown"));
	}

	@Test
	void spyGetsCopiesOfCustomChannelsTheyAreNotIn() throws Exception {
		String console = run("join Alice ChatChannel.spy", "join Bob", "join Carol", "say Alice /pc spy", "say Bob /pc Club", "say Bob from club",
				"say Alice /pc Town", "say Bob again", "say Alice /pc Club", "say Bob inside", "say Alice /pc spy", "say Alice /pc Town", "say Bob no spy",
				"say Carol /pc spy", "perm Carol ChatChannel.spy", "say Carol /pc spy");
		// Bob's Club line is copied to Alice while she is in public chat, and again while she is
		// in Town.
		assertTrue(got(console, "Alice").contains("You can now spy on all channels.\n[Alice] [Spy] <Club> Bob: from club\n"));
		assertTrue(got(console, "Alice").contains("Channel changed to Town\n[Alice] [Spy] <Club> Bob: again\n"));
		// Exactly two copies: "inside" arrives as a member, and "no spy" is sent after spying is
		// off.
		assertEquals(2, got(console, "Alice").split("Spy]").length - 1);
		assertTrue(got(console, "Alice").endsWith("You have disabled your spying abilities.\n[Alice] Channel changed to Town"));
		// Carol is refused until perm grants ChatChannel.spy, and then the same command works.
		assertTrue(got(console, "Carol").endsWith("No permission to use this command.\n[Carol] You can now spy on all channels."));
	}

	@Test
	void lockKeepsOnlyStaffAndBuildersOpen() throws Exception {
		String console = run("join Alice ChatChannel.lock ChatChannel.staff", "join Bob ChatChannel.donator", "join Carol", "say Alice /pc lock",
				"say Bob /pc Club", "say Bob club locked", "say Bob /pc d donators locked", "say Alice /pc s staff open", "say Carol /pc lock",
				"say Alice /pc lock", "say Bob club open");
		// Bob still moves into Club, but the lock refuses both his Club line and his one Donators
		// message with the same notice.
		assertTrue(got(console, "Bob").endsWith("Channel changed to Club\n" + "[Bob] All channels have been locked. Please use public chat.\n".repeat(2)
				+ "[Bob] <Club> Bob: club open"));
		// Staff stays open during the lock.
		assertTrue(got(console, "Alice").endsWith("All channels have been locked.\n[Alice] <Staff> Alice: staff open\n[Alice] All channels have been unlocked."));
		assertTrue(got(console, "Carol").endsWith("You cannot use this command."));
	}

	@Test
	void essentialsMuteStopsChannelMessages() throws Exception {
		String console = run("join Alice", "join Bob", "say Alice /pc Club", "say Bob /pc Club", "mute Bob", "say Bob muted", "mute Bob", "say Bob unmuted");
		// The first mute hides "muted", the second lifts it, so only "unmuted" reaches Alice.
		assertTrue(got(console, "Alice").endsWith("Channel changed to Club\n[Alice] <Club> Bob: unmuted"));
	}

	@Test
	void consoleCannotUseTheCommand() throws Exception {
		// The refusal must stand on its own line after the earlier console output.
		assertTrue(run("/pc ver").contains("\nCannot use this command\n"));
	}
}
