package net.mivorio.dev278432.app444400;

/**
 * Basic singleton reference wrapper, leveraging on JVM-guaranteed thread-safe statics
 */
public final class Singleton {

	private Singleton() {
		// Intentionally empty
	}

	/**
	 * The holder class is initialized on first access to INSTANCE, and class initialization
	 * creates the instance exactly once.
	 */
	static final class InstanceHolder {

		public static final Singleton INSTANCE = new Singleton();
	}
}
