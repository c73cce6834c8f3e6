/*
 * Plain holder for one installed app's name, package name, version name and code, icon string and
 * uid, filled in through public fields or one of the constructors.
 */
package norvania.rarzip7ziptar.model;

public class AppInfo {
	public String appName = null;
	public String packName = null;
	public String versionName = null;
	public int versionCode = 0;
	public String icon=null;
	public int uid;
	
	public AppInfo(){
		
	}
	
	public AppInfo(String appName, String packName, String versionName, int versionCode, String icon){
		this.appName = appName;
		this.packName = packName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.icon = icon;
	}
	/**
	 * Only this constructor sets uid; the other two leave it at the int default of 0.
	 */
	public AppInfo(String appName, String packName, String versionName, int versionCode, String icon, int aUid){
		this.appName = appName;
		this.packName = packName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.icon = icon;
		uid = aUid;
	}
}
