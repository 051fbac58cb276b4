package app.photo.editor.resize;

/**
 * Holds the one ResizeTarget, so the model that EraserActivity initializes is the one that
 * CropBitmapLoader runs.
 */
public class ResizeTargetFactory {
    public static ResizeTarget instance;

    public static synchronized ResizeTarget getInstance() {
        if (instance == null) {
            instance = new ResizeTarget();
        }
        return instance;
    }
}
