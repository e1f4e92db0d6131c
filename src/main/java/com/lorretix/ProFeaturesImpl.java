package com.lorretix;

/** Free/community stub — Pro features are not available in this jar. */
public class ProFeaturesImpl implements ProFeatures {

    /**
     * Looked up by name in loadProFeatures. It keeps every other default.
     */
    @Override
    public boolean isPro() { return false; }
}
