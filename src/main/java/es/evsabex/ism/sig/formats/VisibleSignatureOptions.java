package es.evsabex.ism.sig.formats;

import com.itextpdf.text.Image;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.Preferences;

import java.util.Properties;

/**
 * This class allows the specification of a visible signature for a PDF file
 * signature.
 * 
 */
public class VisibleSignatureOptions {

	/** Visible signature location : X in points */
	public static final String X = "sig.Pdf.VisibleSignature.X";
	/** Visible signature location : Y in points */
	public static final String Y = "sig.Pdf.VisibleSignature.Y";
	/** Visible signature location : Width in points */
	public static final String WIDTH = "sig.Pdf.VisibleSignature.Width";
	/** Visible signature location : Height in points */
	public static final String HEIGHT = "sig.Pdf.VisibleSignature.Height";
	/** Visible signature displacement from X : X offset in points */
	public static final String OFFX = "sig.Pdf.VisibleSignature.OffsetX";
	/** Visible signature displacement from X : Y offset in points */
	public static final String OFFY = "sig.Pdf.VisibleSignature.OffsetY";
	/** Use an image for the visible signature changes */
	public static final String USE_IMAGE = "sig.Pdf.VisibleSignature.UseImage";
	/** Path to an image for the visible signature */
	public static final String IMAGE = "sig.Pdf.VisibleSignature.Image";
	/** Show text in the visible signature changes */
	public static final String INFO = "sig.Pdf.VisibleSignature.Info";

	/**
	 * Convert millimeters to points
	 * 
	 * @param mmValue
	 *            value in mm to be converted
	 * @return value converted in points
	 */
	public static float mmToPoints(float mmValue) {
		return 2.8346457F * mmValue;
	}

	/**
	 * Convert points to millimeters
	 * 
	 * @param pointsValue
	 *            value in points to be converted
	 * @return value converted in millimeters
	 */
	public static float pointsToMM(float pointsValue) {
		return pointsValue / 2.8346457F;
	}

	/** Default X position : 2mm (about 5.67 points) */
	private float DEF_X = mmToPoints(2);
	/** Default Y position : 2mm (about 5.67 points) */
	private float DEF_Y = mmToPoints(2);
	/** Default width : 20mm (about 56.69 points) */
	private float DEF_WIDTH = mmToPoints(20);
	/** Default height : 20mm (about 56.69 points) */
	private float DEF_HEIGHT = mmToPoints(20);
	/** Default X displacement : width plus 2mm (about 62.36 points) */
	private float DEF_OFFSETX = DEF_WIDTH + mmToPoints(2);
	/** Default Y displacement : 0 points */
	private float DEF_OFFSETY = 0;
	/** Default info flag : true (showing info) */
	private boolean DEF_INFO = true;
	/** Default Image flag : false (not use Image) */
	private boolean DEF_USEIMAGE = false;

	/** Class member default init with the previous values */
	private float locationX = DEF_X, locationY = DEF_Y, width = DEF_WIDTH,
			height = DEF_HEIGHT, offsetX = DEF_OFFSETX, offsetY = DEF_OFFSETY;
	private boolean info = DEF_INFO, useImage = DEF_USEIMAGE;
	private String imagePath;

	/**
	 * Create an instance of a VisibleSignatureOptions class with the default
	 * values
	 */
	public VisibleSignatureOptions() {
	}

	/**
	 * Create an instance of a VisibleSignatureOptions class with properties
	 * previous setted into a Preferences object
	 * 
	 * @param prefs
	 *            Preferences object with previous settings
	 */
	public VisibleSignatureOptions(Preferences prefs) {

		this.setOptions(prefs);

	}

	/**
	 * Create an instance of a VisibleSignatureOptions where specify all
	 * properties
	 * 
	 * @param mapX
	 *            X position in points
	 * @param mapY
	 *            Y position in points
	 * @param mapWidth
	 *            width in points
	 * @param mapHeight
	 *            height in points
	 * @param offsetX
	 *            X displacement in points ( necessary with displacement in Y )
	 * @param offsetY
	 *            Y displacement in points ( necessary with displacement in X )
	 * @param imagePath
	 *            path of the Image to be shown
	 * @param useImage
	 *            specify if to use an Image in signed document
	 * @param useInfo
	 *            specify if to show texts in signed document
	 */
	public VisibleSignatureOptions(float mapX, float mapY, float mapWidth,
			float mapHeight, float offsetX, float offsetY, String imagePath,
			Boolean useImage, Boolean useInfo) {
		setLocationX(mapX);
		setLocationY(mapY);
		setWidth(mapWidth);
		setHeight(mapHeight);
		setOffsetX(offsetX);
		setOffsetY(offsetY);
		setImagePath(imagePath);
		setUseImage(useImage);
		setInfo(useInfo);

	}

	/**
	 * Set the options from properties previous setted into a Preferences
	 * object
	 * 
	 * @param prefs
	 *            Preferences object with previous settings
	 */
	public void setOptions(Preferences prefs) {

		Properties p = prefs.getAllProperties();

		setOptions(p);

	}

