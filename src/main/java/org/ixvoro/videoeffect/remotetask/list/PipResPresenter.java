/*
 * Loads PIP resources through PipLoader, keeps them in a list that mirrors the view's rows, and
 * persists their order as a semicolon-delimited name string through LocalPipLoader. release()
 * shows loading, clears the list and requests a load. onPipsLoaded() then applies the saved order,
 * shows the items and marks the row named by the activity intent's "used_name" extra. deleteItem()
 * and moveItem() change the list and rewrite the saved order, so the next load restores it. The
 * view's getContext() is cast to Activity, so the view must live in an Activity.
 */
package org.ixvoro.videoeffect.remotetask.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.pip.LocalPipLoader;
import org.ixvoro.pip.PipLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.pip.PIPRes;

public class PipResPresenter extends RemoteTaskPresenter implements PipLoader.PipLoadCallback {
    private final PipLoader pipLoader;
    /**
     * Indexes coming from the view are applied directly to this list, so it has to stay in the
     * same order as the adapter rows.
     */
    private ArrayList<PIPRes> items = new ArrayList<>();

    private Context context = null;
    public PipResPresenter(PipLoader pipLoader, RemoteTaskView taskView, Context context) {
        this.pipLoader = pipLoader;
        // The view's setPresenter attaches the view back to this presenter, so hasValue() checks
        // pass only after this call.
        taskView.setPresenter(this);
        this.context = context;
    }

    // The saved order has the form ";name1;name2;...;"
    private void restoreOrder(Context context, List<PIPRes> items) {

        if (context == null) {
            return;
        }

        String savedOrder = LocalPipLoader.getSortOrder(context);

        // null, ";" or ";;" carry no order, so the else branch saves the current order instead.
        if (savedOrder != null && savedOrder.length() > 2) {
            // Strips the outer delimiters, for example ";b;a;" becomes "b;a".
            savedOrder = savedOrder.substring(1, savedOrder.length() - 1);
            // A saved order holding only one name has no inner ";", so nothing is reordered and
            // nothing is saved.
            if (savedOrder.contains(";")) {
                String[] split = savedOrder.split(";");
                // Each saved name is swapped into its saved index. For example, with saved ";b;a;"
                // and items [a,b,c], "b" at 1 moves to 0 giving [b,a,c], then "a" is already at 1.
                // Names missing from the saved order end up wherever the swaps leave them.
                for (int index = 0; index < split.length; index++) {
                    // Saved names beyond the number of loaded items are ignored.
                    if (index >= items.size()) {
                        break;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getName().equals(split[index]) && index != i) {
                            Collections.swap(items, i, index);
                            break;
                        }
                    }
                }
            }
        } else{

            // No order was saved yet, so the loaded order becomes the saved one, for example [a,b]
            // is saved as ";a;b;".
            if (items == null || items.size() == 0) {
                return;
            }

            StringBuffer sb = new StringBuffer();
            for (PIPRes item : items) {
                sb.append(";");
                sb.append(item.getName());
            }

            sb.append(";");
            // Only the string ";;", from a single item with an empty name, fails this check and is
            // left unsaved.
            if (sb.length() > 2) {
                LocalPipLoader.saveSortOrder(context, sb.toString());
            }
        }
    }

    @Override
    public void onPipsLoaded(List<PIPRes> items) {

        if (!hasValue()) {
            return;
        }

        // Reorders the passed list in place before it is copied and shown, so the presenter list
        // and the rows match.
        restoreOrder(this.context, items);
        // release() cleared this list before loading, so after this it holds just the new items.
        this.items.addAll(items);
        getValue().showItems(items);

        Activity activity = (Activity) getValue().getContext();
        String usedRes = activity.getIntent().getStringExtra("used_name");

        if (!TextUtils.isEmpty(usedRes) && items.size() > 0) {
            // If no name matches, i ends at items.size(). For example, 3 items give
            // setSelected(3), a position no row has.
            int i = 0;
            for (; i < this.items.size() ; i++) {
                PIPRes pip = this.items.get(i);

                if (TextUtils.equals(usedRes, pip.getName())) {
                    break;
                }
            }

            getValue().setSelected(i);
        }
    }

    @Override
    public void release() {
        if (!hasValue()) {
            return;
        }
        getValue().showLoading();

        // Cleared before reloading so the new results are not appended to the old ones.
        items.clear();
        // Results come back through onPipsLoaded on this presenter.
        pipLoader.loadPips(getValue().getContext(), 1, this);
    }

    @Override
    public void deleteItem(int deleteIndex) {
        if (deleteIndex < 0 ) {
            return;
        }

        if (!hasValue()) {
            return;
        }

        Intent intent = ((Activity) getValue().getContext()).getIntent();
        String nameUsingPic = intent.getStringExtra("used_name");
        Log.i("result", "delete: " + nameUsingPic);

        // Indexes past the end, such as a stale position after an earlier delete, are ignored.
        if (items.size() > deleteIndex && deleteIndex >= 0) {
            PIPRes item = items.get(deleteIndex);
            // The resource currently in use cannot be deleted
            if (TextUtils.equals(nameUsingPic, item.getName())) {
                ToastUtils.showToastRes(getValue().getContext(), R.string.please_quit, Toast.LENGTH_SHORT);
                return;
            }
            // The resource is deleted before it leaves the list, and the view row is removed right
            // after to keep indexes aligned.
            item.delete();

            items.remove(deleteIndex);
            getValue().onItemRemoved(deleteIndex);

            // Rebuilds the order from the remaining items, for example ";a;c;". With no items left
            // only ";" is saved, which the next load treats as no saved order.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(";");

            for (PIPRes pip : items) {
                stringBuffer.append(pip.getName());
                stringBuffer.append(";");
            }

            LocalPipLoader.saveSortOrder(context, stringBuffer.toString());
        }
    }

    @Override
    public void stopView() {
        if (hasValue()) {
            getValue().reset();
        }
    }

    @Override
    public void moveItem(int startPosition, int endPosition) {
        // Both positions must be valid indexes or Collections.swap throws. The fragment calls this
        // for one adjacent pair at a time.
        Collections.swap(items, startPosition, endPosition);

        StringBuffer sb = new StringBuffer();
        sb.append(";");

        for (PIPRes item : items) {
            sb.append(item.getName());
            sb.append(";");
        }

        LocalPipLoader.saveSortOrder(context, sb.toString());
    }
}
