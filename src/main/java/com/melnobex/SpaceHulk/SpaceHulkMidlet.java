/*
 * Runs the MIDlet lifecycle: the first startApp reads the version, builds the single GameView,
 * shows it full screen and starts its thread, while later startApp calls only clear the shared
 * paused flag that pauseApp sets and the game loop reads. destroyApp drops the static references
 * before telling the platform it has ended.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

public class SpaceHulkMidlet extends MIDlet
{
	public static String version;
	
	public static boolean paused;
	
	public static SpaceHulkMidlet instance;
	public static GameView gameView;
	public static Display display;
	
	public SpaceHulkMidlet()
	{
	}
	
	public final void startApp() 
	{
		if (instance == null)
		{
			version = getAppProperty("MIDlet-Version");
			if (version == null) version = "V?.??";
			
			System.getProperty("microedition.locale");
			getAppProperty("language_override");
			
			instance = this;
			
			gameView = new GameView();
			
			display = Display.getDisplay(this);
			
			display.setCurrent(gameView);
			
			gameView.setFullScreenMode(true);
			
			gameView.startThread();
		}
		else
		{
			paused = false;
		}
	}

	public final void pauseApp() 
	{
		paused = true;
	}

	public final void destroyApp(boolean unconditional) 
	{
		try
		{	
			display = null;
			GameView.thread = null;
			
			gameView = null;
			
			instance = null;
			System.gc();
		}
		catch (Exception e)
		{
			
		}
			
		notifyDestroyed();
	}
	
	/**
	 * Called from the game thread once its loop stops, so exiting goes through the same cleanup as
	 * a platform destroy.
	 */
	public final void exitGame()
	{
		destroyApp(true);
	}
	
}
