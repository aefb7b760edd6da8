/*
 * Picks which size of a book image to show for a view or for a pixel width. The View overload
 * finds the width, measuring the view itself when it has not been laid out yet, and hands it to
 * the width overload. That overload maps the width to an ImageType and looks the type up in the
 * list. If that type is absent, it retries with the next larger width, so the search climbs toward
 * the largest size.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.shared.ImageType;

import java.util.List;

/**
 * Util methods to work with Image objects
 */

public class ImageHelper {

    /**
     * Returns null when images is null or when no type along the fallback chain is in the list.
     */
    public static Image getImage(List<Image> images, View holder) {
        int holderWidth = holder.getMeasuredWidth();
        if (holderWidth == 0) {
            // view not rendered yet so getMeasuredWidth returns 0
            ViewGroup.LayoutParams params = holder.getLayoutParams();
            // A fixed size is measured exactly; match_parent and wrap_content leave it unspecified.
            holder.measure(measureSpec(params.width), measureSpec(params.height));
            // If the view still measures 0 wide, the width overload treats 0 as a request for
            // image_1242.
            holderWidth = holder.getMeasuredWidth();
        }
        return getImage(images, holderWidth);
    }

    /**
     * Turns a LayoutParams size into a MeasureSpec. MATCH_PARENT and WRAP_CONTENT are negative
     * constants, which is why the test is layoutSize >= 0.
     */
    private static int measureSpec(int layoutSize) {
        return layoutSize >= 0
                ? View.MeasureSpec.makeMeasureSpec(layoutSize, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Get image for a specific width
     * @param images list of the book images
     * @param width imageview width
     * @return chosen image
     */
    public static Image getImage(List<Image> images, int width) {
        if (images == null) {
            return null;
        }
        // Holds the width to retry with when the chosen type is missing, and -1 means no retry. It
        // starts at 120 for the smallest bucket, so a miss on image_90 falls back to image_120.
        int backupImageWidth = 120;
        ImageType imageType;
        // -1 asks for the card_1242 type and has no fallback.
        if (width == -1) {
            imageType = ImageType.card_1242;
            backupImageWidth = -1;
        } else {
            // 0 comes from a view that measured nothing and is handled like the widest bucket.
            if (width >= 1242 || width == 0) {
                imageType = ImageType.image_1242;
                backupImageWidth = -1;
            } else {
                if (width >= 750) {
                    imageType = ImageType.image_750;
                    backupImageWidth = 1242;
                } else {
                    if (width >= 640) {
                        imageType = ImageType.image_640;
                        backupImageWidth = 750;
                    } else {
                        if (width >= 320) {
                            imageType = ImageType.image_320;
                            backupImageWidth = 640;
                        } else {
                            if (width >= 240) {
                                imageType = ImageType.image_240;
                                backupImageWidth = 320;
                            } else {
                                if (width >= 180) {
                                    imageType = ImageType.image_180;
                                    backupImageWidth = 240;
                                } else {
                                    if (width >= 120) {
                                        imageType = ImageType.image_120;
                                        backupImageWidth = 180;
                                    } else {
                                        imageType = ImageType.image_90;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A retry goes back through this method with the next bucket's lower bound, so misses
        // chain upward. Width 300 picks image_240, then tries 320 (image_320), then 640, 750 and
        // 1242, and stops at image_1242, whose backup is -1.
        Image image = getImage(images, imageType);
        if (image == null && backupImageWidth != -1) {
            image = getImage(images, backupImageWidth);
        }
        return image;
    }

    /**
     * Get image for a specific type
     * @param images list of the book images
     * @param imageType image type
     * @return chosen image
     */
    public static Image getImage(List<Image> images, ImageType imageType) {
        if (images == null) {
            return null;
        }
        Image requestedImage = null;
        // If the list holds duplicates, the first image of a type wins. The result is null when no
        // image matches.
        for (Image image : images) {
            if (image.getType() == imageType) {
                requestedImage = image;
                break;
            }
        }
        return requestedImage;
    }

}
