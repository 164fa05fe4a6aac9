package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMUserException;

import java.util.ArrayList;

public interface SignatureFieldSelectionCallback {

	public static final int NONE = -1;

	public static final int DEFAULT = -2;

	/**
	 * This method can be used to show a dialog to a user in the PDF case,
	 * allowing her to choose among all the visible signature visible fields
	 * or none of them (signature not visible). In this way, many use cases can
	 * be implemented:
	 * <ul>
	 * <li>A rubric handler can automate the selection by always returning the
	 * position of the required field, if present, or none of them</li>
	 * <li>A field handler (e.g. for clicks before the user continues with PIN input)
	 * can adjust the field to the size of the signature and set the
	 * desired image</li>
	 * <li>Page number for the signature can be modified in a dialog/wizard</li>
	 * </ul>
	 * 
	 * @param signatureFields Full names & indexes of available (non-signed) signature fields
	 *    Empty if no signature fields found or not PDF
	 * @return The signatureField array index, or NONE for invisible signatures. This avoids
	 *    static location of signature fields in the document. DEFAULT constant can be
	 *    retuned to maintain original user-set signature place (manually)
	 */
	int selectSignatureField(ArrayList<String> signatureFields) throws ISMUserException;
}
