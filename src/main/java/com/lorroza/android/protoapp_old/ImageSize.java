/*
 * Holds one named image size as a database row tied to a web account by its id;
 * WebAccount.getImageSizes loads these rows for an account and orders them by orderby.
 */
package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class ImageSize {
	
	/**
	 * The id is generated by the database when the row is first created, so it stays null on a new
	 * instance until it is saved.
	 */
	@DatabaseField (generatedId= true)
	Integer imageSizeId;

    public Integer getImageSizeId() {
        return imageSizeId;
    }

    public void setImageSizeId(Integer imageSizeId) {
        this.imageSizeId = imageSizeId;
    }

    @DatabaseField
	Integer imageSize;

	public Integer getImageSize() {
		return imageSize;
	}

	public void setImageSize(Integer imageSize) {
		this.imageSize = imageSize;
	}
	@DatabaseField
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Used as the sort key, oldest first, when an account's sizes are listed; a row with a null
	 * value makes that sort throw.
	 */
	@DatabaseField (dataType = DataType.DATE_LONG)
	Date orderby;

    public Date getOrderby() {
        return orderby;
    }

    public void setOrderby(Date orderby) {
        this.orderby = orderby;
    }

    /**
     * Links the size to its owning WebAccount row.
     */
    @DatabaseField
	Integer webAccountId;

    public Integer getWebAccountId() {
        return webAccountId;
    }

    public void setWebAccountId(Integer webAccountId) {
        this.webAccountId = webAccountId;
    }
}
