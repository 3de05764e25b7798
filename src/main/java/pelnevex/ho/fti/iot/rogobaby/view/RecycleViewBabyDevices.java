/*
 * Shows a list of BabyDevice items and sends a tapped row's device to a listener that can be set
 * at any time. Each row uses the same layout with one label. The base class builds a holder from
 * the inflated layout through onCreateViewHolder, then onBindViewHolder fills it from getItem.
 */
package pelnevex.ho.fti.iot.rogobaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pelnevex.ho.fti.iot.rogobaby.R;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;

public class RecycleViewBabyDevices extends IRecycleView<BabyDevice> {
    private RecycleViewBabyListener recycleViewBabyListener;

    public RecycleViewBabyDevices(Context context) {
        super(context);
    }

    public RecycleViewBabyDevices(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleViewBabyDevices(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecycleViewBabyListener(RecycleViewBabyListener recycleViewBabyListener) {
        this.recycleViewBabyListener = recycleViewBabyListener;
    }

    /**
     * The view type is ignored, since getItemViewType always returns 0.
     */
    @Override
    protected int getItemLayoutId(int itemViewType) {
        return R.layout.vh_dashboard_baby;
    }

    @Override
    protected int getItemViewType(int position) {
        // There is a single row type, so every holder can be reused for any position.
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(View view, int itemViewType) {
        return new BabyVh(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BabyVh.
        BabyVh babyVh = (BabyVh) holder;
        BabyDevice bd = getItem(position);
        // The listener is read when the tap happens, not at bind time. A listener set after the
        // rows are drawn still gets taps. Rebinding a reused holder replaces its click handler, so
        // a tap reports the device now shown in the row.
        babyVh.itemView.setOnClickListener(v -> {
            if (recycleViewBabyListener != null)
                recycleViewBabyListener.onItemClick(bd);
        });
        babyVh.label.setText(bd.getLabel());
    }

    private class BabyVh extends RecyclerView.ViewHolder {
        TextView label;

        public BabyVh(View itemView) {
            super(itemView);
            // The label view is looked up once for each holder, so binds do not search the view
            // tree again.
            label = itemView.findViewById(R.id.label_rogo_baby);
        }
    }

    public interface RecycleViewBabyListener {
        void onItemClick(BabyDevice babyDevice);
    }
}
