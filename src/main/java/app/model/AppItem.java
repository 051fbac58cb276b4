/*
 * Holds one promoted app entry that Gson fills from the JSON keys app_name, app_package and
 * icon_url; each getter returns its public field unchanged.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppItem {

    @SerializedName("app_name")
    @Expose
    public String appName;
    @SerializedName("app_package")
    @Expose
    public String appPackage;
    @SerializedName("icon_url")
    @Expose
    public String iconUrl;

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
