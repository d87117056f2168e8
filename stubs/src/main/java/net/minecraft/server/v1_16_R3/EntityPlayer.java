// Stand-in for the Minecraft server internals (NMS v1_16_R3): the server side of a player.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.entity.StandInPlayer;

public class EntityPlayer {

	public final PlayerConnection playerConnection;

	public EntityPlayer(StandInPlayer player) {
		playerConnection = new PlayerConnection(player);
	}
}
