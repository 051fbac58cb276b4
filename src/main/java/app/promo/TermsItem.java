package app.promo;

/**
 * One row of the terms and policy menu: its text and its icon's drawable id.
 */
public class TermsItem {
    public String label;
    public int iconRes;

    public TermsItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }
}
