/*
 * Gson model holding two version numbers read from the JSON keys named in SerializedName; each
 * stays null when its key is absent. The default Gson used by ApiClient ignores Expose, so it has
 * no effect there.
 */
package app.net.api;

public class VersionInfo {

    @com.google.gson.annotations.SerializedName("outthinking_photo_version")
    @com.google.gson.annotations.Expose
    public Integer photoAppsVersion;
    @com.google.gson.annotations.SerializedName("healthw_version")
    @com.google.gson.annotations.Expose
    public Integer healthwVersion;

    /**
     * 
     * @return
     *     The photoAppsVersion
     */
    public Integer getPhotoAppsVersion() {
        return photoAppsVersion;
    }

    /**
     * 
     * @return
     *     The healthwVersion
     */
    public Integer getHealthwVersion() {
        return healthwVersion;
    }

}
