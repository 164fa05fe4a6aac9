package es.evsabex.ism.winmenu;

/**
 * Decides what to do when a program's output file already exists.
 */
public interface OverwriteCallback {

	OverwriteOptions checkOverwrite(String docName);

}
