/*
 * ORMLite table row naming an image size for a web account: a database-generated id, the integer
 * size, a display name and an orderby Date. Only getters and setters, no logic.
 */
package com.lorroza.android.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class ImageSize {

	@DatabaseField(generatedId = true)
	Integer imageSizeId;

	@DatabaseField
	Integer imageSize;

	@DatabaseField
	String name;

	@DatabaseField
	String webAccountId;

	/**
	 * A Date used as an ordering value, stored as epoch milliseconds (DATE_LONG) rather than as a
	 * formatted string.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	Date orderby;

	public ImageSize() {

	}

	public Integer getImageSizeId() {
		return imageSizeId;
	}

	public void setImageSizeId(Integer imageSizeId) {
		this.imageSizeId = imageSizeId;
	}

	public Integer getImageSize() {
		return imageSize;
	}

	public void setImageSize(Integer imageSize) {
		this.imageSize = imageSize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getOrderby() {
		return orderby;
	}

	public void setOrderby(Date orderby) {
		this.orderby = orderby;
	}

	public String getWebAccountId() {
		return webAccountId;
	}

	public void setWebAccountId(String webAccountId) {
		this.webAccountId = webAccountId;
	}

}
