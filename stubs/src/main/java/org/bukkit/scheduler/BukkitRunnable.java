// Stand-in for the Spigot server API (Bukkit): a task that the server runs on its ticks until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	private long ticksLeft;
	private long period;
	private boolean cancelled;

	public void runTaskTimer(Plugin plugin, long delay, long period) {
		this.ticksLeft = delay;
		this.period = period;
		Bukkit.getServer().schedule(this);
	}

	public void cancel() {
		cancelled = true;
	}

	/** Server side: one tick passes; runs the task when it is due and tells whether it is still scheduled. */
	public boolean tick() {
		if (!cancelled && --ticksLeft <= 0) {
			ticksLeft = period;
			run();
		}
		return !cancelled;
	}
}