	/**
	 * Set the options from properties previous setted into a Properties
	 * object
	 * 
	 * @param p
	 *            Properties object with previous settings
	 */
	@NeedLicense(feature="sig.ext.simple.visibleoptions")
	public void setOptions(Properties p) {

		setLocationX(getProperty(p, X, locationX));
		setLocationY(getProperty(p, Y, locationY));
		setWidth(getProperty(p, WIDTH, width));
		setHeight(getProperty(p, HEIGHT, height));
		setOffsetX(getProperty(p, OFFX, offsetX));
		setOffsetY(getProperty(p, OFFY, offsetY));
		setImagePath(p.getProperty(IMAGE));
		setUseImage(getProperty(p, USE_IMAGE, !((DEF_INFO == true)
				&& (DEF_OFFSETY == 0))));
		setInfo(getProperty(p, INFO, true));

	}

	/**
	 * Return a Image object built with the image
	 * 
	 * @return com.itextpdf.text.Image with the used image, or null if it
	 *         cannot be loaded
	 */
	public Image getImage() {

		Image img = null;

		try {
			img = Image.getInstance(imagePath);
		} catch (Exception e) {
			img = null;
		}

		return img;

	}

	/**
	 * Gets some Property of a Properties object
	 * 
	 * @param p
	 *            Properties where to get the property
	 * @param propName
	 *            Property name
	 * @param defValue
	 *            default value if the property is not set
	 * @return Property value or Default value for this property
	 */
	private boolean getProperty(Properties p, String propName, boolean defValue) {

		boolean result;
		String val = p.getProperty(propName);

		if (val != null)
			result = Boolean.parseBoolean(val);
		else
			result = defValue;

		return result;

	}

	/**
	 * Gets some Property of a Properties object. Values ending in "mm" are
	 * converted to points.
	 * 
	 * @param p
	 *            Properties where to get the property
	 * @param propName
	 *            Property name
	 * @param defValue
	 *            default value if the property is not set
	 * @return Property value or Default value for this property
	 */
	private float getProperty(Properties p, String propName, float defValue) {

		float result;
		Boolean mmScale = false;
		String val = p.getProperty(propName);

		if (val != null) {

			int pos = -1;

			pos = val.indexOf("mm");

			if (pos != -1) {

				val = val.substring(0, pos);
				mmScale = true;

			}

			result = Float.parseFloat(val);

			if (mmScale == true)
				result = mmToPoints(result);
		} else
			result = defValue;

		return result;

	}

	/** Get the X position in points */
	public float getLocationX() {
		return locationX;
	}

	/** Get the X position in mm */
	public float getMMLocationX() {
		return pointsToMM(this.locationX);
	}

	/** Set the X position in points */
	public void setLocationX(float locationX) {
		this.locationX = locationX;
	}

	/** Set the X position in mm */
	public void setMMLocationX(float locationX) {
		this.locationX = mmToPoints(locationX);
	}

	/** Get the Y position in points */
	public float getLocationY() {
		return locationY;
	}

	/** Get the Y position in mm */
	public float getMMLocationY() {
		return pointsToMM(this.locationY);
	}

	/** Set the Y position in points */
	public void setLocationY(float locationY) {
		this.locationY = locationY;
	}

	/** Set the Y position in mm */
	public void setMMLocationY(float locationY) {
		this.locationY = mmToPoints(locationY);
	}

	/** Get the width in points */
	public float getWidth() {
		return width;
	}

	/** Get the width in mm */
	public float getMMWidth() {
		return pointsToMM(this.width);
	}

	/** Set the width in points */
	public void setWidth(float width) {
		this.width = width;
	}

	/** Set the width in mm */
	public void setMMWidth(float width) {
		this.width = mmToPoints(width);
	}

	/** Get the X displacement in points */
	public float getOffsetX() {
		return offsetX;
	}

	/** Get the X displacement in mm */
	public float getMMOffsetX() {
		return pointsToMM(this.offsetX);
	}

	/** Set the X displacement in points */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	/** Set the X displacement in mm */
	public void setMMOffsetX(float offsetX) {
		this.offsetX = mmToPoints(offsetX);
	}

	/** Get the Y displacement in points */
	public float getOffsetY() {
		return offsetY;
	}

	/** Get the Y displacement in mm */
	public float getMMOffsetY() {
		return pointsToMM(this.offsetY);
	}

	/** Set the Y displacement in points */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	/** Set the Y displacement in mm */
	public void setMMOffsetY(float offsetY) {
		this.offsetY = mmToPoints(offsetY);
	}

	/** Get the height in points */
	public float getHeight() {
		return height;
	}

	/** Get the height in mm */
	public float getMMHeight() {
		return pointsToMM(this.height);
	}

	/** Set the height in points */
	public void setHeight(float height) {
		this.height = height;
	}

	/** Set the height in mm */
	public void setMMHeight(float height) {
		this.height = mmToPoints(height);
	}

	/** Get if to use an image in the signature */
	public boolean isUseImage() {
		return useImage;
	}

	/** Set if to use an image in the signature */
	public void setUseImage(boolean useImage) {
		this.useImage = useImage;
	}

	/** Get if to use an texts in the signature */
	public boolean isInfo() {
		return info;
	}

	/** Set if to use an texts in the signature */
	public void setInfo(boolean info) {
		this.info = info;
	}

	/** Get the path for the image in the signature */
	public String getImagePath() {
		return imagePath;
	}

	/** Set the path for the image in the signature */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
