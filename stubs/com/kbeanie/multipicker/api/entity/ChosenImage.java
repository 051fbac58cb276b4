// Stand-in for the image picker library's ChosenImage: the chosen image's Uri and, when it can be
// resolved, its file path.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {

    private final String queryUri;
    private final String originalPath;

    public ChosenImage(String queryUri, String originalPath) {
        this.queryUri = queryUri;
        this.originalPath = originalPath;
    }

    public String getQueryUri() {
        return queryUri;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
