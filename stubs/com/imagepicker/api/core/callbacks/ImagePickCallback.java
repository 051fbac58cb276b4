// Stand-in for the image picker library's callback: onImagesChosen gets the picked images,
// onError a short reason when the result holds none.
package com.imagepicker.api.core.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

public interface ImagePickCallback {

    void onError(String reason);

    void onImagesChosen(List<ChosenImage> images);
}
