import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu screen of the game.
 * It draws the logo and the rotating menu, reads the user's keys
 * and runs the main loop that updates the menu once per iteration.
 */
public final class GameScreen extends Canvas implements Runnable
{
	/**
	 * Raw key codes, kept out of the getGameAction mapping.
	 */
	private static final int KEY_LSK=-6;
	private static final int KEY_RSK=-7;
	private static final int KEY_FIRE=-5;

	/**
	 * This is the GUI state of the game
	 */
	private int state=0;
	
	/**
	 * Example: a 40 ms frame gives 40*0.001375 = 0.055.
	 */
	public float timeScale=0;
	private boolean frameReady=false;
	
	private HSpeed app;
	
	/**
	 * The current key status of the phone:
	 * up, down, left, right and two extra keys
	 */
    private boolean[] keys=new boolean[6];

    public int screenWidth=176;
    public int screenHeight=208;

	public GameScreen(HSpeed midlet)
	{
		app=midlet;

		setFullScreenMode(true);
	}

	/**
	 * Key handler
	 */
    public final synchronized void keyPressed(int code)
    {
    	if (code == KEY_STAR || code == KEY_POUND 
    			|| code==KEY_LSK ||
    			code==KEY_RSK ||
    			code==KEY_FIRE ||
    			code==KEY_NUM1 || code==KEY_NUM7) 
    		;
    	else code = getGameAction(code);
        switch(code)
        {
            case DOWN:
            {
            	// In state 1, keys only set pendingCommand; a second press before the loop runs
            	// overwrites the first.
            	if (state==1) pendingCommand=2; 
            	else keys[1]=true;
            	break;
            }
            case KEY_LSK:
            case LEFT:
            {
            	if (state==2) keys[2]=true;
            	break;
            }
            case KEY_RSK:
            case RIGHT: {if (state==2) keys[3]=true; break;}
            case KEY_FIRE:
            {
            	if (state==1) pendingCommand=3; 
            	break;
            }
            case UP:
            {
            	if (state==1) pendingCommand=1; 
            	else keys[0]=true;
            	break;
            }
            case KEY_POUND:
            {
            	if (state==2)
            	{
            		keys[0]=false;
            		keys[1]=false;
            		keys[2]=false;
            		keys[3]=false;
            	}
            	else if (state==1) pendingCommand=3; 
                break;
            }
            case KEY_STAR: break;
            case KEY_NUM1: {if (state==2) keys[4]=true; break;}
            case KEY_NUM7: {if (state==2) keys[5]=true; break;}
            default: break;
        }
    }

    /**
	 * Key handler
	 */
    public final void keyReleased(int code)
    {
        if (code==KEY_STAR || code == KEY_POUND || code==KEY_LSK ||
        		code==KEY_RSK || code==KEY_FIRE || code==KEY_NUM1 || code==KEY_NUM7) ;
        else code = getGameAction(code);
        // Releases clear flags whatever the state.
        switch(code)
        {
            case DOWN:
            	keys[1]=false;
                break;
            case KEY_LSK:
            case LEFT:
            	keys[2]=false;
                break;
            case UP:
                keys[0]=false;
                break;
            case KEY_RSK:
            case RIGHT:
            	keys[3]=false;
                break;
            case KEY_STAR: break;
        }
    }

    private void switchState()
    {
    	if (state==0)
    	{
    		scene=new RotatingMenu("/main.txt",2,screenWidth,screenHeight);
    		state=1;
    	}
    	else if (state==1)
    	{
    		scene=null;
    		System.gc();
    		state=0;
    	}
    }
    
