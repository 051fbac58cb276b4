/*
 * Shows a list of apps in a RecyclerView, each row with its name and an icon fetched by Picasso.
 * Tapping a row builds a Play Store details link from the item's package name and hands it to
 * MainActivity.openUrl, so the adapter's context must be a MainActivity or the tap throws
 * ClassCastException.
 */
package app.ui.promolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.model.AppItem;

import com.valvorix.photoeditor.MainActivity;
import com.valvorix.photoeditor.R;

import java.util.List;

public class CrossPromoAdapter extends RecyclerView.Adapter<CrossPromoAdapter.CrossPromoViewHolder> {
    public List<AppItem> items;
    public Context context;

    public CrossPromoAdapter(Context context, List<AppItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final CrossPromoViewHolder holder, final int position) {
        holder.title.setText(items.get(position).getAppName());
        // Icons are scaled to 280 x 280 pixels before being set, whatever their source size.
        Picasso.get().load(items.get(position).getIconUrl()).resize(280, 280).into(holder.image);

        // The listener reads the position captured at bind time, so the list must be rebound after
        // items are inserted or removed for taps to reach the right item.
        holder.urlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packagename = items.get(position).getAppPackage();
                ((MainActivity)context).openUrl("https://play.google.com/store/apps/details?id=" + packagename);
            }
        });
    }

    @Override
    public CrossPromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_firstscreen_crosspromo, parent, false);
        return new CrossPromoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The items list must not be null, since its size is read directly.
        return items.size();
    }

    public class CrossPromoViewHolder extends RecyclerView.ViewHolder{

        public ImageView image;
        public TextView title;
        public RelativeLayout urlLayout;

        public CrossPromoViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.imageCrossPromoFirst);
            title = v.findViewById(R.id.tvCrossPromoFirst);
            urlLayout = v.findViewById(R.id.urlLayout);
        }
    }
}
