/*
 * Drives the ChatChannels plugin end to end. Each test hands run a script of console lines (join
 * with permissions, say, quit, tick, mute, stop) and checks the captured console text, usually cut
 * down by got to one player's lines. Each test gets its own temporary root, and runs inside one
 * test share it, so a config.yml saved by one run is read by the next. Expected texts have their
 * colour codes stripped, except where raw action bar lines are checked on the whole console.
 */
package me.BELTELOR.ChatChannels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The jobs of ChatChannels 2.0, played on the stand-in server from its console. */
class MainTest {

	/**
	 * A fresh directory for each test method; the plugin's config.yml lands under
	 * plugins/ChatChannels inside it.
	 */
	@TempDir
	Path root;

	/** Runs the stand-in server with this part's plugin.yml and classes; returns its console. */
	private String run(String... lines) throws Exception {
		// Collects everything the server prints; it is decoded as UTF-8 below so the § colour
		// codes come back intact.
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// The script lines are joined with newlines and read as console input; v1_16_R3 names the
		// internals package the server is started with, and target/classes holds the built plugin
		// and its plugin.yml.
		org.bukkit.craftbukkit.Main.run("v1_16_R3", Path.of("target/classes"), root, new StringReader(String.join("\n", lines)), console);
		return console.toString(StandardCharsets.UTF_8);
	}

	/** The lines a player got (or their action bar, with " action bar"), without colour codes. */
	private static String got(String console, String player) {
		// Keeps only lines that begin with "[name] ", so "Alice" never picks up "[Alice action
		// bar] " lines, then drops every § with the character after it, e.g. "[Bob] §eHi" becomes
		// "[Bob] Hi"; the lines are rejoined without a trailing newline, which the endsWith checks
		// rely on, and no match gives "".
		return console.lines().filter(line -> line.startsWith("[" + player + "] ")).collect(Collectors.joining("\n")).replaceAll("§.", "");
	}

	@Test
	void startWritesDefaultConfigAndStopPrintsDisabledLine() throws Exception {
		String console = run("stop");
		assertTrue(console.contains("(!) ChatChannels has been enabled!"));
		// The disabled line must be the very last console output, so nothing may be printed after
		// it.
		assertTrue(console.endsWith("(!) ChatChannels has been disabled!\n"));
		// The exact file text is compared, so key order and the block list style both matter:
		// muted-chat first, then the two preset channel names.
		assertEquals("muted-chat: false\npreset channels:\n- Trade\n- Games\n", Files.readString(root.resolve("plugins/ChatChannels/config.yml")));
	}

	@Test
	void joinPutsPlayerInPublicChatAndQuitDropsThemFromTheirChannel() throws Exception {
		// Alice creates Club and quits, leaving it empty; the 1200 ticks let the minute pass
		// before Bob lists the channels.
		String console = run("join Alice ChatChannels.create", "join Bob", "say Alice /pc create Club pw", "quit Alice", "tick 1200",
				"say Bob /pc info", "say Bob /pc list");
		assertTrue(got(console, "Bob").contains("You are now in public chat, use /pc help to change channels."));
		assertTrue(got(console, "Bob").contains("Cannot show info of public chat."));
		// An empty [] after the heading shows that Club is gone once its only member left and the
		// minute passed.
		assertTrue(got(console, "Bob").endsWith("Locked Player Channels: \n[Bob] []"));
	}

	@Test
	void pcVerAndHelpByPermission() throws Exception {
		String console = run("join Alice ChatChannels.create ChatChannels.builder ChatChannels.staff ChatChannels.donator ChatChannels.spy ChatChannels.lock"
				+ " ChatChannels.clearchat ChatChannels.mutechat", "join Bob", "say Bob /pc", "say Bob /pc ver", "say Alice /pc help", "say Bob /pc help");
		// A bare /pc answers with its usage line, and /pc ver prints the name and "Ver: 2.0".
		assertTrue(got(console, "Bob").contains("Usage: /pc help\n[Bob] ChatChannels\n[Bob]   * Ver: 2.0"));
		// Alice holds every permission and Bob none, so each of these commands must appear in her
		// help and in none of his.
		for (String command : new String[] {"/pc create", "/pc builders", "/pc staff", "/pc donators", "/pc spy", "/pc lock", "/clearchat", "/mutechat"}) {
			assertTrue(got(console, "Alice").contains(command));
			assertFalse(got(console, "Bob").contains(command));
		}
		// The toggle line needs no permission.
		assertTrue(got(console, "Bob").contains("/pc toggle: Toggles public chat."));
	}

