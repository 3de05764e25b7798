/*
 * Shows a list of guide entries, each drawn as an icon and a label from one row layout. The
 * entries are RogoBabyGuide objects. This is an inner class, so it needs an instance of this view,
 * and the createGuide methods let callers build entries before passing them to setItems or
 * addItem.
 */
package pelnevex.ho.fti.iot.rogobaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import pelnevex.ho.fti.iot.rogobaby.R;

public class RecycleViewRogoBabyGuide extends IRecycleView<RecycleViewRogoBabyGuide.RogoBabyGuide> {

    public RecycleViewRogoBabyGuide(Context context) {
        super(context);
    }

    public RecycleViewRogoBabyGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleViewRogoBabyGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getItemLayoutId(int itemViewType) {
        return R.layout.vh_baby_guide;
    }

    @Override
    protected int getItemViewType(int position) {
        // Only one row type exists, so getItemLayoutId can ignore its argument.
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(View view, int itemViewType) {
        return new BabyGuideVh(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BabyGuideVh babyGuideVh = (BabyGuideVh) holder;
        RogoBabyGuide guide = getItem(position);
        // resIdIcon is passed straight to setImageResource, so it must name a drawable resource.
        babyGuideVh.imageView.setImageResource(guide.getResIdIcon());
        babyGuideVh.label.setText(guide.getLabel());
    }

    /**
     * RogoBabyGuide is a non-static inner class, so it can only be built through an instance of
     * this view. This method supplies that instance.
     */
    public RogoBabyGuide createGuide(String label, int resIdIcon) {
        return new RogoBabyGuide(label, resIdIcon);
    }

    public RogoBabyGuide createGuide(@StringRes int strRes, int resIdIcon) {
        // The string resource is resolved once, with this view's context, when the entry is built.
        // From then on the label is a fixed string and will not follow a later change of locale.
        return new RogoBabyGuide(getContext().getString(strRes), resIdIcon);
    }

    /**
     * Guides that are equal only by reference count as different in addItem, because equals is not
     * overridden here.
     */
    public class RogoBabyGuide {
        private String label;
        private int resIdIcon;

        public RogoBabyGuide(String label, int resIdIcon) {
            this.label = label;
            this.resIdIcon = resIdIcon;
        }

        public String getLabel() {
            return label;
        }

        /**
         * This only changes the object; it does not call invalideItems, so a row already drawn
         * keeps its old text until it is bound again.
         */
        public void setLabel(String label) {
            this.label = label;
        }

        public int getResIdIcon() {
            return resIdIcon;
        }

        public void setResIdIcon(int resIdIcon) {
            this.resIdIcon = resIdIcon;
        }
    }

    private class BabyGuideVh extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView label;

        public BabyGuideVh(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_guide);
            label = itemView.findViewById(R.id.label_guide);
        }
    }
}
