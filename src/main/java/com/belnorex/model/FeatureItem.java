/*
 * Describes one feature row: a title, flags for whether it is in the free, pro and premium tiers,
 * and an optional message and tutorial link. The four-argument constructor leaves msg and
 * tutorialLink null.
 */
package com.belnorex.model;

public class FeatureItem {
	public String title = null;
	public boolean inFree = false;
	public boolean inPro = false;
	public boolean inPremium = false;
	public String msg;
	public String tutorialLink = null;

	public FeatureItem() { }

	public FeatureItem(String title, boolean inFree, boolean inPro, boolean inPremium) {
		this.title = title;
		this.inFree = inFree;
		this.inPro = inPro;
		this.inPremium = inPremium;
	}

	public FeatureItem(String title, boolean inFree, boolean inPro, boolean inPremium, String msg, String tutorialLink) {
		this.title = title;
		this.inFree = inFree;
		this.inPro = inPro;
		this.inPremium = inPremium;
		this.msg = msg;
		this.tutorialLink = tutorialLink;
	}
}