	@ParameterizedTest
	@CsvSource({"staff, s, ChatChannels.staff, Staff, Only staff members", "builders, b, ChatChannels.builder, Builders, Only builders",
			"donators, d, ChatChannels.donator, Donators, Only donators"})
	void builtInChannelReachesEveryoneWithItsPermission(String name, String shortName, String permission, String channel, String refusal) throws Exception {
		// Bob's permission is given in lower case and must still let him in; Carol has none.
		String console = run("join Alice " + permission, "join Bob " + permission.toLowerCase(), "join Carol", "say Alice /pc " + name, "say Alice in channel",
				"say Bob /pc " + shortName + " one message", "say Bob still public", "say Carol /pc " + shortName);
		// "/pc s <text>" style messages go to the channel while Bob himself stays in public chat,
		// which is why "still public" reaches Carol as a plain public line.
		assertTrue(got(console, "Bob").contains("<" + channel + "> Alice >> in channel"));
		assertTrue(got(console, "Alice").contains("<" + channel + "> Bob >> one message"));
		// The refusal wording differs per channel and comes from the last CSV column.
		assertTrue(got(console, "Carol").endsWith("<Bob> still public\n[Carol] " + refusal + " can join this channel."));
		// ">> " marks channel lines here, so Carol must receive none.
		assertFalse(got(console, "Carol").contains(">> "));
	}

	@Test
	void createPasswordChannelAndItsRefusals() throws Exception {
		String console = run("join Alice ChatChannels.create", "join Bob", "say Alice /pc create Club", "say Alice /pc create ElevenChars pw",
				"say Alice /pc create staff pw", "say Alice /pc create Trade pw", "say Alice /pc create Club pw", "say Alice /pc create Club pw2",
				"say Bob /pc create Other pw", "say Alice /pc info");
		// Create without a password prints its usage; "ElevenChars" has 11 characters and is
		// refused, one over the limit of 10.
		assertTrue(got(console, "Alice").contains("Usage: /pc create <channel> <password>\n[Alice] Channel name is too long. Max chars: 10"));
		// Three refusals are expected: staff (a built-in name), Trade (a preset) and Club again
		// with another password; splitting on the phrase yields one more part than there are
		// matches, since none comes at the very end.
		assertEquals(3, got(console, "Alice").split("A channel already has that name.").length - 1);
		// The creator is placed in the new channel, so info lists only Alice.
		assertTrue(got(console, "Alice").endsWith("Created channel 'Club' with password: pw\n[Alice] A channel already has that name.\n"
				+ "[Alice] Players in this channel:\n[Alice] [Alice]"));
		// Bob lacks ChatChannels.create.
		assertTrue(got(console, "Bob").endsWith("You cannot create channels."));
	}

	@Test
	void joinPresetOrPasswordChannel() throws Exception {
		String console = run("join Alice ChatChannels.create", "join Bob", "join Carol", "say Alice /pc create Club pw", "say Bob /pc Nowhere",
				"say Bob /pc Club", "say Bob /pc Club wrong", "say Bob /pc Club pw", "say Carol /pc Trade", "say Bob /pc info", "say Carol /pc info");
		// An unknown name, a missing password, a wrong one and then the right one, in that order;
		// info then lists Alice and Bob in the order they joined.
		assertTrue(got(console, "Bob").endsWith("Invalid channel name. Check available channels: /pc list\n[Bob] Please enter a password: /pc <channel> <password>\n"
				+ "[Bob] Access denied: wrong password.\n[Bob] You joined 'Club' channel.\n[Bob] Players in this channel:\n[Bob] [Alice, Bob]"));
		// Preset channels take no password.
		assertTrue(got(console, "Carol").endsWith("You joined 'Trade' channel.\n[Carol] Players in this channel:\n[Carol] [Carol]"));
	}

	@Test
	void channelChatReachesOnlyItsPlayersAndIsLogged() throws Exception {
		String console = run("join Alice", "join Bob", "join Carol", "say Alice /pc Trade", "say Bob /pc Trade", "say Alice any offers");
		// The console copy uses "Name: text", while players get the ">>" form.
		assertTrue(console.contains("\n<Trade> Alice: any offers\n"));
		assertTrue(got(console, "Bob").endsWith("<Trade> Alice >> any offers"));
		assertFalse(got(console, "Carol").contains("any offers"));
	}

