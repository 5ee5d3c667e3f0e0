/*
 * Manages the text editor overlay and its TextSticker output. addText and editText set the editing
 * target and open the overlay; done reads the field, applies the chosen font, colour and size to a
 * TextDrawer, then either redraws the edited sticker or adds a new centred one through
 * ShowTextView. Font index, colour and the edited sticker are instance state kept between
 * openings, while the typeface list is static and shared by every instance. ShowTextView's canvas
 * must be set through setStickerCanvasView before anything appears, because each of its canvas
 * calls does nothing while that reference is null.
 */
package org.ixvoro.instatextview.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instatextview.R;
import org.ixvoro.instatextview.resource.FontManager;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.sys.stickerkit.callback.StickerData;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.text.TextDrawer;
import org.ixvoro.sys.text.draw.sticker.TextSticker;

/**
 * The text editor over a slide: a field for the text, a row of fonts (the static list the
 * application loads) and a row of colours. Done turns the text into a TextSticker on the sticker
 * canvas, or redraws the sticker being edited; tapping a selected text sticker on the canvas opens
 * it again.
 */
public class InstaTextView3 extends FrameLayout {

    /** Told about a text sticker put on the canvas or changed. */
    public interface OnAddTextListener {
        /**
         * Called after the edited sticker's drawer is changed and redrawn, with that same sticker.
         */
        void onTextUpdated(Sticker sticker);

        void onTextAdded(Sticker sticker);
    }

    /** Told when the editor closes. */
    public interface OnEditTextListener {
        /**
         * Called by the cancel button and also by done when the field is blank; onFinish follows
         * only an update or an add.
         */
        void onCancel();

        void onFinish();
    }

    /** The sticker type given to text stickers. */
    private static final int TEXT_TYPE = 2;

    /**
     * Shared by every instance; fontIndex and the font bar's children are positions in this list.
     */
    private static List<Typeface> tfList = new ArrayList<Typeface>();

    public static void setTfList(List<Typeface> list) {
        // A null list becomes an empty one, so the size checks and indexOf below never meet null.
        tfList = list != null ? list : new ArrayList<Typeface>();
    }

    private final ShowTextView showTextView = new ShowTextView();
    private final EditText editText;
    private final LinearLayout fontBar;
    private OnAddTextListener addTextListener;
    private OnEditTextListener editTextListener;
    /** The sticker being edited; null while a new text is written. */
    private TextSticker editing;
    /**
     * May point past the end after setTfList swaps in a shorter list; apply and buildFontBar
     * compare it with the size before using it.
     */
    private int fontIndex = 0;
    private int color = Color.WHITE;

