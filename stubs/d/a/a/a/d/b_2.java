// Stand-in for the horizontal list library's adapter-view base (shrunk name kept as its callers
// use it): a ViewGroup that shows an adapter and reports taps on its items. Written from its callers.
package d.a.a.a.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the horizontal list; subclasses lay the items out and call performItemClick on a tap.
 */
public abstract class b_2<T extends Adapter> extends ViewGroup {

    /**
     * Told about a tap on an item; position is the adapter position.
     */
    public interface d_2 {
        void a(b_2<?> parent, View view, int position, long id);
    }

    private d_2 onItemClickListener;

    public b_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(d_2 listener) {
        onItemClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        onItemClickListener.a(this, view, position, id);
        return true;
    }
}
