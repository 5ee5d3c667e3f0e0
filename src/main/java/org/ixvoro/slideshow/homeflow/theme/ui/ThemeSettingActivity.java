/*
 * Lists the downloaded themes in store order and lets the user reorder them by dragging a handle,
 * or delete them after a confirmation dialog. setupRecycler builds the adapter and an
 * ItemTouchHelper for vertical drags. It then asks ThemeFileCache for the full list
 * asynchronously, keeps only the downloaded themes and passes them through ThemeStore's sort
 * before handing them to the adapter. Each reorder or delete writes the names, in their current
 * order, as a JSON array through ThemeStore on FileCache.EXECUTOR. A delete also removes the
 * theme's files by uniqid, unless the theme's name matches the static currentThemeName.
 */
package org.ixvoro.slideshow.homeflow.theme.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.homeflow.FileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeStore;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowThemeUi;
import org.ixvoro.sys.onlineImage.ImageViewOnline;
import org.json.JSONArray;

public class ThemeSettingActivity extends AppCompatActivity implements IHomeFlowThemeUi {
    /**
     * Public and static. The delete confirmation compares it with a theme's name and refuses to
     * remove that theme.
     */
    public static String currentThemeName;
    /**
     * Kept in a field so startDrag can begin a drag when a handle is touched.
     */
    ItemTouchHelper itemTouchHelper;
    /**
     * Created in setupRecycler; the delete dialog also uses it to remove a theme's files.
     */
    private ThemeFileCache themeRepository;

