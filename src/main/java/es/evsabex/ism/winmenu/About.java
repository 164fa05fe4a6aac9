package es.evsabex.ism.winmenu;

import es.evsabex.ism.gui.CommandLineClassWithGui;

/**
 * Displays an "about" dialog.
 */
public class About extends CommandLineClassWithGui {
	
	/**
	 * Main method.
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {
		About about = new About();
		about.run(args);
		about.exit();
	}
	
	private About() {
		super(true);
		hideStartupWindow();
	}
	
	private void run(String[] args) {
		MenuUtils.showFinalDialog(manufacturer.getAboutDialog());
	}
}
