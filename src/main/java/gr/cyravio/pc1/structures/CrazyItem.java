/*
 * Holds one offered product: id, title, three prices, an image link with its date, and
 * availability, each behind a getter and setter. It is Serializable, but the loaded Drawable and
 * the assigned View are transient, so after deserialization both are null.
 */
package gr.cyravio.pc1.structures;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.Serializable;

public class CrazyItem implements Serializable {
	
	/**
	 * Fixed version id; changing it makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	
	private String id;
	private String title;
	/**
	 * Prices are boxed Float, so each is null until its setter is called.
	 */
	private Float price;
	private Float priceOld;	
	private Float priceCrazy;	
	private String offerImage;
	private transient Drawable imageOffer;
	private String offerImageDate;
	private String availability ;
	
	/**
	 * Not transient, so it keeps its saved value through serialization while imageOffer comes back
	 * null.
	 */
	private boolean isImageLoaded=false;
	
    private transient View assignedImageView;
	
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}
	public Float getPriceOld() {
		return priceOld;
	}
	public void setPriceOld(Float priceOld) {
		this.priceOld = priceOld;
	}
	public String getOfferImage() {
		return offerImage;
	}
	public void setOfferImage(String URL) {
		this.offerImage = URL;
	}
	public Float getPriceCrazy() {
		return priceCrazy;
	}

	public void setPriceCrazy(Float priceCrazy) {
		this.priceCrazy = priceCrazy;
	}

	public boolean getIsImageLoaded() {
		return isImageLoaded;
	}

	public void setIsImageLoaded(boolean isImageLoaded) {
		this.isImageLoaded = isImageLoaded;
	}

	public Drawable getImageOffer() {
		return imageOffer;
	}

	public void setImageOffer(Drawable image) {
		this.imageOffer = image;
	}

	public View getAssignedImageView() {
		return assignedImageView;
	}

	public void setAssignedImageView(View assignedImageView) {
		this.assignedImageView = assignedImageView;
	}

	public String getOfferImageDate() {
		return offerImageDate;
	}

	/**
	 * The setter name differs from getOfferImageDate, yet both work on offerImageDate.
	 */
	public void setImageOfferDate(String URLdate) {
		this.offerImageDate = URLdate;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	
}
