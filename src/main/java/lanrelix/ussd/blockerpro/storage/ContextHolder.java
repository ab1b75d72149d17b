/*
 * Keeps the Context given at construction; the class adds no behaviour.
 */
package lanrelix.ussd.blockerpro.storage;

import android.content.Context;

public class ContextHolder {
    Context context;

    public ContextHolder(Context c) {
        this.context = c;
    }
}
