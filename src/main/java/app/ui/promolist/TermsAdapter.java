/*
 * Backs a ListView of rows with a label and an icon taken from TermsItem objects. New rows are
 * inflated once and keep a TermsViewHolder in their tag, so recycled rows reuse the found views
 * instead of looking them up again.
 */
package app.ui.promolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.promo.TermsItem;

import com.valvorix.photoeditor.R;

import java.util.List;

public class TermsAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<TermsItem> items;

    public TermsAdapter(Context context, List<TermsItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public TermsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TermsViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent ignores the layout root's own layout_ attributes.
            convertView = inflater.inflate(R.layout.termsandpolicy, null);
            holder = new TermsViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view always carries a holder here, since only this method creates views
            // and it tags each one.
            holder = (TermsViewHolder) convertView.getTag();
        }

        holder.label.setText(getItem(position).getLabel());
        holder.icon.setImageResource(getItem(position).getIconRes());

        return convertView;
    }

    public class TermsViewHolder {
        public TextView label;
        public ImageView icon;

        public TermsViewHolder(View v) {
            label = v.findViewById(R.id.itemNav_txt);
            icon = v.findViewById(R.id.policyview);
        }
    }
}
