// Stand-in for the Spigot server's CraftBukkit internals (v1_14_R1): the player of a server of that version.
package org.bukkit.craftbukkit.v1_14_R1.entity;

import java.util.Collection;

import net.minecraft.server.v1_14_R1.EntityPlayer;

import org.bukkit.craftbukkit.entity.StandInPlayer;

public class CraftPlayer extends StandInPlayer {

	private final EntityPlayer handle = new EntityPlayer(this);

	public CraftPlayer(String name, Collection<String> permissions) {
		super(name, permissions);
	}

	public EntityPlayer getHandle() {
		return handle;
	}
}
