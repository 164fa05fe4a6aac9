package es.evsabex.portasigma.client.lib;

/**
 * A signer of a document, as a descriptor file names it.
 */
public class SignatureRequest {

	private String name;
	private String email;
	/** optional in a descriptor (a signer may have no citizen id), but always sent */
	private String country = "";
	private String identifier = "";
	private String type;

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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
