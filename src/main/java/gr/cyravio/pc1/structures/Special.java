/*
 * Holds one special item as a serializable bean of mostly string fields, each read and written
 * through a plain getter and setter pair. The getters and setters do no parsing or checking, so
 * prices, counts and dates stay as given.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

public class Special implements Serializable{

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = -8422375053895023724L;
	private String id;
	private String title;
	private String developer;
	private String subcat2;
	/**
	 * Prices are kept as text, so any numeric handling is left to the code that reads them.
	 */
	private String price;
	private String priceOld;
	private String descr1;
	private String image;
	private String imageBig;
	/**
	 * Boxed Integer rather than int, so an unset value reads as null, and unboxing it into an int
	 * throws NullPointerException.
	 */
	private Integer imageCount;
	private Integer timeLeft;
	private String productImage;
	private String imagePrice;
	/**
	 * The image, imageBig, productImage and imagePrice fields each have a matching Date string
	 * here and below.
	 */
	private String imageDate;
	private String imageBigDate;
	private String productImageDate;
	private String imagePriceDate;
	
	/**
	 * Leaves every field null until its setter is called.
	 */
	public Special() {
		
	}
	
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
	
	public String getDeveloper() {
		return developer;
	}
	
	public void setDeveloper(String developer) {
		this.developer = developer;
	}
	
	public String getSubcat2() {
		return subcat2;
	}
	
	public void setSubcat2(String subcat2) {
		this.subcat2 = subcat2;
	}
	
	public String getPrice() {
		return price;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	public String getPriceOld() {
		return priceOld;
	}
	
	public void setPriceOld(String priceOld) {
		this.priceOld = priceOld;
	}
	
	public String getDescr1() {
		return descr1;
	}
	
	public void setDescr1(String descr1) {
		this.descr1 = descr1;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getImageBig() {
		return imageBig;
	}
	
	public void setImageBig(String imageBig) {
		this.imageBig = imageBig;
	}
	
	public Integer getImageCount() {
		return imageCount;
	}
	
	public void setImageCount(Integer imageCount) {
		this.imageCount = imageCount;
	}

	public Integer getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(Integer timeLeft) {
		this.timeLeft = timeLeft;
	}

	public String getProductImage() {
		return productImage;
	}

	public void setProductImage(String productImage) {
		this.productImage = productImage;
	}

	public String getImagePrice() {
		return imagePrice;
	}

	public void setImagePrice(String imagePrice) {
		this.imagePrice = imagePrice;
	}
	
	public String getImageDate() {
		return imageDate;
	}

	public void setImageDate(String imageDate) {
		this.imageDate = imageDate;
	}
	
	public String getImageBigDate() {
		return imageBigDate;
	}

	public void setImageBigDate(String imageBigDate) {
		this.imageBigDate = imageBigDate;
	}
	
	public String getProductImageDate() {
		return productImageDate;
	}

	public void setProductImageDate(String productImageDate) {
		this.productImageDate = productImageDate;
	}
	
	public String getImagePriceDate() {
		return imagePriceDate;
	}

	public void setImagePriceDate(String imagePriceDate) {
		this.imagePriceDate = imagePriceDate;
	}

}
