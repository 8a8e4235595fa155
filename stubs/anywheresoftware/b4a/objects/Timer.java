// Stand-in for the B4A runtime: Timer, raising <event>_tick on the main thread.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;

public class Timer {
	private BA ba;
	private String eventName;
	private long interval;
	private boolean enabled;
	private Runnable tick;

	public void Initialize(BA ba, String eventName, long interval) {
		setEnabled(false);
		this.ba = ba;
		this.eventName = eventName.toLowerCase(BA.cul) + "_tick";
		this.interval = interval;
	}

	public boolean IsInitialized() {
		return ba != null;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		if (tick != null)
			BA.handler.removeCallbacks(tick);
		tick = null;
		enabled = value;
		if (value) {
			tick = new Runnable() {
				public void run() {
					if (tick != this)
						return;
					BA.handler.postDelayed(this, interval);
					ba.raiseEvent(Timer.this, eventName);
				}
			};
			BA.handler.postDelayed(tick, interval);
		}
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long value) {
		interval = value;
		if (enabled)
			setEnabled(true);
	}
}
