package app.lifecycle;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.g;

import app.lifecycle.b_2;

/** Creates a {@link b_2} for the owner and its view model store. */
public abstract class ViewModelFactory {
  /**
   * The owner must also be a ViewModelStoreOwner, or the cast throws ClassCastException.
   */
  public static b_2 create(g lifecycleOwner) {
    return new b_2(lifecycleOwner, ((ViewModelStoreOwner) lifecycleOwner).getViewModelStore());
  }
}
