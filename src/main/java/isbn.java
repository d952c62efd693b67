/*
 * Looks up book prices by ISBN: the user types a number on the entry form, and Go starts a
 * background thread that downloads a page from isbn.nu and scans it line by line for known store
 * price links. Each store found adds a name and price pair to the result form. When a line
 * containing "<i>Click" arrives, the result form is shown and a fresh empty one takes its place
 * for the next search. Back clears the field and returns to the entry form; a missing marker or an
 * I/O failure shows an alert instead.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class isbn extends MIDlet implements CommandListener {
	private Command exitCommand;
	private Command goCommand;
	private Command backCommand;
	private Display display;
	private Form isbnForm;
	private TextField  isbnnumField;
	
	private Form resultScreen;
	/**
	 * A new item is created each time a store matches, and the field keeps only the latest one;
	 * the items themselves live on resultScreen, appended as name then price.
	 */
	private  StringItem  storeName1,  storeName2,  storeName3,  
	                    storeName4,  storeName5,  storeName6,  storeName7,  storeName8;
	private  StringItem  salePrice1,  salePrice2,  salePrice3,  salePrice4, 
	                   salePrice5,  salePrice6,  salePrice7,  salePrice8;
	private  StringItem   shipTime,  ArriveTime, totalTime;
     
      /**
       * Construct objects.
       */          
	public isbn() 
	{
           display = Display.getDisplay(this);
		 exitCommand = new Command("Exit", Command.EXIT, 2);
		 goCommand = new Command("Go", Command.OK, 2);
		 backCommand = new Command("Back", Command.BACK, 2);
		
		isbnForm = new Form("Search by ISBN");
		// The NUMERIC constraint limits input to digits, at most 25 of them, and the text is
		// appended to the request URL unchanged.
		isbnnumField = new TextField("Enter ISBN Number", "", 25, TextField.NUMERIC);
		isbnForm.append(isbnnumField);
		isbnForm.addCommand(exitCommand);
		isbnForm.addCommand(goCommand);
		isbnForm.setCommandListener(this);	
		
		// Only this first result form gets its Back command and listener here, because the form is
		// replaced after each completed search and the replacements are set up inside
		// getSellingPrice.
		resultScreen = new Form("Result Page");	
		resultScreen.addCommand(backCommand);
		resultScreen.setCommandListener(this);
		
	}

    /**
    * Look for command and respond.
    * @param c    indicates which command has been chosen
    * @param s    Displayable object on which the command will be performed.
    */
	public void commandAction(Command c, Displayable s) 
	{
		if (c == exitCommand) 
		{
			// destroyApp does nothing here, so notifyDestroyed alone ends the MIDlet.
			destroyApp(false);
			notifyDestroyed();
		}
		else if(c== goCommand)
		{     	
			// The download runs on its own thread so the thread delivering commands is not blocked
			// while the page loads; getSellingPrice is synchronized, so repeated Go presses run
			// their lookups one after another.
			new Thread()
			{
				public void run()
				{
					getSellingPrice(isbnnumField.getString());
				}
			}.start();
		}
		else if (c == backCommand)
		{
			isbnnumField.setString("");
			display.setCurrent(isbnForm);
		}
	}

    /**
     * Destroy the MIDlet.
     * @param unconditional is not used
     */
    public void destroyApp(boolean unconditional) { /* not used */ }
                
    /**
     * Pause the MIDlet.
     */
	public void pauseApp() { /* not used */ }
	
	/**
	 * Start the MIDlet.
	 * @throws MIDletStateChangeException
	 */
	public void startApp()
	throws MIDletStateChangeException 
	{
	   	// The platform calls this on launch and again on every resume, and each time the entry
	   	// form is shown.
	   	display.setCurrent(isbnForm);
	}
	
   /**
    * Send request for user input to the server. This method also parses
    * prices from the return string and displays them.
    * @param s    ISBN number entered by user.
    */		
	private synchronized void getSellingPrice(String s)
	{
                String res;
		StreamConnection sc = null;
		InputStream is = null;

		// Holds the current line only; it is rebuilt after every newline byte.
		StringBuffer strBuf = new StringBuffer();
		try 
		{

		    sc = (StreamConnection) Connector.open("http://isbn.nu/" + s);
		    is = sc.openInputStream();
		    int c;

		    boolean get = false;
		    // Reading stops at a byte equal to 3, at end of stream, or once the end marker has
		    // been handled. Each byte is cast straight to a char, so multi-byte characters are not
		    // decoded.
		    while (((c = is.read()) != (char)3) && (c != -1) && (get == false))
		    {			
			if(c!=0xa)
				strBuf.append((char)c);
			else
			{
				// Lines shorter than the entered ISBN are skipped but still cleared below.
				if(strBuf.length()>=s.length())
				{
					// The test is greater than zero, so a match at the very start of a line is
					// ignored, here and in every store check below.
					if (strBuf.toString().indexOf("www.half.com")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("www.half.com"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName1 = new  StringItem("","");	
						storeName1.setText("Half.com:");
						resultScreen.append(storeName1);
						salePrice1 = new  StringItem("","");
						resultScreen.append(salePrice1);
						salePrice1.setText("$"+res);
					}
					if (strBuf.toString().indexOf("alphacraze\">$")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("alphacraze\">$"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName2 = new  StringItem("","");	
						storeName2.setText(" AlphaCraze.com:");
						resultScreen.append(storeName2);
						salePrice2 = new  StringItem("","");
						resultScreen.append(salePrice2);
						salePrice2.setText("$"+res);
					}
					if (strBuf.toString().indexOf("powells\">$")>0||strBuf.toString().indexOf("powells\">from")>0)
					{
						// The search starts at the shared prefix because the price may follow
						// either "$" or "from".
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("powells\">"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName3 = new  StringItem("","");	
						storeName3.setText(" Powell's Books :");
						resultScreen.append(storeName3);
						salePrice3 = new  StringItem("","");
						resultScreen.append(salePrice3);
						salePrice3.setText("$"+res);
					}
					if (strBuf.toString().indexOf("alibris\">$")>0||strBuf.toString().indexOf("alibris\">as")>0)
					{
						// As with the previous store, the tag may be followed by "$" or "as", so
						// the search starts at the shared prefix.
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("alibris\">"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName4 = new  StringItem("","");	
						storeName4.setText(" Alibris.com:");
						resultScreen.append(storeName4);
						salePrice4 = new  StringItem("","");
						resultScreen.append(salePrice4);
						salePrice4.setText("$"+res);
					}
					if (strBuf.toString().indexOf("million\">$")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("million\">$"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName5 = new  StringItem("","");	
						storeName5.setText(" Books-A-Million:");
						resultScreen.append(storeName5);
						salePrice5 = new  StringItem("","");
						resultScreen.append(salePrice5);
						salePrice5.setText("$"+res);
					}
					if (strBuf.toString().indexOf("barnes\">$")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("barnes\">$"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName6 = new  StringItem("","");	
						storeName6.setText(" BN.com:");
						resultScreen.append(storeName6);
						salePrice6 = new  StringItem("","");
						resultScreen.append(salePrice6);
						salePrice6.setText("$"+res);
					}
					if (strBuf.toString().indexOf("amazon\">$")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("amazon\">$"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName7 = new  StringItem("","");	
						storeName7.setText(" Amazon.com:");
						resultScreen.append(storeName7);
						salePrice7 = new  StringItem("","");
						resultScreen.append(salePrice7);
						salePrice7.setText("$"+res);
					}
					if (strBuf.toString().indexOf("fatbrain\">$")>0)
					{
						int priceEnd= strBuf.toString().indexOf("</a>", strBuf.toString().indexOf("fatbrain\">$"));
						if (priceEnd < 0)
							priceEnd = strBuf.length();
						res=strBuf.toString().substring(strBuf.toString().lastIndexOf('$', priceEnd)+1, priceEnd);
						storeName8 = new  StringItem("","");	
						storeName8.setText(" Fatbrain.com:");
						resultScreen.append(storeName8);
						salePrice8 = new  StringItem("","");
						resultScreen.append(salePrice8);
						salePrice8.setText("$"+res);
					}
					// the "<i>Click" line marks the end of the price list
					if(strBuf.toString().indexOf("<i>Click")>0)
					{
						// The filled form is shown and the loop is stopped; a new form is then
						// created so the next search starts empty, while the displayed form keeps
						// its Back command.
						display.setCurrent(resultScreen);
						get = true;	
						resultScreen=new Form("Result Page");
						resultScreen.setCommandListener(this);
					}	
						
					// This runs for every qualifying line, after any form swap, so the new form
					// gets Back as well; adding a command a form already has does nothing.
					resultScreen.addCommand(backCommand);
				}
				strBuf = new StringBuffer();
			}
					
		    }
		    // No marker means the stream ended or a byte equal to 3 arrived first, for example
		    // when the page holds no price list for the entered number.
		    if (get == false)
		    {
			 display.setCurrent(new Alert("ISBN", "The ISBN Number is invalid. Please try another.", null, AlertType.ERROR));	
		    } 
		} 
		catch (IOException ioe) 
		{
		    System.err.println("The connection could not be established.");
		    // Any IOException from opening the connection or reading lands here, and a warning
		    // alert replaces the current screen.
		    display.setCurrent(new Alert("ISBN", "The connection could not be established. Please try again.", null, AlertType.WARNING));
		}
	}

}
