/*
 * Renders any drawable into a square ARGB bitmap whose side is the platform app icon size,
 * centering the image inside it.
 */
package com.py.chaos.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

public class IconUtils {

    public static Bitmap createIcon(Drawable icon, Context context) {
        Drawable drawable = icon;
        Resources resources = context.getResources();
        // The dimension is in pixels and truncated to int. It sets both the bitmap side and the
        // default drawn size.
        int iconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
        int iconHeight = iconSize;
        int iconWidth = iconSize;
        // A PaintDrawable is given the icon size as its intrinsic size and is drawn filling the
        // whole square, as are drawable types not handled here.
        if (drawable instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) drawable;
            painter.setIntrinsicWidth(iconSize);
            painter.setIntrinsicHeight(iconSize);
        } else if (drawable instanceof BitmapDrawable) {
            // Ensure the bitmap has a density.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // A bitmap without density is given the display's density, so its intrinsic size is
            // scaled for the screen.
            if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(resources.getDisplayMetrics());
            }

            iconWidth = drawable.getIntrinsicWidth();
            iconHeight = drawable.getIntrinsicHeight();
            // Unknown sizes, or an image narrower and taller than the icon, are stretched to fill
            // the square. Otherwise the longer side becomes the icon size and the other side is
            // scaled by the aspect ratio.
            if (iconWidth <= 0 || iconHeight <= 0 || (iconSize > iconWidth && iconSize < iconHeight)) {
                iconWidth = iconHeight = iconSize;
            } else {
                float ratio = 1.0f * iconWidth / iconHeight;
                if (iconWidth > iconHeight) {
                    iconWidth = iconSize;
                    // Example: icon size 48 and a 96x64 bitmap give ratio 1.5, so the drawn size
                    // is 48x32, and offsetY below becomes (48 - 32) / 2 = 8.
                    iconHeight = (int) (iconWidth / ratio);
                } else {
                    iconHeight = iconSize;
                    iconWidth = (int) (iconHeight * ratio);
                }

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        Rect rect = new Rect();
        rect.set(drawable.getBounds());

        int offsetX = (iconSize - iconWidth) / 2;
        int offsetY = (iconSize - iconHeight) / 2;
        drawable.setBounds(offsetX, offsetY, offsetX + iconWidth, offsetY + iconHeight);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }
}
