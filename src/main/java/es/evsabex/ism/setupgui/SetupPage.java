package es.evsabex.ism.setupgui;

/**
 * Schnittstelle, die für Seiten im Haupt-Dialog benötigt wird (s.
 * SetupDialog).
 * <ul>
 * <li>Steuerung- und Weiterleitung notwendiger Aktionen
 * <li>Mitteilung an Vorgänger über Fertigstellung der Einstellungen (s. <code>
 * addActionListener, removeActionListener</code>)).
 * <li>Einstellungen "scharf" schalten oder nicht (<code>doPageOkOrApply()</code>)
 * <li>Prüfung der Daten auf Korrektheit (<code>boolean isPageValid()</code>)
 * </ul>
 */

public interface SetupPage {

	/**
	 * Seite validieren
	 * 
	 * @return true, falls Daten valide und zur Speicherung bereit sind
	 */
	public boolean isPageValid();

	/**
	 * isOK: Daten in Preferences speichern <br>
	 * sonst Übernehmen wird behandelt
	 * 
	 * @param isOk true, falls OK, sonst Apply
	 * @return true, falls Daten gespeichert wurden
	 */
	public boolean doPageOkOrApply(boolean isOk);
}
