// Stand-in for android-gif-drawable's native decoder, which cannot load under Robolectric: a shadow,
// registered for every run in robolectric.properties, that lets GifImageView act as a plain ImageView.
package sombras;

import android.widget.ImageView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only shadow: makes GifImageView fall back to plain ImageView behaviour (no native GIF decoder). */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {
  @Implementation
  protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
    return false;
  }
}
