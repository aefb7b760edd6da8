/*
 * Package-private abbr and name pair. Book compares abbr with the literals author, publisher and
 * reader.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
class Role implements Serializable {
    private static final long serialVersionUID = -8615614812971820022L;

    public String abbr;
    public String name;

}
