package es.evsabex.ism.core.types;

import java.util.Date;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

/**
 * The time at which a signature is made.
 */
public class SigningTime {

	private final Date m_aDate;

	public SigningTime(Date aDate) {
		m_aDate = aDate;
	}

	/**
	 * The signing-time attribute of CMS signed attributes; the current time
	 * when there is none.
	 */
	public SigningTime(AttributeTable aSignedAttributes) {
		Attribute aAttribute = aSignedAttributes == null ? null : aSignedAttributes.get(CMSAttributes.signingTime);
		m_aDate = aAttribute == null ? new Date() : Time.getInstance(aAttribute.getAttrValues().getObjectAt(0)
				.getDERObject()).getDate();
	}

	/**
	 * Now.
	 */
	public static SigningTime getInstance() {
		return new SigningTime(new Date());
	}

	public Date getDate() {
		return m_aDate;
	}

}
