package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Attribute tables read by the custom views.
 */
public final class AttrTables {

    private AttrTables() {
    }

    /**
     * Styleable arrays: index 0 flags, 1 heightRatio, 2 ratioViewId, 3 widthRatio.
     */
    public static final class Styleable {

        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
