package es.evsabex.portasigma.client.lib;

import java.util.Date;

/**
 * A document sent for signature: read from a descriptor file when it is
 * uploaded, and from the server when it is looked up.
 */
public class SignatureTransaction {

	private Long id;
	private String title;
	/** optional in a descriptor (its example has none), but always sent on upload */
	private String comments = "";
	private String reference;
	private SignatureRequest[] signers;
	private OnCopyRequest[] oncopy;
	private Date lastUpdate;
	private int status;
	private String filename;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public SignatureRequest[] getSigners() {
		return signers;
	}

	public void setSigners(SignatureRequest[] signers) {
		this.signers = signers;
	}

	public OnCopyRequest[] getOncopy() {
		return oncopy;
	}

	public void setOncopy(OnCopyRequest[] oncopy) {
		this.oncopy = oncopy;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

}
