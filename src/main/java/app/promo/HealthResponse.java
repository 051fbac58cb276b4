/*
 * Gson model that pairs promoted apps under "item_array" with an integer version under
 * "version_healthw"; itemArray stays null when that key is absent.
 */
package app.promo;

import app.model.AppItem;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HealthResponse {
    @SerializedName("item_array")
    @Expose
    public List<AppItem> itemArray = null;
    @SerializedName("version_healthw")
    @Expose
    public int versionHealth;

    public List<AppItem> getItemArray() {
        return itemArray;
    }

    public int getVersionHealth() {
        return versionHealth;
    }
}
