import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private static GameCanvas gameCanvas;
	private GameConfig config = null;
	private static GameMidlet instance; 
	public GameMidlet()
	{
		Logger.setLevel(LogLevel.OFF);
		instance = this;
		//=======================================================================================//
		////////////////////////////////////GAME ENGINE CONFIGURATION	/////////////////////////////
		//=======================================================================================//
		config = GameConfig.getInstance();
		config.setWidth(320);
        // Set screen height in pixels
		config.setHeight(240);
		// Define if game will use decrypted resources (true/false)
		config.setDecryptResources(false);
		config.setPointerEnabled(false);
        // Set frame time in miliseconds
		config.setFrameTimeMillis(60);
		// Double buffered flag
		config.setDoubleBuffered(true);
        // Set the maximum units of allocated memory
		config.setMemoryLimit(600);
		// Apply this point if you want to set up different game performances
		config.applyPreset(0);
		// Give your game a title
		config.setTitle("");
		// Give your game a subtitle
		config.setSubtitle("");
	}
	protected void pauseApp() {
		Display.getDisplay(this).getCurrent();
	}

	public void startApp() {
		//=======================================================================================//
		////////////////////////////////////SET A GAME CANVAS /////////////////////////////
		//=======================================================================================//
		
		//GameMidlet must call this method in startApp() to init and set a new gameCanvas
		if(gameCanvas == null)
		{
			gameCanvas = new GameCanvas(this);
			//set init scene
			GameCanvas.setScreen(new SplashScreen());
			//start canvas
			Thread t1 = new Thread(gameCanvas);
			t1.start();		
		}
		try {
			Display.getDisplay(this).setCurrent(gameCanvas);
		} catch (Exception e) {
			System.out.println("" + e);
		}
		
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
	public void destroyApp(boolean unconditional) {
		
	}

	//=======================================================================================//
	////////////////////////////////////GETTERS/////////////////////////////////////
	//=======================================================================================//
	
	/*
	* Get current instance of GameCanvas
	*/
	public static GameCanvas getGameCanvas() {
		return gameCanvas;
	}
	/*
	* Get current instance of GameMidlet
	*/
	public static GameMidlet getInstance() {
		return instance;
	}
}
