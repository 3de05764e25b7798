/*
 * Holds the rows of a list view as an ordered collection of items and answers the base class's
 * count request from it. Every change to the items ends with invalideItems, so subclasses only
 * have to bind rows.
 */
package pelnevex.ho.fti.iot.rogobaby.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;
import java.util.LinkedList;

public abstract class IRecycleView<E> extends IRecycleViewBase {
    /**
     * Created in init, after the super constructor returns, so it is still null while the base
     * constructor runs.
     */
    private LinkedList<E> items;

    public IRecycleView(Context context) {
        super(context);
        init();
    }

    public IRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        items = new LinkedList<>();
    }

    public void setItems(Collection<E> collection) {
        items.clear();
        items.addAll(collection);
        // The caller's collection is copied, so later changes to it are not seen here.
        invalideItems();
    }

    public Collection<E> getItems() {
        // Returns the live list, not a copy, so changes made through it skip invalideItems.
        return items;
    }

    public void addItem(E item) {
        // Matching uses equals. For example, with [a, b], adding b2 equal to b puts b2 at index 1
        // and the size stays 2.
        if (items.contains(item)) {
            items.set(items.indexOf(item), item);
        } else {
            items.add(item);
        }
        invalideItems();
    }

    public void clearItems() {
        items.clear();
        invalideItems();
    }

    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    protected int getItemCount() {
        // The null check covers the window before init has run and reports 0 rows then.
        return items != null ? items.size() : 0;
    }
}
