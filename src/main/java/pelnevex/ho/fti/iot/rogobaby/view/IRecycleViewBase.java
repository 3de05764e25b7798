/*
 * A RecyclerView that lays out its rows vertically and installs its own adapter, which forwards
 * every adapter callback to abstract methods. A subclass therefore supplies counts, view types,
 * layouts and binding without writing an adapter. Each row is inflated from getItemLayoutId for
 * its view type and then given to the subclass's onCreateViewHolder. When the subclass's data
 * changes, it calls invalideItems so the rows are drawn again.
 */
package pelnevex.ho.fti.iot.rogobaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list with its own adapter, which asks the subclass for the count, the view type, the
 * row layout and the binding.
 */
public abstract class IRecycleViewBase extends RecyclerView {
    private Adapter<ViewHolder> adapter;

    public IRecycleViewBase(Context context) {
        super(context);
        // Every constructor runs init, so the view gets its layout manager and adapter whether it
        // is built in code or from XML.
        init();
    }

    public IRecycleViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IRecycleViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // false means not reversed, so item 0 is drawn at the top.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Passing the parent with attachToRoot false takes layout params from the list,
                // while the RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
                // The qualified this reaches the outer view's abstract method. An unqualified call
                // would resolve to the adapter's own method of the same name and recurse.
                return IRecycleViewBase.this.onCreateViewHolder(view, viewType);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                IRecycleViewBase.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemViewType(int position) {
                // Qualified for the same reason: inside the adapter, getItemViewType would call
                // itself.
                return IRecycleViewBase.this.getItemViewType(position);
            }

            @Override
            public int getItemCount() {
                return IRecycleViewBase.this.getItemCount();
            }
        };
        setAdapter(adapter);
    }

    public void invalideItems() {
        // Rebinds every visible row, with no per-item animation.
        adapter.notifyDataSetChanged();
    }

    protected abstract int getItemCount();

    protected abstract int getItemViewType(int position);

    protected abstract int getItemLayoutId(int itemViewType);

    protected abstract ViewHolder onCreateViewHolder(View view, int itemViewType);

    protected abstract void onBindViewHolder(ViewHolder holder, int position);
}
