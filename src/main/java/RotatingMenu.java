import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu whose items glide each frame from current toward targets; the R row feeds x, the S row
 * feeds y, and the A row scales box width, height and grey level.
 */
public final class RotatingMenu
{
	/**
	 * The number of items in the rotating menu
	 */
	private int number;
	/**
	 * The separation between menu items
	 */
	private int distance=0;
	/**
	 * The current focused item in the menu
	 */
    private int focusedItem=0;
	/**
	 * The height in pixels of the font we are using
	 */
	private int fontHeight=0;
	/**
	 * The longest label of all the menu items.
	 * We use this to calculate the bounding box of the items
	 */
	private int itemsOverallWidth=0;
	/**
	 * The base horizontal position of the rotating menu
	 */
	private int baseX=15;
	/**
	 * The X coordinate of the selected menu item
	 */
	private int selHorizontalPosition=30;
	/**
	 * The leftmost point of the menu
	 */
	private int originX=0;
	/**
	 * The height in pixels of the area in which we can draw the menu
	 */
	private int height=0;
	/**
	 * The result of the menu.
	 * -1 while nothing has been chosen yet
	 */
	public int selection=-1;
	
	private float[][] current;
	
	private float[][] targets;
	private boolean moving=false;
	
	private String[] labels;
	
	private boolean firstFrame=true;
	
	public boolean done=false;

	private float wobblePhase=0;
	
	private final static float HORIZ_ROT_SPEED=1.36f;
    private final static float VERTIC_ROT_SPEED=4.54f;
	private final static int R=0;
	private final static int S=1;
	private final static int A=2;

	public RotatingMenu(String labelsFile,int labelsNumber,final int baseX,final int height)
	{
		this.originX=baseX;
		this.height=height;
		number=labelsNumber;
		
		current=new float[3][number];
		targets=new float[3][number];
		
		labels=new String[number];		 
		
		// Reads exactly labelsNumber strings in readUTF format; a read error is only printed and
		// construction carries on.
		final InputStream is=(getClass()).getResourceAsStream(labelsFile);
        final DataInputStream dis=new DataInputStream(is);
        try 
        {
            for(int i=0;i<number;++i)
            {
                labels[i]=dis.readUTF();
            }
        }
        catch(final Exception e)
        {
            System.out.println("Unable to load data"+e);
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch(final Exception e)
            {
                System.out.println("Unable to close input stream"+e);
            }
        }
        
		// Integer division; labelsNumber must be positive. Example: height 208 and 2 items give
		// 208*3/(2*2) = 156.
		distance=(height*3)/(number*2);
		layout(false);
	}
	
	/**
	 * With target false, this sets current and targets at once; with true, it sets only targets
	 * and raises moving, so paint can report done.
	 */
	private void layout(final boolean target)
	{
		final Font f=Font.getDefaultFont();
		fontHeight=f.getHeight();
		int tmp;
		for (int i=0;i<this.number;++i)
		{
			// itemsOverallWidth only ever grows, so it keeps the widest label seen.
			if ((tmp=f.stringWidth(labels[i]))>itemsOverallWidth) 
				itemsOverallWidth=tmp;
			
			
			if (!target)
			{
				// Item i starts (number-i)*distance right of originX, so the last item sits
				// closest.
				current[R][i]=originX+(number-i)*distance;
		        current[S][i]=i*this.height/this.number;
		        current[A][i]=0;
			
				// layoutTargets reads no current values, so repeating it in the loop gives the
				// same targets.
				layoutTargets();
			}
			else
			{
				targets[R][i]=originX+(number-i)*distance;
		        targets[S][i]=i*this.height/this.number;
		        targets[A][i]=0;
				moving=true;
			}
		}
	}
	
