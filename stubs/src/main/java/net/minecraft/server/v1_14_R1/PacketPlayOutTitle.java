// Stand-in for the Minecraft server internals (NMS v1_14_R1): the packet that shows a text in the action bar.
package net.minecraft.server.v1_14_R1;

public class PacketPlayOutTitle {

	public enum EnumTitleAction {
		ACTIONBAR
	}

	final IChatBaseComponent text;

	public PacketPlayOutTitle(EnumTitleAction action, IChatBaseComponent text) {
		this.text = text;
	}
}
