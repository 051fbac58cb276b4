/*
 * Shows a selectable list of languages, each with a name, a flag and a radio button. Tapping a
 * button checks it, unchecks the one tapped before, and stores the matching language code and
 * position through PrefsHelper before asking it to apply that language. Names, flags and codes are
 * matched by index, so row i uses languageCodes[i].
 */
package app.ui.promolist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.PrefsHelper;

import com.valvorix.photoeditor.R;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    public RadioButton selectedButton;
    public String[] languageNames;
    public String[] languageCodes;
    public int selectedPosition;
    public String currentLanguage;
    public TypedArray flags;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Context context;
    public PrefsHelper prefsHelper;

    public LanguageAdapter(String[] languageNames, TypedArray flags, Context context) {
        selectedButton = null;
        // Order must match languageNames and flags; with more than thirteen names, tapping a row
        // past the end throws ArrayIndexOutOfBoundsException.
        languageCodes = new String[]{"en", "zh", "ru", "fr", "es", "ar", "ja", "de", "ko", "pt", "it", "in", "nl"};
        // Starting at -1 leaves every button unchecked until a tap, whatever language is stored.
        selectedPosition = -1;
        this.languageNames = languageNames;
        this.flags = flags;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefsEditor = prefs.edit();
        // Read from the key languageToLoad with en as the default, and overwritten by each tap.
        currentLanguage = prefs.getString("languageToLoad", "en");
        prefsHelper = new PrefsHelper(context);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_row, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LanguageViewHolder holder, int position) {
        holder.languageName.setText(languageNames[position]);
        holder.flagImage.setImageDrawable(flags.getDrawable(position));
        // Rebinding sets the checked state from selectedPosition, so a recycled row never keeps a
        // stale check.
        holder.radioButton.setChecked(position == selectedPosition);

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than from the bind-time argument, so it
                // stays correct after the list shifts.
                selectedPosition = holder.getAdapterPosition();
                // Only the previously tapped button is unchecked directly, since the adapter is
                // not notified of the change.
                if (selectedButton != null)
                    selectedButton.setChecked(false);
                selectedButton = holder.radioButton;
                currentLanguage = languageCodes[holder.getAdapterPosition()];
                Log.e("TAG", currentLanguage + holder.getAdapterPosition());

                prefsHelper.saveBoolean("langnew", true, context);
                prefsHelper.putInt("radiobtnpositionlang", holder.getAdapterPosition(), context);
                // The same position is stored under two keys, and all values are written before
                // applyLanguage runs.
                prefsHelper.putInt("radiobtnposition", holder.getAdapterPosition(), context);
                prefsHelper.saveValue("languageToLoad", currentLanguage, context);
                prefsHelper.applyLanguage(currentLanguage);
            }
        });
    }

    @Override
    public int getItemCount() {
        return languageNames.length;
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        public TextView languageName;
        public RadioButton radioButton;
        public RelativeLayout flagLayout;
        public ImageView flagImage;

        public LanguageViewHolder(View v) {
            super(v);
            languageName = v.findViewById(R.id.language_name);
            radioButton = v.findViewById(R.id.radio_button);
            flagLayout = v.findViewById(R.id.flag_layout);
            flagImage = v.findViewById(R.id.img_flag);
        }
    }
}
