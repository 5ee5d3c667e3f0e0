/*
 * Fills its list once, in the constructor, from the manager's transitions whose group name
 * matches. Transitions the manager gains later do not appear here.
 */
package org.ixvoro.slideshow.trans;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The transitions of TransResManager's list that belong to one group, in list order. */
public class TransGroup {

    private final List<TransRes> resList = new ArrayList<>();

    public TransGroup(Context context, String groupName) {
        TransResManager manager = TransResManager.getInstance(context);
        for (int i = 0; i < manager.getCount(); i++) {
            TransRes res = manager.getByIndex(i);
            // TextUtils.equals treats two nulls as equal, so a null groupName collects the
            // transitions that have no group.
            if (TextUtils.equals(groupName, res.getGroupName())) {
                resList.add(res);
            }
        }
    }

    public List<TransRes> getResList() {
        return resList;
    }

    public TransRes getRes(int position) {
        // Positions out of range, negative ones included, give null instead of throwing.
        return position >= 0 && position < resList.size() ? resList.get(position) : null;
    }
}
