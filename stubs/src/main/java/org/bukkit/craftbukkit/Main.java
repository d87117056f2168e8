// Stand-in for the Spigot server's console: starts the server for one plug-in jar and reads console lines.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.StandInPlayer;

public class Main {

	private static final CommandSender CONSOLE = message -> System.out.println(message);

	/** java -jar server.jar <v1_16_R3|v1_14_R1> <plug-in jar> */
	public static void main(String[] args) throws Exception {
		// Unlike CraftBukkit's Main, which parses named options, this stub takes a version and a
		// plug-in jar as positional arguments.
		run(args[0], Path.of(args[1]), Path.of("."), new InputStreamReader(System.in, StandardCharsets.UTF_8), new FileOutputStream(FileDescriptor.out));
	}

	/** Runs the server in root until 'stop' or the end of input; the console, and the plug-in's System.out, go to output. */
	public static void run(String version, Path jar, Path root, Reader input, OutputStream output) throws Exception {
		PrintStream console = System.out;
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			Server server = new Server(version, jar, root);
			BufferedReader in = new BufferedReader(input);
			for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
				try {
					command(server, line);
				} catch (Exception e) {
					System.out.println("[Server] " + e + (e.getCause() == null ? "" : " caused by " + e.getCause()));
				}
			}
			server.stop();
		} finally {
			System.setOut(console);
		}
	}

	private static void command(Server server, String line) throws ReflectiveOperationException {
		String[] words = line.split(" ");
		// Only slash lines reach server commands here, while the real console dispatches every
		// line as a command.
		if (line.startsWith("/")) {
			server.dispatch(CONSOLE, line.substring(1));
		} else if (words[0].equals("join")) {
			server.join(words[1], Arrays.asList(words).subList(2, words.length));
		} else if (words[0].equals("quit")) {
			server.quit(words[1]);
		} else if (words[0].equals("say")) {
			server.chat(server.getPlayer(words[1]), line.split(" ", 3)[2]);
		} else if (words[0].equals("tick")) {
			for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
				server.tick();
			}
		} else if (words[0].equals("perm")) {
			((StandInPlayer) server.getPlayer(words[1])).addPermission(words[2]);
		} else if (words[0].equals("mute")) {
			System.out.println("[Essentials] " + words[1] + (server.toggleMute(words[1]) ? " is muted" : " is no longer muted"));
		} else if (!line.isEmpty()) {
			System.out.println("Unknown console line; use join, quit, say, /<command>, tick, perm, mute or stop");
		}
	}
}
