/*
 * A Preference whose widget slot holds an ImageView. The bitmap kept in image is applied each time
 * the row is bound, and the summary and image setters can hold off the redraw.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.blespay.w38s.R;

/**
 * A preference row that shows an image beside its title and summary.
 */
public class ImagePreference extends Preference {
    private Bitmap image;

    public ImagePreference(Context context) {
        super(context);
        // The widget layout must contain an ImageView with id image, because onBindViewHolder
        // looks it up and casts it.
        setWidgetLayoutResource(R.layout.preference_image);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((ImageView) holder.findViewById(R.id.image)).setImageBitmap(image);
    }

    /**
     * With notify false only the field changes, and the row shows the new bitmap at its next bind.
     * This lets a caller change several things and notify once; a null image clears the view.
     */
    public void setImage(Bitmap image, boolean notify) {
        this.image = image;
        if (notify) {
            notifyChanged();
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public void setSummaryText(CharSequence text, boolean notify) {
        setSummary(text);
        if (notify) {
            notifyChanged();
        }
    }
}
