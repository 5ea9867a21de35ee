// Stand-in for the Matisse library (not served): only the members this app calls.
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

/**
 * The settings of the picker that opens next, filled in by SelectionCreator and read by
 * MatisseActivity.
 */
public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public Set<MimeType> mimeTypeSet = MimeType.ofImage();
    public boolean mediaTypeExclusive = true;
    public boolean showSingleMediaType = false;
    public boolean countable = false;
    public boolean capture = false;
    public CaptureStrategy captureStrategy;
    public int maxSelectable = 1;
    public float thumbnailScale = 0.5f;
    public int themeId = 0;
    public ImageEngine imageEngine;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new set of settings from the defaults.
     */
    public static SelectionSpec getCleanInstance() {
        INSTANCE.mimeTypeSet = MimeType.ofImage();
        INSTANCE.mediaTypeExclusive = true;
        INSTANCE.showSingleMediaType = false;
        INSTANCE.countable = false;
        INSTANCE.capture = false;
        INSTANCE.captureStrategy = null;
        INSTANCE.maxSelectable = 1;
        INSTANCE.thumbnailScale = 0.5f;
        // Matisse resets the theme to its own style and the engine to a Glide one, where here they
        // become 0 and null.
        INSTANCE.themeId = 0;
        INSTANCE.imageEngine = null;
        return INSTANCE;
    }
}
