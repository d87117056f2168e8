package me.BELTELOR.ChatChannels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ChatChannels 1.6, played on the stand-in server from its console. */
class MainTest {

	@TempDir
	Path root;

	/** Runs the stand-in server with this part's plugin.yml and classes; returns its console. */
	private String run(String... lines) throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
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
		String console = run("join Alice ChatChannel.staff", "join Bob", "say Bob /pc Club", "say Alice /pc s hello staff", "quit Bob",
				"say Alice /pc Town", "say Alice /pc list");
		assertTrue(got(console, "Bob").contains("You are now in public chat, use /pc help to change channels."));
		assertTrue(got(console, "Alice").contains("<Staff> Alice: hello staff"));
		assertFalse(got(console, "Bob").contains("hello staff"));
		assertTrue(got(console, "Alice").endsWith("All open channels:\n[Alice] [Town]\n[Alice] Use /pc <channel> to join one"));
	}
}
