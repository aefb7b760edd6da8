/*
 * Lets a fragment supply its styled title as a SpannableString.
 */
package com.zenvivex.patephone.shared;

import android.text.SpannableString;

public interface TitledFragment {
    SpannableString getTitle();
}
