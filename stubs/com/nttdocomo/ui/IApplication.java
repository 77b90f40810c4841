// Stand-in for the DoJa runtime's application class: the host makes one current and starts it.
package com.nttdocomo.ui;

public abstract class IApplication {
	private static IApplication current;

	public static IApplication getCurrentApp() {
		return current;
	}

	/** Called by the host before start(). */
	public static void setCurrentApp(IApplication app) {
		current = app;
	}

	public abstract void start();

	/** Ends the program at once; never returns. */
	public final void terminate() {
		System.exit(0);
	}
}
