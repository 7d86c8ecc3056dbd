package com.garvinor.core.res;

import com.garvinor.core.R;

/**
 * Ids de views padrão da biblioteca.
 */
public class Ids {

    /**
     * Same value as R.id.coreViewGroupAd, kept as a plain constant for app code.
     */
    public static final int coreViewGroupAd = R.id.coreViewGroupAd;
}
