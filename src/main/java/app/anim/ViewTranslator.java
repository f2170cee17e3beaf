package app.anim;

import android.view.View;

import app.transform.ViewTransformAnimation;

/**
 * Sets the horizontal translation of a view, through a {@link ViewTransformAnimation}
 * when {@code preHoneycomb} is set and directly on the view otherwise.
 */
public final class ViewTranslator {

  /**
   * @see View#setTranslationX(float)
   */
  public static void setTranslationX(View view, float translationX) {
    // View.setTranslationX exists only from API 11, so the flag sends older platforms through the
    // animation-based path.
    if (ViewTransformAnimation.preHoneycomb) {
      ViewTransformAnimation.getInstance(view).setTranslationX(translationX);
    } else {
      DefaultTranslator.setTranslationX(view, translationX);
    }
  }

  private static final class DefaultTranslator {

    static void setTranslationX(View view, float translationX) {
      view.setTranslationX(translationX);
    }
  }
}
