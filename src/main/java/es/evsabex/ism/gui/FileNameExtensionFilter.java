/*
 * Filters a file chooser list. Directories always pass, so the user can browse into them. Other
 * files pass only when the extension that ISMDocument.getExtension takes from the name equals one
 * of the constructor's strings. With no extensions given, only directories pass.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.general.ISMDocument;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

// FileFilter accepting directories and files with one of the given extensions
public class FileNameExtensionFilter extends FileFilter {

	String description;
	List<String> extensions;

    public FileNameExtensionFilter(String description, String ... extensions) {
        this.description = description;
        this.extensions = Arrays.asList(extensions);
    }

    @Override
    public boolean accept(File f) {
    	boolean accept = f.isDirectory();

    	if (!accept) {
			String extension = ISMDocument.getExtension(f.getName());
			// contains compares with equals, so the match is exact and case-sensitive.
			accept = this.extensions.contains(extension);
		}

        return accept;
    }

    @Override
	public String getDescription() {
		return this.description;
	}
}
