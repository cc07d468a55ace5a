import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the menu screen, starts the race and ends the game.
 */
public final class HSpeed extends MIDlet
{
	private GameScreen menu=null;
	private RaceCanvas race=null;

	public void startApp()
	{
		// A resume after pauseApp keeps the screen that is shown.
		if (menu==null)
		{
			menu=new GameScreen(this);
			Display.getDisplay(this).setCurrent(menu);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Main-menu item 0; the menu loop calls it again until the menu stops being painted.
	 */
	public void startGame()
	{
		if (race==null)
		{
			race=new RaceCanvas(this);
			Display.getDisplay(this).setCurrent(race);
		}
	}

	/**
	 * Main-menu item 1.
	 */
	public void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Pause-menu items 1 and 4.
	 */
	public void exitGame()
	{
		exitApp();
	}

	/**
	 * A hit by a car or a spell far off the road: a short vibration.
	 */
	public void onRaceStart()
	{
		Display.getDisplay(this).vibrate(200);
	}
}
