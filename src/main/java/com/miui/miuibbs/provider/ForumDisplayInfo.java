/*
 * Holds a device name and forum id set once by the constructor; only the forum id can be read
 * back.
 */
package com.miui.miuibbs.provider;

public class ForumDisplayInfo {
	private  String deviceName;
	private  String forumId;
	
	public  ForumDisplayInfo(String deviceName ,String forumId){
		this.deviceName = deviceName;
		this.forumId = forumId;
	}

	public String getForumId() {
		return forumId;
	}
}