	private void layoutTargets()
	{
		// Centres the focused item vertically. Example: height 208, 2 items, distance 156, focus
		// 0, font height 16: (208-62.4)/2-8 = 64.8.
		final float startf=(height-(number-1)*distance*.4f)/2.0f+focusedItem*distance*.4f-fontHeight/2.0f;
		
		targets[R][focusedItem]=selHorizontalPosition;
		targets[S][focusedItem]=startf;
		targets[A][focusedItem]=1;
		
  		for (int i=0;i<focusedItem;++i)
		{
  			
			targets[R][i]=baseX;							
			// Neighbours sit sqrt(k*distance)*8 away for focus distance k; k=1 with distance 156
			// gives about 100 px.
			targets[S][i]=startf-(float)Math.sqrt((focusedItem-i)*distance)*8;
			// A is 1 for the focused item and 1/k for the others, so nearer items draw wider.
			targets[A][i]=(float)1/(focusedItem-i);
		}
		for (int i=focusedItem+1;i<number;++i)
		{
			targets[R][i]=baseX;									
			targets[S][i]=startf+(float)Math.sqrt((i-focusedItem)*distance)*8;
			targets[A][i]=(float)1/(i-focusedItem);
		}
	}
	
    
	/**
     * Paints the menu
     * @param g
     * @param timeStep
     */
	public final void paint(final Graphics g,final float timeStep)
	{
		// The first call only clears the flag, so the first timeStep passed in moves nothing.
		if (!firstFrame)
		{
			int c;
	
			for (int i=0;i<number;++i)
			{
				// Each frame closes timeStep*1.36 of the gap; a 40 ms frame (0.055) closes about
				// 7.5%, and steps above about 0.735 overshoot.
				current[R][i]+=(targets[R][i]-current[R][i])*timeStep*HORIZ_ROT_SPEED;
				current[S][i]+=(targets[S][i]-current[S][i])*timeStep*HORIZ_ROT_SPEED;
				current[A][i]+=(targets[A][i]-current[A][i])*timeStep*HORIZ_ROT_SPEED;

				System.out.println("a");
				
				// Example: A=1 and a widest label of 60 px add sqrt(60)*1.5, about 11.6 px of
				// height.
				final float r2=(float)Math.sqrt( current[A][i]*itemsOverallWidth )*1.5f;
		
				if (i==focusedItem)
				{
					// wobble stays between about -1.86 and 8.14 px; wrapping the phase by a whole
					// period keeps the float small without a jump.
					final float wobble=(float)(Math.PI+5*Math.sin(wobblePhase));
					wobblePhase+=timeStep*VERTIC_ROT_SPEED;
					if (wobblePhase>2*Math.PI) wobblePhase-=2*Math.PI;
			        g.setColor(0xffffff);
					// Inset by 2 and shrunk by 3 so the outline drawn next stays visible.
					g.fillRoundRect(
							(int)(current[R][i]-wobble/2)+2,
							(int)(current[S][i]-r2/2-wobble/2)+2,
							(int)(itemsOverallWidth+current[A][i]*itemsOverallWidth+wobble)-3,
							(int)(fontHeight+r2+wobble)-3,
							12,12
							);
					g.drawRoundRect(
							(int)(current[R][i]-wobble/2),
							(int)(current[S][i]-r2/2-wobble/2),
							(int)(itemsOverallWidth+current[A][i]*itemsOverallWidth+wobble),
							(int)(fontHeight+r2+wobble),
							14,14
							);
					g.setColor(0);
				}
				else
				{
					// setColor ignores the top byte, so this is grey 0x555555+0x111111*k with
					// k=(int)(A*10); k=5 gives 0xAAAAAA and k=10 gives 0xFFFFFF.
					c=0xff555555+0xff111111*(int)(current[A][i]*10);
					g.setColor(c);					
					g.drawRoundRect((int)current[R][i],(int)(current[S][i]-r2/2),(int)(itemsOverallWidth+(current[A][i])*itemsOverallWidth),(int)(fontHeight+r2),14,14);
				}
				
				g.drawString(labels[i],(int)(current[R][i]+(itemsOverallWidth+current[A][i]*itemsOverallWidth)/2),(int)(current[S][i]),Graphics.HCENTER|Graphics.TOP);
			}
		}
		else firstFrame=false;
		
		// Only layout(true) sets moving; done is raised once the last item passes right of
		// originX, and it stays true.
		if (moving && current[R][number-1]>originX)
		{
			done=true;
			moving=false;
		}
	}
	
    
    /**
     * Handles key input to the menu
     * @param code
     */
	public final void handleInput(final int code)
	{
		// 2 moves to the next item, 1 to the previous one, 3 confirms
		if (code==2)
		{	
			++focusedItem;
			if (focusedItem>=number) focusedItem=0;
			layoutTargets();
		}
		else if (code==1)
		{	
			--focusedItem;
			if (focusedItem<0) focusedItem=number-1;
			layoutTargets();
		}		
		else if (code==3)
		{
			// Item 0 yields 1, items 1 and 4 yield 0, and 2 and 3 leave selection unchanged; the
			// menu slides out in every case.
			switch (focusedItem)
			{
			case 0 : selection=1; break;
			case 4 : selection=0; break;
			case 1 :
		        selection=0;
		        break;
            case 2 :
                break;
            case 3 :
                break;
			}
	        layout(true);
		}
	}
	
}
