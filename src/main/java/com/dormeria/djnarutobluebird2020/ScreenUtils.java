package com.dormeria.djnarutobluebird2020;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean hasReferenceWidth(Context context) {
        return getReferenceWidth(context) > 0;
    }

    /** The width in pixels that the layout was made for. */
    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
