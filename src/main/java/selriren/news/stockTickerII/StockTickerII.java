package selriren.news.stockTickerII;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.util.StringTokenizer;

public class StockTickerII extends Applet
	implements Runnable
{
	// Constants
	static final String COPYRIGHT = "Copyright 1998 Example Corporation";
		//The Stock Ticker uses two scroll type constant.
	final int		HORIZONTAL = 0;//Horizontal scroll.
	final int		VERTICAL   = 1;//vertical scroll.
	
	// Stock Ticker parameters .
	String		m_target			= "_top";//identifies the browser frame in which links are opened.
	int				m_scrollType;//identifies the direction of scrolling. can be HORIZONTAL or VERTICAL.
	Color			m_highLightColor	= new Color(0xebaac3);//identifies the ticker's border color when the mouse is over the applet.
	int				m_highLightThickness= 2;//identifies the number of pixels used for the border around the ticker when a mouse is over it.
	int				m_dataReadInterval	= 180000;//identifies the read data time intervals of the Stock Ticker.
	int				m_pauseInterval		= 5000; //identifies the pause time (in milliseconds) after the ticker finishes scrolling.
	int				m_scrollInterval	= 10; //represents the interval (in milliseconds) between scroll iterations.
	Color			m_bgColor			= Color.white;
	
	// Stock Ticker runtime control variable definitions.
	Thread			m_thread;//set to null to make the scrolling thread exit.
	StockPanel		m_stockPanel;
	boolean			m_highLight			= true;//identifies whether the border will highlight when the mouse goes over the applet.
	boolean			m_mouseOver			= false;//identifies whether the mouse goes over the applet.
	boolean			m_pause				= false;//when the Stock Ticker finish scrolling,this parameter will be set to true.
	
	public void init()
	{
		setLayout( null );
		
		m_pause = false;
        
// Background color
		String param = getParameter("bg_color");
		if (null != param)
			m_bgColor = new Color(Integer.parseInt(param, 16));
			
// ScrollType parameter
		param = getParameter("scroll type");
		if (param != null)
		{
			// Only "H" scrolls horizontally; any other value scrolls vertically.
			if (param.equals("H"))
				m_scrollType = HORIZONTAL;
			else
				m_scrollType = VERTICAL;
		}
		
// Highlight
		param = getParameter("mouseover_highlight");
		if ( param != null )
		{
			if (param.compareTo("1") == 0)
				m_highLight	= true;
			else
				m_highLight	= false;
		}
		
		param = getParameter("mouseover_highlight_color");
		if (param != null)
			m_highLightColor = new Color(Integer.parseInt(param, 16));

		param = getParameter("mouseover_highlight_thickness");
		if (param != null)
			m_highLightThickness= Integer.parseInt(param);

// Others
		param = getParameter("refresh minutes");
		if (param != null)
			m_dataReadInterval	= Integer.parseInt(param) * 1000 * 60;
			
		param = getParameter("pause interval");
		if (param != null)
			m_pauseInterval		= 1000 * Integer.parseInt(param);
			
		m_stockPanel = new StockPanel(this);
		m_stockPanel.readStockData();
		m_stockPanel.init();
		add(m_stockPanel);
		// Insets the panel by the border thickness on each side so the border stays visible, e.g.
		// a 200x50 applet with thickness 2 puts the panel at (2,2), sized 196x46.
		m_stockPanel.reshape(m_highLightThickness, m_highLightThickness, size().width - 2*m_highLightThickness, size().height - 2*m_highLightThickness );
	}
	
	public void start()
	{
		if(m_thread == null)
		{
			m_thread = new Thread(this);
			m_thread.start();
		}
		
	}
	
	public void stop()
	{
		if(m_thread != null)
		{
			m_thread.stop();
			m_thread = null;
		}
	}
	
	public void paint(Graphics g)
	{
		g.setColor( m_bgColor );
		g.fillRect( 0, 0, size().width, size().height);
		if (m_mouseOver)
			drawBorder( g, true );
	}
  
	/**
	 * Does not clear the background as the default update would; each repaint moves the ticker one
	 * step, and reaching the end position triggers the pause in run.
	 */
	public void update(Graphics g)
	{
		m_stockPanel.scrollNewsStock();
		if (m_stockPanel.m_stockPos == StockPanel.m_drawAreaLength)
			m_pause = true;
		if (m_mouseOver)
			drawBorder(g,true);
	}
	
	public void drawBorder(Graphics g, boolean b)
	{
		if( b )
			g.setColor( m_highLightColor );
		else
			g.setColor( m_bgColor );
		for( int i = 0; i < m_highLightThickness; i++)
			g.drawRect(i, i, size().width-2*i - 1, size().height-2*i-1);
	}
	
	public void run()
	{
		long t = System.currentTimeMillis() + m_dataReadInterval;
		while(m_thread != null)
		{
			repaint();
			try
			{
				if (m_pause)
				{
					// wait a certain number of seconds
					// before we start moving again
					Thread.sleep(m_pauseInterval);
					m_pause = false;
				}
				else
				{
					// sleep for iteration interval
					// before we move up or over a pixel
					Thread.sleep(m_scrollInterval);
				}
			}
			catch ( Exception e )
			{
			}
			long l;
			// Data is re-read only once the refresh time has passed and the scroll sits at its end
			// position, so a refresh never cuts into a scroll pass; until then the check repeats
			// every iteration.
			if ((l = System.currentTimeMillis()) >= t)
			{
				if (m_stockPanel.m_stockPos == StockPanel.m_drawAreaLength)
				{
					t = l + m_dataReadInterval;
					m_stockPanel.readStockData();
				}
			}
		}
	}
	
	public boolean mouseEnter(Event event, int x, int y)
	{
		if (m_highLight)
		{
			m_mouseOver = true;
			repaint();
		}
		return true;
	}
	
	public boolean mouseExit(Event event, int x, int y)
	{
		m_mouseOver = false;
		if ( m_highLight )
		{
			Graphics g = getGraphics();
			drawBorder(g, false);
			g.dispose();
		}
		return true;
	}	
	
	/**
	 * Parses "name,size,style", e.g. "Arial,12,BOLD" gives a bold 12-point Arial; a missing size
	 * keeps the current font size. An empty string throws NoSuchElementException.
	 */
	public Font getFont(String s)
	{
		if (s == null)
			return new Font("Helvetica", Font.PLAIN, 10);

		StringTokenizer tokenizer = new StringTokenizer(s, ",");

		String name = tokenizer.nextToken();
		int size = this.getFont().getSize();
		String temp = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;

		if (temp != null)
			size = Integer.parseInt(temp);

		int style = Font.PLAIN;

		temp = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;

		if (temp != null)
		{
			temp = temp.toUpperCase();

			if (temp.startsWith("BOLD"))
				style = Font.BOLD;
			else if (temp.startsWith("ITALIC"))
				style = Font.ITALIC;
		}

		return new Font(name, style, size);
	}
}
