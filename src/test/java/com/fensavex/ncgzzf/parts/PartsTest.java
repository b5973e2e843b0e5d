/*
 * Robolectric tests of UI parts that need no network: the CustomDialog built by
 * CustomDilalogManager, the weighted TabLayout fed by an adapter, and the rows of
 * ChooseWegTransAdapter. Each test uses a bare AppCompatActivity only as a Context and drives the
 * views directly.
 */
package com.fensavex.ncgzzf.parts;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.adapter.ChooseWegTransAdapter;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;
import com.fensavex.ncgzzf.widget.CustomDialog;
import com.fensavex.ncgzzf.widget.CustomDilalogManager;
import com.garneren.library.views.tab.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsItsSetPartsHidesEmptyOnesAndReportsTheButton() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        // Records the DialogInterface button constant each click passes to the listener.
        DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);
        CustomDialog dialog = new CustomDilalogManager(activity).setTitle("提示").setMessage("确定缴费？")
                .setPostiveButton("确定", listener).setNegativeButton("取消", listener).custom();
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        assertEquals("提示", text(root, R.id.titleText));
        assertEquals("确定缴费？", text(root, R.id.msgText));
        // The neutral button was never set, so it is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.natureBtn).getVisibility());
        // Each button dismisses the dialog after reporting. The dialog is shown again before the
        // negative click.
        root.findViewById(R.id.postiveBtn).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        root.findViewById(R.id.nativeBtn).performClick();
        assertFalse(dialog.isShowing());

        // A dialog with only a neutral button hides the title, message, positive and negative
        // parts.
        CustomDialog bare = new CustomDilalogManager(activity).setNeutralButton("稍后", listener).custom();
        bare.show();
        root = bare.getWindow().getDecorView();
        for (int id : new int[]{R.id.titleText, R.id.msgText, R.id.postiveBtn, R.id.nativeBtn}) {
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
        }
        root.findViewById(R.id.natureBtn).performClick();
        assertFalse(bare.isShowing());
        // One constant per click, in the order the clicks were made.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL), clicks);
    }

    @Test
    public void tabLayoutWeighsItsTabsEquallyAndRebuildsOnChange() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array, so that the anonymous adapter can read a count the test changes
        // later.
        int[] count = {2};
        TabLayout tabs = new TabLayout(activity);
        TabLayout.Adapter adapter = new TabLayout.Adapter() {
            public int getCount() {
                return count[0];
            }

            public Object getItem() {
                return null;
            }

            public View getView(int position, ViewGroup parent) {
                TextView tab = new TextView(parent.getContext());
                tab.setText("tab" + position);
                return tab;
            }
        };
        tabs.setAdapter(adapter);
        assertEquals(2, tabs.getChildCount());
        count[0] = 3;
        // notifyDatSetChanged rebuilds the tabs from the adapter, growing them from 2 to 3.
        adapter.notifyDatSetChanged();
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("tab" + i, ((TextView) tabs.getChildAt(i)).getText().toString());
            // Every tab gets weight 1, so the tabs share the width equally.
            assertEquals(1f, ((LinearLayout.LayoutParams) tabs.getChildAt(i).getLayoutParams()).weight, 0f);
        }
    }

    /**
     * Amounts are built from strings, so their scale is kept: "128.50" is displayed as 128.50 and
     * the "0" fine stays 0.
     */
    private static PowerFeeEntity fee(String billKey, String name, String amount, String fine) {
        PowerFeeEntity e = new PowerFeeEntity();
        e.billKey = billKey;
        e.customerName = name;
        e.payAmount = new BigDecimal(amount);
        e.delayFine = new BigDecimal(fine);
        e.paymentDate = "2024-05";
        return e;
    }

    @Test
    public void billRowsLabelByTypeMaskTheNameAndReportTheCheckedRow() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PowerFeeEntity first = fee("0101202405000001", "赵敏", "128.50", "2.30");
        PowerFeeEntity second = fee("0101202405000002", "钱晓东", "56.00", "0");
        List<PowerFeeEntity> reported = new ArrayList<>();
        ChooseWegTransAdapter adapter = new ChooseWegTransAdapter(activity, Arrays.asList(first, second));
        adapter.setOnPowerFeeEntityChangedListener(reported::add);
        ListView parent = new ListView(activity);
        // The type picks the label prefix for the bill key: "1", "0" and "2" each give a different
        // one.
        adapter.setType("1");
        View row = adapter.getView(0, null, parent);
        assertEquals("客户编号：0101202405000001", text(row, R.id.chooseweg_item_numberlable));
        // The first character of the name is replaced by an asterisk. A three-character name keeps
        // its last two.
        assertEquals("姓名：*敏", text(row, R.id.chooseweg_item_name));
        assertEquals("128.50元", text(row, R.id.chooseweg_item_amount));
        assertEquals("(含2.30元滞纳金)", text(row, R.id.chooseweg_item_zhina));
        assertEquals("账期：2024-05", text(row, R.id.chooseweg_item_billdate));
        // Rendering row 0 already reports first, before any click, so that row starts out
        // selected.
        assertEquals(Arrays.asList(first), reported);

        adapter.setType("0");
        row = adapter.getView(1, null, parent);
        assertEquals("水户号：0101202405000002", text(row, R.id.chooseweg_item_numberlable));
        assertEquals("姓名：*晓东", text(row, R.id.chooseweg_item_name));
        // Clicking the radio on row 1 reports second.
        row.findViewById(R.id.radioBtn).performClick();
        assertEquals(Arrays.asList(first, second), reported);
        adapter.setType("2");
        row = adapter.getView(0, null, parent);
        assertEquals("用户号：0101202405000001", text(row, R.id.chooseweg_item_numberlable));
        // Only one row stays checked: after the click, row 0 is unchecked and row 1 is checked.
        assertFalse(((RadioButton) row.findViewById(R.id.radioBtn)).isChecked());
        assertTrue(((RadioButton) adapter.getView(1, null, parent).findViewById(R.id.radioBtn)).isChecked());
    }
}
