// Stand-in for the Essentials plug-in's API: what Essentials knows of a player.
package net.ess3.api;

public interface IUser {

	boolean isMuted();
}