	@Test
	void backToPublicOrOneMessageThere() throws Exception {
		// "/pc p <text>" sends one public line and leaves Alice in Trade; "/pc public" then moves
		// her back for good.
		String console = run("join Alice", "join Bob", "say Alice /pc Trade", "say Alice /pc p to everyone", "say Alice to trade", "say Alice /pc public",
				"say Alice to everyone again");
		// Bob only ever sees the public lines; "to trade" stays inside Trade.
		assertTrue(got(console, "Bob").endsWith("<Alice> to everyone\n[Bob] <Alice> to everyone again"));
		assertTrue(got(console, "Alice").contains("<Trade> Alice >> to trade\n[Alice] You are now in public chat."));
	}

	@Test
	void listShowsPresetBuiltInByPermissionAndPasswordChannels() throws Exception {
		String console = run("join Alice ChatChannels.create ChatChannels.staff ChatChannels.donator", "join Bob", "say Alice /pc create Club pw",
				"say Alice /pc list", "say Bob /pc list");
		// Built-in channels are listed only to those holding their permission, so Staff and
		// Donators, but not Builders, follow the presets for Alice.
		assertTrue(got(console, "Alice").endsWith("Preset Channels: \n[Alice] [Trade, Games, Staff, Donators]\n[Alice] Locked Player Channels: \n[Alice] [Club]"));
		assertTrue(got(console, "Bob").contains("[Trade, Games]"));
	}

	@Test
	void infoListsThePlayersInTheChannel() throws Exception {
		String console = run("join Alice", "join Bob", "join Carol", "say Alice /pc Games", "say Bob /pc Games", "say Carol /pc Trade", "say Bob /pc info");
		// Carol, in Trade, is not listed for Games.
		assertTrue(got(console, "Bob").endsWith("Players in this channel:\n[Bob] [Alice, Bob]"));
	}

	@Test
	void toggleKeepsPublicChatFromThePlayer() throws Exception {
		String console = run("join Alice", "join Bob", "say Bob /pc toggle", "say Alice hidden", "say Bob hello", "say Bob /pc toggle", "say Alice shown");
		// While toggled off, Bob's own public line is refused with a hint, and Alice's "hidden"
		// never reaches him.
		assertTrue(got(console, "Bob").endsWith("You will no longer see public chat.\n[Bob] You have muted the public chat. Unmute using: /pc toggle\n"
				+ "[Bob] You can now see public chat.\n[Bob] <Alice> shown"));
		assertFalse(got(console, "Alice").contains("hello"));
	}

	@Test
	void spyGetsCopiesOfChannelsTheyAreNotIn() throws Exception {
		String console = run("join Alice ChatChannels.spy ChatChannels.staff", "join Bob ChatChannels.staff", "say Alice /pc spy", "say Bob /pc Trade",
				"say Bob deal", "say Bob /pc s staff only", "say Alice /pc Trade", "say Bob in trade", "say Alice /pc p", "say Alice /pc spy", "say Bob no spy");
		// Spy copies carry "[SPY]" and the colon form; the Staff line reaches Alice through her
		// staff permission, so it comes as a normal channel line, not as a copy.
		assertTrue(got(console, "Alice").contains("You can now spy on all channels.\n[Alice] [SPY]<Trade> Bob: deal\n[Alice] <Staff> Bob >> staff only\n"));
		// Exactly one copy: once Alice is in Trade she gets "in trade" as a member, and after
		// spying is turned off "no spy" is not copied.
		assertEquals(1, got(console, "Alice").split("SPY").length - 1);
		assertTrue(got(console, "Alice").endsWith("You have disabled spying."));
	}

	@Test
	void lockRefusesPresetAndPasswordChannelsOnly() throws Exception {
		String console = run("join Alice ChatChannels.lock ChatChannels.staff ChatChannels.spy", "join Bob", "say Alice /pc spy", "say Alice /pc lock",
				"say Bob /pc Trade", "say Bob locked out", "say Alice /pc s staff goes on", "say Alice public goes on", "say Alice /pc lock", "say Bob open again");
		// "locked out" never reaches Bob, yet "open again" goes to Trade, so the lock stops his
		// channel chat without taking him out of Trade.
		assertTrue(got(console, "Bob").contains("All channels are locked. Please use public chat. /pc public\n[Bob] <Alice> public goes on\n"
				+ "[Bob] <Trade> Bob >> open again"));
		// The built-in Staff channel keeps working while everything else is locked.
		assertTrue(got(console, "Alice").contains("All channels have been locked.\n[Alice] <Staff> Alice >> staff goes on"));
		// The spy copy shows that Trade chat flows again after the unlock.
		assertTrue(got(console, "Alice").endsWith("All channels have been unlocked.\n[Alice] [SPY]<Trade> Bob: open again"));
	}

