/*
 * Supplies one shared dialog click listener whose onClick ignores the click. The private
 * constructor keeps instance as the only object.
 */
package com.zenvivex.patephone.infrastructure.ads;

import android.content.DialogInterface;

final class AdsManagerClickListener implements DialogInterface.OnClickListener {

    static final DialogInterface.OnClickListener instance = new AdsManagerClickListener();

    private AdsManagerClickListener() {

    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

    }
}
