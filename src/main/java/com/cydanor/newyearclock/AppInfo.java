package com.cydanor.newyearclock;

import android.graphics.Bitmap;

/**
 * Holds a single application info 
 *
 */
public final class AppInfo {

	/**
	 * Get application image
	 * @return bitmap - application image
	 */
	public final Bitmap getImage() {
		return image;
	}
	/**
	 * Set application image
	 * @param image - application image
	 */
	public final void setImage(Bitmap image) {
		this.image = image;
	}
	/**
	 * Null when the image download or decode failed, or when handling the image tag threw.
	 */
	private Bitmap image;
	
	/**
	 * Get application name
	 * @return appName - application name
	 */
	public final String getAppName() {
		return appName;
	}
	/**
	 * Set application name
	 * @param appName - application name
	 */
	public final void setAppName(String appName) {
		this.appName = appName;
	}
	private String appName;

	/**
	 * Get application URL
	 * @return appUrl - application URL
	 */
	public final String getAppUrl() {
		return appUrl;
	}
	/**
	 * Set application URL
	 * @param appUrl - application URL
	 */
	public final void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	private String appUrl;
}
