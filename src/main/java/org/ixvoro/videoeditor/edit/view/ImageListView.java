/*
 * Shows the slideshow's resources as a draggable thumbnail grid with a count label, an add button
 * and a three-state select button, and reports user actions to an ImageListViewListener.
 * setInputOperator gives the ImageListAdapter its SlideshowManager source; until then thumbnail
 * requests, drag swaps and count updates do nothing. Thumbnails come from the manager's loader,
 * either from its cache or loaded on request, and are applied through the handler to the ImageView
 * tagged with "ImageListView" plus the resource id. A drag swap is forwarded to moveRes, and the
 * grid refreshes when the move finishes. A tap sets itemClicked so that the next setCurSelect call
 * is skipped instead of scrolling and reselecting.
 */
package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.image.ImageRequest;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.edit.view.DragGridView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.R;

public class ImageListView extends LinearLayout {

	private DragGridView gridView;
    private TextView countText;
	private ImageListAdapter adapter;
	private ImageListViewListener listener;
	private Context context;
	/**
	 * Source of the resources, their count, order and thumbnail loader; null until
	 * setInputOperator, and each use below checks for null first.
	 */
	private SlideshowManager inputOperator = null;
	private boolean multiSelect = false;
	/**
	 * True only in the select button's third state, after every item was selected; it decides
	 * whether the next press cancels or selects all.
	 */
	private boolean allSelected = false;
	private Button selectButton = null;
    /**
     * Handler() binds to the Looper of the thread that constructs this view, so the runnables
     * posted through it run on that thread.
     */
    Handler handler = new Handler();
    /**
     * Set by each grid tap and consumed by the next setCurSelect call, which then returns without
     * scrolling or changing the selection.
     */
    private boolean itemClicked = false;

