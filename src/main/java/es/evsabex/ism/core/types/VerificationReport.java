/*
 * Collects one verification item per signature in insertion order and answers whether all of them
 * pass; items are added only through appendItem and the one-item constructor.
 */
package es.evsabex.ism.core.types;

import es.evsabex.ism.core.pki.PKI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The verification of each signature of a document.
 */
public class VerificationReport {

	private final List<IReportItem> m_aItems = new ArrayList<IReportItem>();

	public VerificationReport() {
	}

	public VerificationReport(IReportItem aItem) {
		appendItem(aItem);
	}

	public void appendItem(IReportItem aItem) {
		m_aItems.add(aItem);
	}

	/**
	 * Whether every signature is authentic, its document intact and its
	 * certificate valid.
	 */
	public boolean allSignaturesCorrect() {
		// An item passes only if all three checks hold; an empty report returns true because no
		// item fails.
		for (IReportItem aItem : m_aItems)
			if (!aItem.hasValidity() || !aItem.hasIntegrity()
					|| aItem.getCertificateValidity() != PKI.CertificateValidity.OK)
				return false;
		return true;
	}

	public int getSize() {
		return m_aItems.size();
	}

	public IReportItem getElementAt(int iIndex) {
		return m_aItems.get(iIndex);
	}

	public Iterator<IReportItem> iterator() {
		return m_aItems.iterator();
	}

	public String toString() {
		StringBuilder aText = new StringBuilder();
		// Each item's text is followed by the platform line separator, including the last one.
		for (IReportItem aItem : m_aItems)
			aText.append(aItem).append(System.getProperty("line.separator"));
		return aText.toString();
	}

}
