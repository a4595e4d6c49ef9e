package tijos.framework.util;

/**
 * Stand-in for the TiJOS runtime's Delay, which no registry serves: only msDelay, which sleeps the
 * calling thread.
 */
public class Delay {

	public static void msDelay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
