// Stands in for the blur transformation of glide-transformations (named a_2 by the app), for Glide 3.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class a_2 extends BitmapTransformation {
    private final int radius;
    private final int sampling;

    /** Blurs with the given radius after shrinking the image by sampling. */
    public a_2(Context context, int radius, int sampling) {
        super(context);
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // three box blurs in each direction come close to a gaussian blur
        int[] buffer = new int[pixels.length];
        // glide-transformations blurs with RenderScript or a stack blur instead, so for the same
        // radius the pixels here differ somewhat from the library's.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        if (small != toTransform) {
            small.recycle();
        }
        return result;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one direction: lines are
     * lineStep apart in the array, pixels of a line step apart.
     */
    private void boxBlur(int[] in, int[] out, int lineLength, int lines, int step, int lineStep) {
        int r = Math.min(radius, lineLength - 1);
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0, count = 0;
            for (int i = 0; i <= r; i++) {
                int c = in[start + i * step];
                a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
                count++;
            }
            for (int i = 0; i < lineLength; i++) {
                out[start + i * step] = ((a / count) << 24) | ((red / count) << 16) | ((green / count) << 8) | (blue / count);
                int add = i + r + 1;
                if (add < lineLength) {
                    int c = in[start + add * step];
                    a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
                    count++;
                }
                int remove = i - r;
                if (remove >= 0) {
                    int c = in[start + remove * step];
                    a -= c >>> 24; red -= (c >> 16) & 0xff; green -= (c >> 8) & 0xff; blue -= c & 0xff;
                    count--;
                }
            }
        }
    }

    @Override
    public String getId() {
        // The library's id begins with BlurTransformation instead, so Glide caches results from
        // this stub under different keys.
        return "a_2(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