    public final synchronized void paint(final Graphics g)
    {
        if(state==0) // first frame: clear the screen and start the menu
        {
        	// The real size, read before switchState builds the menu with it.
        	screenWidth=getWidth();
        	screenHeight=getHeight();
        	g.setColor(0);
        	g.fillRect(0,0,screenWidth,screenHeight);
        	// The scene must exist before the thread starts, because run reads it whenever state
        	// is 1.
        	switchState();
        	state=1;
        	
        	new Thread(this).start();
        }	
    	else if (state==1)
    	{
    		// Re-read every frame; the field values are only defaults.
    		screenWidth=getWidth();
    		screenHeight=getHeight();
    		g.setColor(0x444444);
    		g.fillRect(0,0,screenWidth,screenHeight);
    		if (logo==null)
    		{
	    		try
	    		{
	    			logo=loadImage("/logo.dat");
	    		}
	    		catch (Exception e){System.out.println("Mshad: "+e);}
    		}
    		g.drawImage(logo,screenWidth/2,screenHeight/3,Graphics.HCENTER|Graphics.VCENTER);
    		scene.paint(g,timeScale);
    	}
    	
        // Under the same lock as run's wait, this releases the loop for its next iteration.
        frameReady=false;

        notifyAll();
    }
    
    private Image logo=null;
    
    /**
     * The leading unsigned short gives the count of kept bytes; is and dis share one stream, so
     * reading is continues after it.
     */
    private byte[] readBytes(final String dataName,final int[] header) 
    {
        final InputStream is=(this.getClass()).getResourceAsStream(dataName);
        final DataInputStream dis=new DataInputStream(is);
        byte[] imageData=new byte[0];
        
        try 
        {
            final int size= dis.readUnsignedShort();
    		if (header==null) imageData= new byte[size];
    		else imageData=new byte[size+header.length];
        	int b,posh,posd;
        	// Kept bytes fill from the end toward the header. Example: size 3 after a 19-byte
        	// header puts the first byte at 21 and the last at 19.
        	posh=size-1;
        	posd=0;
        	if (header!=null)
        	{
        		for (int i=0;i<header.length;++i) imageData[i]=(byte)header[i];
        		posd=header.length;
        	}
        	// the data is stored backwards, with three filler bytes to skip
        	for (int i=0;(b=is.read())!=-1;++i) 
        	{
					// Positions count every stream byte after the size, skipped ones included.
					if (i==9 || i==151 || i==246) ;
					else
					{
						imageData[posd+posh]=(byte)b;
						--posh;
					}
        	}
        	dis.close();
        }
        catch (Exception e) 
        {
            System.out.println("ReadError: "+e);
        } 
        return imageData;
    }

	private Image loadImage(final String dataName)
	{
		final int header[]={
		0x89,0x50,0x4E,0x47,	// PNG file header
		0x0D,0x0A,0x1A,0x0A,
		0x00,0x00,0x00,0x0D,0x49,0x48,0x44,0x52,
		0x00,0x00,0x00,
		};

		// The stored bytes follow the fixed header in the buffer handed to createImage.
		final byte[] png=readBytes(dataName,header);

		return Image.createImage(png,0,png.length);
	}
	
	private RotatingMenu scene=null;
	private int pendingCommand=0;
	private int elapsed=0;
	private long lastTime=0;
	
	/**
	 * The global game loop
	 */
	public final void run()
	{
		while (true)
		{
			// lastTime starts at 0, so the first elapsed spans the whole clock value; RotatingMenu
			// skips its first frame.
			elapsed=(int)(System.currentTimeMillis()-lastTime);
			lastTime=System.currentTimeMillis();

			timeScale=elapsed*0.001375f;
			
			if (state==1) //we're in menu state
			{
				// Under the lock keyPressed takes, so a press between handling and reset is not lost.
				synchronized(this)
				{
					if (pendingCommand!=0)
					{
						scene.handleInput(pendingCommand);
						pendingCommand=0;
					}
				}
				
				if (scene.done)
				{
					if (scene.selection==1) app.startGame();
					else if (scene.selection==0) app.exitApp();
				}
			}
			
			 synchronized(this)
			 {
			 	// Set before repaint under the lock; the while guards against spurious wakeups.
			 	frameReady=true;	
			 	
				// now wait until paint() has
				// finished painting the canvas
				repaint();
				
				while (frameReady) 
				{
					try 
					{ 
						wait(); 
					} 
					catch (Exception ie) 
					{
						System.out.println("MainLoop: "+ie);
					}
				} 
			 }
		}
	}
}