    public InstaTextView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.insta_text_view3, this, true);
        editText = (EditText) findViewById(R.id.insta_text_edit);
        fontBar = (LinearLayout) findViewById(R.id.insta_text_fonts);
        findViewById(R.id.insta_text_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (editTextListener != null) {
                    editTextListener.onCancel();
                }
            }
        });
        findViewById(R.id.insta_text_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        buildColorBar((LinearLayout) findViewById(R.id.insta_text_colors));
        // Starts hidden; open and close switch the visibility.
        setVisibility(GONE);
    }

    public void setFinishAddTextCall(OnAddTextListener listener) {
        this.addTextListener = listener;
    }

    public void setFinishEditTextCall(OnEditTextListener listener) {
        this.editTextListener = listener;
    }

    public ShowTextView getShowTextView() {
        return showTextView;
    }

    /** Opens the editor empty, for a new text. */
    public void addText() {
        // fontIndex and color are not reset, so a new text takes the font and colour last chosen.
        editing = null;
        editText.setText("");
        open();
    }

    /** Opens the editor on the text of the sticker that draws this drawer. */
    public void editText(TextDrawer drawer) {
        // Null when no canvas sticker holds this exact drawer; done then makes a new sticker
        // instead of updating one.
        editing = showTextView.findSticker(drawer);
        editText.setText(drawer.getText());
        editText.setSelection(editText.length());
        color = drawer.getColor();
        // indexOf gives -1 for a typeface not in tfList, which Math.max turns into 0, the first
        // font.
        fontIndex = Math.max(0, tfList.indexOf(drawer.typeface));
        open();
    }

    /**
     * Puts a saved text back on the canvas with its saved placement (matrix values, identity when
     * absent) and returns its sticker.
     */
    public Sticker createTextSticker(TextDrawer drawer, float[] trans, float[] rotate, float[] scale) {
        TextSticker sticker = new TextSticker(TEXT_TYPE, drawer);
        showTextView.add(sticker, toMatrix(rotate), toMatrix(trans), toMatrix(scale));
        return sticker;
    }

    private static Matrix toMatrix(float[] values) {
        Matrix matrix = new Matrix();
        // Only a full 3x3 array of 9 values is used; null or any other length leaves the identity
        // matrix.
        if (values != null && values.length == 9) {
            matrix.setValues(values);
        }
        return matrix;
    }

    private void open() {
        // Rebuilt on each opening so the row matches the current tfList and marks the current
        // fontIndex.
        buildFontBar();
        setVisibility(VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void close() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        setVisibility(GONE);
    }

    /** Writes the field into a sticker; an empty field closes the editor like cancel. */
    private void done() {
        // Read before close hides the overlay.
        String text = editText.getText().toString();
        close();
        // Whitespace counts as empty: "   " trims to length 0, so no sticker is made.
        if (text.trim().length() == 0) {
            if (editTextListener != null) {
                editTextListener.onCancel();
            }
            return;
        }
        if (editing != null) {
            // Changes the existing drawer in place; redraw and then refresh make the canvas show
            // the new text.
            apply(editing.getText(), text);
            editing.redraw();
            showTextView.refresh();
            if (addTextListener != null) {
                addTextListener.onTextUpdated(editing);
            }
        } else {
            TextDrawer drawer = new TextDrawer(getContext(), text);
            apply(drawer, text);
            // Centred and, when wider than 80% of the canvas, shrunk to fit.
            TextSticker sticker = showTextView.addCentred(new TextSticker(TEXT_TYPE, drawer));
            if (addTextListener != null) {
                addTextListener.onTextAdded(sticker);
            }
        }
        if (editTextListener != null) {
            editTextListener.onFinish();
        }
    }

    private void apply(TextDrawer drawer, String text) {
        // Out of range, the drawer keeps whatever typeface it had.
        if (fontIndex < tfList.size()) {
            drawer.setTypeface(tfList.get(fontIndex));
            // The font's file goes with the text, so a saved text loads it again.
            FontManager fonts = new FontManager(getContext());
            // FontManager's entries are matched to tfList by position, so an index past its four
            // entries sets the typeface but no font source.
            if (fontIndex < fonts.getCount()) {
                drawer.setFontSource(fonts.getRes(fontIndex).getName(), fonts.getRes(fontIndex).getAssetPath(), 0);
            }
        }
        drawer.setColor(color);
        // Every apply resets the size to the dimension resource, also for an edited sticker.
        drawer.setTextSize(getResources().getDimension(R.dimen.insta_text_size));
        drawer.setText(text);
    }

    private void buildFontBar() {
        fontBar.removeAllViews();
        for (int i = 0; i < tfList.size(); i++) {
            final int index = i;
            TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.insta_text_font_item, fontBar, false);
            item.setTypeface(tfList.get(i));
            item.setSelected(i == fontIndex);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fontIndex = index;
                    // Unmarks every other item so only the tapped font stays selected.
                    for (int j = 0; j < fontBar.getChildCount(); j++) {
                        fontBar.getChildAt(j).setSelected(j == index);
                    }
                    editText.setTypeface(tfList.get(index));
                }
            });
            fontBar.addView(item);
        }
        if (fontIndex < tfList.size()) {
            // The field previews the chosen font and colour while typing.
            editText.setTypeface(tfList.get(fontIndex));
        }
        editText.setTextColor(color);
    }

    private void buildColorBar(LinearLayout colorBar) {
        TypedArray colors = getResources().obtainTypedArray(R.array.insta_text_colors);
        int size = getResources().getDimensionPixelSize(R.dimen.insta_text_swatch);
        for (int i = 0; i < colors.length(); i++) {
            // An entry that is not a colour falls back to white.
            final int swatch = colors.getColor(i, Color.WHITE);
            View item = new View(getContext());
            item.setBackgroundColor(swatch);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // A quarter of the swatch: 40 px swatches get 10 px gaps.
            lp.rightMargin = size / 4;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = swatch;
                    editText.setTextColor(swatch);
                }
            });
            colorBar.addView(item, lp);
        }
        // The TypedArray is given back once the colours are read.
        colors.recycle();
    }

    /**
     * Puts the text stickers on the sticker canvas and, as a StickerData listener of that canvas,
     * opens the editor when a text sticker that is already selected is touched again.
     */
    public class ShowTextView implements StickerData {
        private StickerCanvasView canvasView;
        /**
         * The sticker from the previous focus event, so a second touch on the same one can be told
         * apart.
         */
        private Sticker lastFocused;

        public void setStickerCanvasView(StickerCanvasView canvasView) {
            this.canvasView = canvasView;
        }

        void add(Sticker sticker, Matrix rotate, Matrix trans, Matrix scale) {
            if (canvasView != null) {
                canvasView.addSticker(sticker, rotate, trans, scale);
                canvasView.invalidate();
            }
        }

        /** Adds the sticker in the middle of the canvas, at most 80% of its width. */
        TextSticker addCentred(TextSticker sticker) {
            // With no canvas, or one not yet measured, the size is 0 and no shrinking happens.
            int width = canvasView != null ? canvasView.getWidth() : 0;
            int height = canvasView != null ? canvasView.getHeight() : 0;
            float k = 1f;
            // Example: canvas 1000 wide, sticker 900 wide exceeds 800, so k = 800/900 ≈ 0.889.
            if (width > 0 && sticker.getWidth() > width * 0.8f) {
                k = width * 0.8f / sticker.getWidth();
            }
            Matrix scale = new Matrix();
            scale.setScale(k, k);
            Matrix trans = new Matrix();
            // Continuing: x = (1000 − 900·0.889)/2 = 100; on a 1500 high canvas a 300 high sticker
            // becomes ≈267 high, y ≈ 617.
            trans.setTranslate((width - sticker.getWidth() * k) / 2f, (height - sticker.getHeight() * k) / 2f);
            add(sticker, new Matrix(), trans, scale);
            return sticker;
        }

        TextSticker findSticker(TextDrawer drawer) {
            if (canvasView != null) {
                for (Sticker sticker : canvasView.getStickers()) {
                    // Matched by identity of the drawer object, not by equal text.
                    if (sticker instanceof TextSticker && ((TextSticker) sticker).getText() == drawer) {
                        return (TextSticker) sticker;
                    }
                }
            }
            return null;
        }

        void refresh() {
            if (canvasView != null) {
                canvasView.invalidate();
            }
        }

        @Override
        public void onStickerChanged() {
        }

        @Override
        public void onStickerPicked(Sticker sticker) {
        }

        @Override
        public void onSelectionCleared() {
            // Forgetting the sticker makes the next focus count as a first touch.
            lastFocused = null;
        }

        @Override
        public void onTouchReleased() {
        }

        @Override
        public void onDeleteCurrent() {
            lastFocused = null;
        }

        @Override
        public void onStickerFocused(Sticker sticker) {
            // The first focus of a text sticker only records it; a second focus while it is still
            // the last one opens the editor.
            if (sticker instanceof TextSticker && sticker == lastFocused) {
                editText(((TextSticker) sticker).getText());
            }
            // Stored after the check, so the check always compares with the previous focus.
            lastFocused = sticker;
        }
    }
}
