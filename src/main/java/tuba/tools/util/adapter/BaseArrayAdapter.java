/*
 * ArrayAdapter that passes its four arguments straight through and makes getContext public as
 * getAdapterContext.
 */
package tuba.tools.util.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    public BaseArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public Context getAdapterContext() {
        return getContext();
    }
}
