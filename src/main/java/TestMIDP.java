import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Example MIDlet demonstrating use of SoundController and Sprite */
public class TestMIDP extends MIDlet {
	/* Reference to the game canvas */
	public static Spelldango canvas;

	/** Midlet constructor, called by application manager to create
	 instance of this MIDlet */
	public TestMIDP()
	{
		// Instance of the canvas has already been created.
		// Just exit so that the existing instance can continue to function.
		if(canvas != null)
		{
			// The canvas is static and outlives this instance, so a second construction ends the
			// new MIDlet right away.
			notifyDestroyed();

			// This return keeps the running canvas from being replaced.
			return;
		}

		// Create new instance of canvas for the midlet or application
		canvas = new Spelldango(this, Display.getDisplay(this));
	}

	/** Called by the application manager to indicate start of application.
	 Application may be started multiple times if user brings the same
	 application to foreground multiple times. */
	public void startApp()
	{
		// startApp runs again on every return to the foreground, so start is called each time, not
		// only at launch.
		canvas.start();
	}

	/** Called by the application manager when the application has to pause */
	public void pauseApp() { /* do nothing */ }

	/** Called by the application manager when application is to exit */
	public void destroyApp(boolean unconditional)
	{
		/* Stop execution of this game */
		Spelldango.stop();
	}

	/** Called to indicate that this MIDlet is to terminate itself */
	public void exitRequested()
	{
		/* First destroy application */
		destroyApp(false);

		/* Then notify application manager that destruction is complete */
		notifyDestroyed();
	}
}
