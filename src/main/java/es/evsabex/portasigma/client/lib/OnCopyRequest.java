package es.evsabex.portasigma.client.lib;

/**
 * A user who receives a copy of a document, as a descriptor file names it.
 */
public class OnCopyRequest {

	private String name;
	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
