/*
 * Bridges a Picasso load to a Chip: the image loads into a detached ImageView, and on success its
 * drawable becomes the chip icon, while a failure removes the icon.
 */
package com.w38s;

import android.widget.ImageView;

import com.google.android.material.chip.Chip;
import com.squareup.picasso.Callback;

class IconLoadCallback implements Callback {
    final Chip chip;
    final ImageView imageView;

    IconLoadCallback(Chip topMenuChip, ImageView target) {
        this.chip = topMenuChip;
        this.imageView = target;
    }

    @Override
    public void onError(Exception e) {
        chip.setChipIcon(null);
    }

    @Override
    public void onSuccess() {
        chip.setChipIcon(imageView.getDrawable());
    }
}