    private void setupRecycler(RecyclerView recyclerView) {
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        final ThemeSettingActivity.ThemeListAdapter adapter = new ThemeSettingActivity.ThemeListAdapter();
        recyclerView.setAdapter(adapter);

        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag flags 3 are ItemTouchHelper.UP | DOWN (1 | 2) and the swipe flags are 0, so
                // rows can only be dragged up or down.
                return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // moveItem swaps the entries at the source and target positions and saves the new
                // order; returning true tells ItemTouchHelper the move took place.
                adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {
                //disable 'swipe to remove'
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        this.themeRepository = new ThemeFileCache(this);
        this.themeRepository.loadThemeListAsync(new ThemeFileCache.ThemeListListener() {
            @Override
            public void onListLoaded(List<Theme> list) {
                // A null or empty list leaves the adapter empty.
                if (list != null && list.size() != 0) {
                    // My themes are the downloaded ones of the store's list (a copy of it).
                    for (int i = list.size() - 1; i >= 0; i--) {
                        // Walking from the end means that removing index i does not shift the
                        // indexes still to be visited; for example, removing index 3 of 5 leaves
                        // indexes 0 to 2 where they were.
                        if (!themeRepository.isThemeDownloaded(list.get(i))) {
                            list.remove(i);
                        }
                    }
                    // ThemeStore.sortByStore receives the filtered list before the adapter gets
                    // it; saveThemes later writes the order this screen produces to the same
                    // ThemeStore.
                    ThemeStore.getInstance().sortByStore(ThemeSettingActivity.this, list);
                    adapter.addThemes(list);
                }
            }
        });

    }

    /**
     * Lets a touch on a row's drag handle start a drag at once through the shared ItemTouchHelper.
     */
    private void startDrag(ThemeListAdapter.ThemeItemViewHolder themeViewHolder) {
        itemTouchHelper.startDrag(themeViewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_theme_setting);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_themes);

        findViewById(R.id.imageview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeSettingActivity.this.finish();
            }
        });
        // The close button is wired first; setupRecycler then starts the asynchronous list load.
        setupRecycler(recyclerView);

    }

    @Override
    public void onUiEventA() {

    }

    @Override
    public void onUiEventB() {

    }

    @Override
    public void onUiEventC() {

    }

    @Override
    public void onUiEventD() {

    }

    @Override
    public void onUiEventE() {

    }

    @Override
    public void onUiEventF() {

    }

    /**
     * Owns the ordered theme list. Changes to it happen on the main thread, either in addThemes'
     * posted runnable or in touch and click handlers.
     */
    private class ThemeListAdapter extends RecyclerView.Adapter {
        private List<Theme> themes = new ArrayList();

        private ThemeListAdapter() {
        }

        /**
         * Copies the names in their current order on the calling thread, then writes the JSON
         * array text through ThemeStore on FileCache.EXECUTOR so the write happens off the main
         * thread. An exception while the array is being built is printed and logged, and nothing
         * is saved.
         */
        private void saveThemes() {
            try {
                List<String> names = new ArrayList<>();
                for (Theme theme : this.themes) {
                    names.add(theme.name);
                }

                final JSONArray json = new JSONArray(names);
                FileCache.EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        ThemeStore.getInstance().saveThemeStore(ThemeSettingActivity.this, json.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("tag","c3");
            }
        }

        /**
         * Appends together with the notification, both posted to the main looper because the load
         * callback may arrive on another thread.
         */
        public void addThemes(final List<Theme> ts) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ThemeListAdapter.this.themes.addAll(ts);
                    ThemeListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * Out-of-range positions, including -1 from a holder that is no longer bound, are ignored
         * and nothing is saved.
         */
        public void moveItem(int src, int target) {
            if (src >= 0 && target >= 0 && src < this.themes.size() && target < this.themes.size()) {
                Collections.swap(this.themes, src, target);
                this.saveThemes();
            }
        }

        @Override
        public int getItemCount() {
            return this.themes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder avh, int i) {
            ThemeSettingActivity.ThemeListAdapter.ThemeItemViewHolder vh = (ThemeSettingActivity.ThemeListAdapter.ThemeItemViewHolder) avh;
            vh.titleView.setText(themes.get(i).name);
            // The thumbnail comes from the theme's icon URL, unlike the library grid, which uses
            // the image field.
            vh.thumbView.setImageBitmapFromUrl(themes.get(i).icon);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with a null parent, so the layout params on the item's root in XML are not
            // applied.
            return new ThemeSettingActivity.ThemeListAdapter.ThemeItemViewHolder(View.inflate(ThemeSettingActivity.this, R.layout.item_theme_setting, null));
        }

        private class ThemeItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageViewOnline thumbView;
            private ImageView dragHandle;
            private ImageView deleteButton;

            public ThemeItemViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.textview_theme_title);
                this.thumbView = itemView.findViewById(R.id.imageview_theme_thumb);
                this.dragHandle = itemView.findViewById(R.id.imageview_drag_handle);
                this.deleteButton = itemView.findViewById(R.id.imageview_theme_delete);
                // Any touch event on the handle, including the first down event, starts the drag
                // and is consumed.
                this.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ThemeSettingActivity.this.startDrag(ThemeItemViewHolder.this);
                        return true;
                    }
                });
                this.deleteButton.setOnClickListener(new View.OnClickListener() {
                    private void showDeleteDialog() {
                        final AlertDialog dialog = (new AlertDialog.Builder(ThemeSettingActivity.this)).create();
                        View dialogView = View.inflate(ThemeSettingActivity.this, R.layout.dialog_theme_delete, null);
                        dialogView.findViewById(R.id.button_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialogView.findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read when OK is pressed, not when the dialog
                                // opened.
                                int pos = ThemeItemViewHolder.this.getAdapterPosition();
                                Theme theme = ThemeListAdapter.this.themes.get(pos);
                                // For the theme whose name equals currentThemeName, only a toast
                                // appears; the row and its files stay.
                                if (!TextUtils.isEmpty(currentThemeName) && currentThemeName.equals(theme.name)) {
                                    ToastUtils.showToastText(ThemeSettingActivity.this, "Sorry,The effect is being used!", Toast.LENGTH_SHORT);
                                } else {
                                    // The entry leaves the list before the removal is announced.
                                    // The shorter order is then saved, and the theme's files are
                                    // deleted by uniqid.
                                    ThemeListAdapter.this.themes.remove(pos);
                                    ThemeListAdapter.this.notifyItemRemoved(pos);
                                    ThemeListAdapter.this.notifyItemRangeChanged(0, ThemeListAdapter.this.themes.size() - 2);
                                    ThemeListAdapter.this.saveThemes();
                                    ThemeSettingActivity.this.themeRepository.deleteTheme(theme.uniqid);
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // Set on the window after show(), once the AlertDialog has built its own
                        // content, so the custom layout replaces it.
                        dialog.getWindow().setContentView(dialogView);
                    }

                    @Override
                    public void onClick(View v) {
                        this.showDeleteDialog();
                    }
                });
            }
        }
    }
}
