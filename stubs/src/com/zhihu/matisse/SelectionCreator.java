// Stand-in for the Matisse library (not served): only the members this app calls.
package com.zhihu.matisse;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.Set;

/**
 * Sets up the next picker; each call stores one setting in SelectionSpec.
 */
public final class SelectionCreator {

    private final SelectionSpec spec;

    SelectionCreator(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        spec = SelectionSpec.getCleanInstance();
        spec.mimeTypeSet = mimeTypes;
        spec.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        spec.capture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        spec.captureStrategy = captureStrategy;
        return this;
    }

    /**
     * The most items one pick may return.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        // Any count is stored here, where Matisse throws IllegalArgumentException for a value
        // below 1.
        spec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        // Any scale is kept here, where Matisse throws IllegalArgumentException for one outside
        // (0, 1].
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        spec.imageEngine = imageEngine;
        return this;
    }
}
