package app.net.api;

/**
 * Integer rather than int, so an absent value stays null; unboxing it unchecked throws.
 */
public class VersionInfo {

    @c.g.e.x.c_2("outthinking_photo_version")
    @c.g.e.x.a_2
    public Integer photoAppsVersion;
    @c.g.e.x.c_2("healthw_version")
    @c.g.e.x.a_2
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
