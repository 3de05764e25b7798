/*
 * Checks TabRogoHome's tab row. tabs() reads the texts of the TextViews inside the view's first
 * child, in order. addTab appends, or inserts at an index. addTabs, given a list or an array,
 * replaces every existing tab rather than adding to them.
 */
package pelnevex.ho.fti.iot.rogohome.view;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabRogoHomeTest {

    /**
     * Expects child 0 to be a ViewGroup holding one TextView per tab and nothing else.
     */
    private static List<String> tabs(TabRogoHome tabRogoHome) {
        ViewGroup row = (ViewGroup) tabRogoHome.getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void showsOneTextViewPerTabInOrder() {
        TabRogoHome tabRogoHome = new TabRogoHome(RuntimeEnvironment.getApplication());
        tabRogoHome.addTab("Nhạc");
        tabRogoHome.addTab(0, "Truyện");
        assertEquals(List.of("Truyện", "Nhạc"), tabs(tabRogoHome));
        tabRogoHome.addTabs(new ArrayList<>(List.of("Tin", "Thơ")));
        assertEquals(List.of("Tin", "Thơ"), tabs(tabRogoHome));
        tabRogoHome.addTabs(new String[]{"Sách"});
        assertEquals(List.of("Sách"), tabs(tabRogoHome));
    }
}
