/*
 * View ID constants used with findViewById and as fragment containers. Most carry the video_sel_
 * prefix; message and spinnerImageView are the exceptions.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$id {
    public static final int message = 2131297306;
    public static final int spinnerImageView = 2131297642;
    /**
     * ChooseBarView1, btBack, btOK, container, listView1, tx_middle and tx_title are the IDs that
     * MultiVideoSelectorActivity reads.
     */
    public static final int video_sel_ChooseBarView1 = 2131297909;
    public static final int video_sel_ChooseScrollView1 = 2131297910;
    public static final int video_sel_FrameLayout1 = 2131297911;
    public static final int video_sel_btBack = 2131297912;
    public static final int video_sel_btNext = 2131297913;
    public static final int video_sel_btOK = 2131297914;
    public static final int video_sel_btRight = 2131297915;
    public static final int video_sel_checkBox1 = 2131297916;
    public static final int video_sel_container = 2131297917;
    public static final int video_sel_delete_icon = 2131297918;
    public static final int video_sel_gridView = 2131297919;
    public static final int video_sel_img = 2131297920;
    public static final int video_sel_imgView = 2131297921;
    public static final int video_sel_info = 2131297922;
    public static final int video_sel_item_icon = 2131297923;
    public static final int video_sel_layout_bottom = 2131297924;
    public static final int video_sel_linearLayout1 = 2131297925;
    public static final int video_sel_listView1 = 2131297926;
    public static final int video_sel_middlelayout = 2131297927;
    public static final int video_sel_piccontainer = 2131297928;
    public static final int video_sel_single_select_tools_bar = 2131297929;
    public static final int video_sel_single_selector_camera = 2131297930;
    public static final int video_sel_single_selector_gallery = 2131297931;
    public static final int video_sel_title = 2131297932;
    public static final int video_sel_topbar = 2131297933;
    public static final int video_sel_tx_middle = 2131297934;
    public static final int video_sel_tx_title = 2131297935;
    public static final int video_sel_video_img = 2131297936;

    private R$id() {
    }
}
