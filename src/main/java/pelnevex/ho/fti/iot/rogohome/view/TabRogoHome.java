/*
 * Shows a row of text tabs that can be scrolled sideways. The scroll view holds one horizontal
 * LinearLayout as its only child. tabTexts is the source of truth, and every change to it rebuilds
 * all tab views from scratch.
 */
package pelnevex.ho.fti.iot.rogohome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabRogoHome extends HorizontalScrollView {
    private LinearLayout linearLayout;
    /**
     * This initializer runs before any constructor body, so the list exists before init or addTab
     * is called.
     */
    private ArrayList<String> tabTexts = new ArrayList<>();

    public TabRogoHome(Context context) {
        super(context);
        init();
    }

    public TabRogoHome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabRogoHome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TabRogoHome(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        // LinearLayout is horizontal by default, so the tabs sit side by side.
        linearLayout = new LinearLayout(getContext());
        // A WRAP_CONTENT width lets the row grow wider than the view, which is what makes
        // scrolling possible.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(linearLayout, layoutParams);
    }

    public void addTab(int position, String tab) {
        // This throws IndexOutOfBoundsException unless 0 <= position <= size. For example, with
        // ["A","B"], addTab(1,"C") gives ["A","C","B"], and all three views are rebuilt.
        tabTexts.add(position, tab);
        initView();
    }

    public void addTab(String tab) {
        tabTexts.add(tab);
        initView();
    }

    public void addTabs(ArrayList<String> tabs) {
        // Despite its name, this method replaces the existing tabs rather than adding to them.
        tabTexts.clear();
        tabTexts.addAll(tabs);
        initView();
    }

    public void addTabs(String[] tabs) {
        tabTexts.clear();
        for (String tab : tabs) {
            tabTexts.add(tab);
        }
        initView();
    }

    private void initView() {
        // Old views are removed first. Without this, each rebuild would add a second copy of every
        // tab.
        linearLayout.removeAllViews();
        for (String text : tabTexts) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            linearLayout.addView(textView, params);
        }
    }
}
