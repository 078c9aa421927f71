package unnamed;

import android.os.Parcelable;

/** The type of the saved value read by AppUtils.getParcelableValue. */
public abstract class SavedParcel implements Parcelable {
}
