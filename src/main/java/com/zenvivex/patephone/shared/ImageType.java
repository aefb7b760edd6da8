/*
 * Fixed set of image type constants, declared as plain enum values without data.
 */
package com.zenvivex.patephone.shared;

public enum ImageType {
    card_1242,
    image_1242,
    image_750,
    image_640,
    image_320,
    image_240,
    image_180,
    image_120,
    image_90,
}