	@Test
	void clearChatSendsBlankLinesToEveryone() throws Exception {
		String console = run("join Alice ChatChannels.clearchat", "join Bob", "say Alice /clearchat", "say Bob /clearchat");
		// Exactly 100 lines holding a single space, then the notice, reach Bob; his own /clearchat
		// is refused.
		assertTrue(got(console, "Bob").contains("[Bob]  \n".repeat(100) + "[Bob] (!) Chat was cleared by a staff member.\n"
				+ "[Bob] You do not have access to this command."));
	}

	@Test
	void muteChatIsSavedAndOnlyBypassCanChat() throws Exception {
		// The first run turns the mute on and saves it; the second run starts from that saved file
		// in the same root.
		run("join Alice chatchannels.mutechat", "say Alice /mutechat");
		assertTrue(Files.readString(root.resolve("plugins/ChatChannels/config.yml")).startsWith("muted-chat: true"));
		// Bob is refused while the chat is muted, Alice with the bypass permission still chats,
		// and her /mutechat lifts the mute for everyone.
		String console = run("join Alice chatchannels.mutechat chatchannels.mutechat.bypass", "join Bob", "say Bob hello", "say Alice still here",
				"say Alice /mutechat", "say Bob hello again");
		assertTrue(got(console, "Bob").endsWith("You cannot send messages. Chat is muted.\n[Bob] <Alice> still here\n"
				+ "[Bob] (!) Chat has been unmuted by a staff member.\n[Bob] <Bob> hello again"));
	}

	@Test
	void essentialsMuteRefusesChat() throws Exception {
		// "mute" toggles the Essentials mute the plugin consults; Bob's line must reach no one.
		String console = run("join Alice", "join Bob", "mute Bob", "say Bob hello");
		assertTrue(got(console, "Bob").endsWith("You are muted."));
		assertFalse(got(console, "Alice").contains("hello"));
	}

	@Test
	void actionBarShowsTheChannelEverySecondOutsidePublicChat() throws Exception {
		String console = run("join Alice ChatChannels.staff", "join Bob", "join Carol", "say Alice /pc s", "say Bob /pc Trade", "tick 19", "stop");
		// 19 ticks are too few for any action bar line.
		assertFalse(console.contains("action bar"));
		console = run("join Alice ChatChannels.staff", "join Bob", "join Carol", "say Alice /pc s", "say Bob /pc Trade", "tick 40");
		// 40 ticks give Alice exactly two action bar lines.
		assertEquals(2, got(console, "Alice action bar").split("\n").length);
		// Checked on the raw console, so the colour and bold codes of each channel name count
		// here.
		assertTrue(console.contains("[Alice action bar] §eCurrent Channel: §6§lStaff\n[Bob action bar] §eCurrent Channel: §3§lTrade\n"));
		// Carol stays in public chat, so she gets no action bar at all.
		assertEquals("", got(console, "Carol action bar"));
	}

	@Test
	void emptyPasswordChannelsAreDroppedEveryMinute() throws Exception {
		// Club is empty once Alice leaves; it is still listed after 1199 ticks, and the next tick
		// drops it, so the name can be created again.
		String console = run("join Alice ChatChannels.create", "say Alice /pc create Club pw", "say Alice /pc p", "tick 1199", "say Alice /pc list",
				"tick", "say Alice /pc list", "say Alice /pc create Club pw");
		assertTrue(got(console, "Alice").endsWith("[Club]\n[Alice] Preset Channels: \n[Alice] [Trade, Games]\n[Alice] Locked Player Channels: \n"
				+ "[Alice] []\n[Alice] Created channel 'Club' with password: pw"));
	}

	@Test
	void consoleCannotUseTheCommands() throws Exception {
		// Typed at the console, both commands are refused, each with its own line.
		assertTrue(run("/pc ver", "/clearchat").contains("Cannot use this command\nCannot use this command\n"));
	}
}
