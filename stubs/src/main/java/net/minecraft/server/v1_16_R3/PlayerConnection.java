// Stand-in for the Minecraft server internals (NMS v1_16_R3): the connection that takes packets to a player.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.entity.StandInPlayer;

public class PlayerConnection {

	private final StandInPlayer player;

	public PlayerConnection(StandInPlayer player) {
		this.player = player;
	}

	public void sendPacket(PacketPlayOutTitle packet) {
		player.showActionBar(packet.text.getString());
	}
}
