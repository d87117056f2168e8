// Stand-in for the Minecraft server internals (NMS v1_14_R1): a chat text, read from its JSON form.
package net.minecraft.server.v1_14_R1;

import com.google.gson.JsonParser;

public interface IChatBaseComponent {

	String getString();

	class ChatSerializer {

		public static IChatBaseComponent a(String json) {
			String text = JsonParser.parseString(json).getAsJsonObject().get("text").getAsString();
			return () -> text;
		}
	}
}
