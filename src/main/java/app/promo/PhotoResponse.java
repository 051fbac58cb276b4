/*
 * Gson model for the getPhotoApps response: apps under "item_array" and an integer
 * "version_photo", which fetchApps compares with "fbPhotVersion".
 */
package app.promo;

import app.model.AppItem;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhotoResponse {

    @SerializedName("item_array")
    @Expose
    public List<AppItem> itemArray = null;
    @SerializedName("version_photo")
    @Expose
    public int versionPhoto;

    public List<AppItem> getItemArray() {
        return itemArray;
    }

    public int getVersionPhoto() {
        return versionPhoto;
    }
}
