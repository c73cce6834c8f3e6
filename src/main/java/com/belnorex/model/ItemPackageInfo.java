/*
 * Adds an id string, a type, a folder and a billing id, each with a plain getter and setter, to
 * ItemInfo.
 */
package com.belnorex.model;

public class ItemPackageInfo extends ItemInfo {
	/**
	 * m_id is exposed through getIdString and setIdString.
	 */
	private String m_id;
	private String mType;
	private String mFolder;
	private String mBillingId;

	public String getBillingId() { return mBillingId; }
	public String getFolder() { return mFolder; }
	public String getIdString() { return m_id; }
	public String getType() { return mType; }
	public void setBillingId(String billingId) { mBillingId = billingId; }
	public void setFolder(String folder) { mFolder = folder; }
	public void setIdString(String idString) { m_id = idString; }
	public void setType(String type) { mType = type; }

}
