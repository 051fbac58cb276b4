// Stand-in for the image picker library's callback: onImagesChosen gets the picked images,
// onImagePath a short reason when the result holds none.
package com.imagepicker.api.core.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

public interface ImagePickCallback {

    void onImagePath(String reason);

    void onImagesChosen(List<ChosenImage> images);
}
