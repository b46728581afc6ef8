package com.seldevo.j2me.html;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Proof of concept for a super simple HTML browser.
 */
public class Browser extends MIDlet implements CommandListener, Runnable {
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	
	private Display display;
	private PageLoader loader = new PageLoader();
	private String url = "http://wireless.java.sun.com";
	
	/**
	 * Handles commands from its forms.
	 * 
	 * @param command The command that was thrown.
	 * @param container The container from which the command was thrown.
	 */
	public void commandAction(Command command, Displayable container) {
		if (command == exitCommand) {
			quit();
		} else if ((command == okCommand) && (container instanceof UrlBox)) {
			url = ((UrlBox) container).getString();
			
			if (url.indexOf("://") == -1) {
				url = "http://" + url;
			}
			
			// The load does not start here. The canvas schedules it after its first paint, so
			// "Connecting..." is visible first.
			display.setCurrent(new LoadingCanvas(this));
		} else if ((command == okCommand) && (container instanceof MetaList)) {
			display.setCurrent(new UrlBox(this));
		}
	}
	
	/**
	 * Called by VM to destroy this MIDlet.  All MIDIet resources should be released.
	 * 
	 * @param flag Not used.
	 * @throws MIDletStateChangeException This exception is never thrown.
	 */
	protected void destroyApp(boolean flag) throws MIDletStateChangeException {
		quit();
	}
	
	/**
	 * Shows an error alert, followed by the URL box.
	 * 
	 * @param title The title to use for the error.
	 * @param message The error message to show (may be <code>null</code>.
	 * @param t The exception to display.
	 */
	private void showError(String title, String message, Throwable t) {
		Alert alert = new Alert(title);
		
		if ((message == null) && (t != null)) {
			message = "Exception: ";
		}
		
		alert.setString(message + ((t != null) ? t.toString() : ""));
		alert.setType(AlertType.ERROR);
		// The alert is shown first, and the URL box follows once it is dismissed.
		display.setCurrent(alert, new UrlBox(this));
	}
	
	/**
	 * Exits this MIDlet.
	 */
	public void quit() {
		notifyDestroyed();
	}
	
	/**
	 * Gets the {@link Display} that is the active form for the application.
	 * 
	 * @return A display.
	 */
	public Display getDisplay() {
		return display;
	}
	
	/**
	 * Shows the form for entering a URL in the URL box.
	 */
	protected void showUrlBox() {
		display.setCurrent(new UrlBox(this));
	}
	
	/**
	 * Null implementation.
	 */
	protected void pauseApp() {
	}
	
	/**
	 * Invoked serially by {@link LoadingCanvas}.  This loads the page at the current
	 * URL and lists its text, showing a message if the page could not be loaded or read.
	 */
	public void run() {
		// Called through callSerially, so it runs in the display's event sequence after pending
		// paints.
		if (loader.load(url)) {
			// The current screen is assumed to be the LoadingCanvas that scheduled this call.
			LoadingCanvas canvas = (LoadingCanvas) display.getCurrent();
			
			canvas.setMessage("Parsing...");
			
			try {
				Tokenizer tokenizer = new Tokenizer(loader.getStream());
				Node node;
				MetaList list = new MetaList(this);
				
				while ((node = tokenizer.nextNode()) != null) {
					// Only Text nodes are listed; tags and comments are dropped. Whitespace
					// between tags also yields entries.
					if (node instanceof Text) {
						list.append(node.toString(), null);
					}
				}
				
				loader.close();
				display.setCurrent(list);
			} catch (Exception e) {
				loader.close();
				showError("Parsing error", null, e);
			}
		} else {
			String message = null;
			Throwable t = loader.getError();
			
			if (t == null) {
				// With no exception, failure means the server answered with a status other than
				// 200.
				message = "HTTP status code " + loader.getResponseCode();
			}
			
			loader.close();
			showError("Cannot load page", message, t);
		}
	}

	/**
	 * Called by VM when this MIDlet starts.  Shows the URL box on the
	 * first start only.
	 */
	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again after a pause. The null check keeps the setup and first URL box to
		// the first start only.
		if (display == null) {
			display = Display.getDisplay(this);
			showUrlBox();
		}
	}
	
	static class LoadingCanvas extends Canvas {
		boolean painted = false;
		private final Browser browser;
		String message = "Connecting...";
		
		LoadingCanvas(Browser browser) {
			this.browser = browser;
		}
		
		protected void paint(Graphics g) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);			
			g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			// Start loading once the canvas has been shown.
			if (!painted) {
				browser.getDisplay().callSerially(browser);
				painted = true;
			}
		}
		
		public void setMessage(String message) {
			this.message = message;
			repaint(0, 0, getWidth(), getHeight());
			// Forces the paint now, because run occupies the event sequence until it returns.
			serviceRepaints();			
		}
	}
	
	static class MetaList extends List {
		private final Browser browser;
		
		MetaList(Browser browser) {
			super("Meta tags:", List.IMPLICIT);
			this.browser = browser;
			addCommand(okCommand);
			setCommandListener(browser);
		}
	}
	
	static class UrlBox extends TextBox {
		private final Browser browser;
		
		UrlBox(Browser browser) {
			// Prefilled with the last URL, limited to 200 characters.
			super("Enter a URL:", browser.url, 200, TextField.ANY);
			this.browser = browser;
			addCommand(okCommand);
			addCommand(exitCommand);
			setCommandListener(browser);		
		}
	}
}