	public ImageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// ListView初始化
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with attachToRoot true, so the ids looked up below are children of this view.
		l.inflate(R.layout.view_image_list, this, true);
		gridView = (DragGridView) findViewById(R.id.imagelist_grid);
        countText = (TextView) findViewById(R.id.imagelist_count);
		findViewById(R.id.imagelist_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAddClick();
				}
			}
		});
		selectButton = (Button) findViewById(R.id.imagelist_select);
		selectButton.setText(this.context.getText(R.string.imagelist_select));
		// Each press advances a cycle: unselected to multi-select (label select-all), then to all
		// selected (label cancel), then back to unselected with the selection cleared.
		selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v != null) {
					if (v.isSelected()) {
						// The button is already selected, so this is the second or third press;
						// allSelected tells the two apart.
						if (allSelected) {
							allSelected = false;
							multiSelect = false;
							v.setSelected(false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setMultiSelect(false);
                                        adapter.clearSelection();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectButton != null) {
                                        selectButton.setText(context.getText(R.string.imagelist_select));
                                    }
                                }
                            });
						} else {
                            // allSelected changes only when the handler runs this runnable, not
                            // during the click itself.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    allSelected = true;
                                    multiSelect = true;
                                    if (adapter != null) {
                                        adapter.setMultiSelect(true);
                                        adapter.selectAll();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectButton != null) {
                                        selectButton.setText(context.getText(R.string.imagelist_cancel));
                                    }
                                }
                            });
						}
					} else {
                        // First press: the button's selected state changes at once, while the
                        // adapter and label change in the posted runnable.
                        v.setSelected(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                allSelected = false;
                                multiSelect = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                }
                                if (selectButton != null) {
                                    selectButton.setText(context.getText(R.string.imagelist_select_all));
                                }
                            }
                        });
					}
				}
			}
		});
		adapter = new ImageListAdapter(context);
		adapter.setListener(new ImageListAdapter.OnItemActionListener() {

			@Override
			public void onItemRemove(int position) {
				// The listener handles the deletion before the grid redraws, so the redraw
				// reflects it.
				if (listener != null) {
					listener.onItemDeleted(position);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onThumbNeeded(final InputRes res) {
				// Requests for resources the current manager no longer holds are ignored, as are
				// all requests while ResourceLoader.released is set.
				if (res != null && inputOperator != null && inputOperator.contains(res)) {
					// 检查缓存里面是否存在这个bitmap
					if (inputOperator.loader != null && !ResourceLoader.released) {
						// The loader's cache is keyed by the icon path; a missing or recycled
						// bitmap falls through to an asynchronous load.
						final Bitmap bitmap = inputOperator.loader.getCachedBitmap(res.getIconPath());
						if (bitmap != null && !bitmap.isRecycled()) {
							if (gridView != null && handler != null) {
                                // The tag lookup happens when the runnable runs; if no view with
                                // that tag is in the grid, findViewWithTag returns null and
                                // nothing is set.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gridView != null) {
                                            ImageView imageView = (ImageView) gridView.findViewWithTag("ImageListView" + res.id);
                                            // Recycled state is checked again because the bitmap
                                            // can be recycled between posting and running.
                                            if (!bitmap.isRecycled() && imageView != null) {
                                                imageView.setImageBitmap(bitmap);
                                            }
                                        }

                                    }
                                });

							}
                        } else {
						    // The callback's InputRes value, not res, picks the view that receives
						    // the bitmap.
						    inputOperator.loader.loadBitmap(context.getApplicationContext(), res, new ImageRequest.Callback2() {

                                @Override
                                public void onImageLoaded(final Bitmap bitmap, final InputRes value, String key) {
                                    if (bitmap != null && !bitmap.isRecycled() && value != null && gridView != null) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (gridView != null) {
                                                        ImageView imageView = (ImageView) gridView.findViewWithTag("ImageListView" + value.id);
                                                        if (!bitmap.isRecycled() && imageView != null) {
                                                            imageView.setImageBitmap(bitmap);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
					}
				}
			}
		});

		gridView.setAdapter(adapter);
		gridView.setOnChangeListener(new DragGridView.OnChangeListener() {

			@Override
			public void onTouchDown() {
				// Every touch-down on the grid is reported as a possible drag start.
				if (listener != null) {
					listener.onDragStart();
				}
			}

			@Override
            public void onItemSwitched(final int fromPosition, final int toPosition) {
				if (inputOperator == null) {
					return;
				}
				// Positions at or beyond the manager's count are dropped; with 5 resources
				// (indices 0 to 4), a swap to position 5 is ignored.
				int resCount = inputOperator.getResCount();
				if (toPosition >= resCount || fromPosition >= resCount) {
					return;
				}
                // The grid is refreshed only after moveRes reports onFinish, and that refresh is
                // posted to the handler.
                inputOperator.moveRes(fromPosition, toPosition, new SlideshowManager.Callback2() {
                    @Override
                    public void onFinish() {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
				// onDragFinished is sent right after moveRes returns, without waiting for
				// onFinish.
				if (listener != null) {
					listener.onDragFinished();
				}
			}

			@Override
			public void onDragEnd() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked = true;
                List<InputRes> mSelectionList = getSelectList();
				// Records whether the tapped item was in the selection before toggleSelect changes
				// it.
				boolean alSelect = false;
				if (adapter != null) {
					InputRes res = adapter.getItem(position);
					if (res != null && mSelectionList != null && mSelectionList.contains(res)) {
						alSelect = true;
					}
					adapter.toggleSelect(view, position);
				}
				if (listener != null) {
					// For an item that was already selected, the reported index is the manager's
					// index of the last entry in the selection read after the toggle; if that list
					// then ends with the resource at index 3, onItemSelected gets 3, not the
					// tapped position. With an empty list or no manager the tapped position is
					// reported.
					if (alSelect) {
						mSelectionList = getSelectList();
						if (mSelectionList != null && mSelectionList.size() > 0) {
							InputRes res = mSelectionList.get(mSelectionList.size() - 1);
							if (inputOperator != null && res != null) {
								int index = inputOperator.indexOf(res);
								listener.onItemSelected(index);
							} else {
								listener.onItemSelected(position);
							}
						} else {
							listener.onItemSelected(position);
						}
					} else {
						listener.onItemSelected(position);
					}
				}
			}
		});
	}

	public List<InputRes> getSelectList() {
		// Null only when there is no adapter; callers handle null as well as an empty list.
		if (adapter != null) {
			return adapter.getSelectedItems();
		}
		return null;
	}

	public void clearSelection() {
		if (adapter != null) {
			// The source is detached before clearing, so this empties the grid rather than only
			// the selection; setInputOperator must be called again to show items.
			adapter.setSource(null);
            adapter.notifyDataSetChanged();
            adapter.clear();
		}
	}

	public boolean isExpanded() {
		// Expanded state is the selected flag of the expand-flag view, or false if the layout has
		// no such view.
		View v = findViewById(R.id.imagelist_expand_flag);
		if (v != null) {
			return v.isSelected();
		}
		return false;
	}

	public void setMultiSelect(boolean isSelect) {
		if (adapter != null) {
			// Only passes the flag to the adapter's setShowDelete; the select button's selection
			// mode and allSelected are unaffected.
			adapter.setShowDelete(isSelect);
		}
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void updateCountText() {
        if (inputOperator != null && countText != null) {
            // The count string resource is a format pattern filled with the manager's resource
            // count.
            String formate = context.getString(R.string.imagelist_count_fmt);
            countText.setText(String.format(formate, inputOperator.getResCount()));
        }
	}

	public void setCurSelect(int index) {
        // A call right after a tap is consumed here, because the tap already changed the
        // selection.
        if (itemClicked) {
            itemClicked = false;
            return;
        }
        if (gridView != null) {
            // Offset 0 puts the item at the top edge of the grid.
            gridView.smoothScrollToPositionFromTop(index, 0);
        }
		if (adapter != null) {
			// selectPosition reports whether the selection changed; the grid is redrawn only then.
			boolean changed = adapter.selectPosition(index);
			if (changed) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void setExpandStatus(boolean isExpand) {
		// Sets the selected flag that isExpanded reads back.
		if (findViewById(R.id.imagelist_expand_flag) != null) {
			if (isExpand) {
				findViewById(R.id.imagelist_expand_flag).setSelected(true);
			} else {
				findViewById(R.id.imagelist_expand_flag).setSelected(false);
			}
		}
	}

	public void setImageListViewListener(ImageListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * onItemSelected receives either the tapped grid position or a manager index, as chosen in
	 * onItemClick.
	 */
	public interface ImageListViewListener {
		void onItemSelected(int index);

		void onItemDeleted(int index);

        void onDragStart();

        void onDragFinished();

		void onAddClick();
	}

	public void setInputOperator(SlideshowManager inputOperator) {
		// Replaces the source, redraws and updates the count; a null manager leaves the count text
		// as it was.
		this.inputOperator = inputOperator;
		if (adapter != null) {
			adapter.setSource(inputOperator);
            adapter.notifyDataSetChanged();
        }
        if (this.inputOperator != null) {
            String formate = context.getString(R.string.imagelist_count_fmt);
            countText.setText(String.format(formate, inputOperator.getResCount()));
        }
	}

}
