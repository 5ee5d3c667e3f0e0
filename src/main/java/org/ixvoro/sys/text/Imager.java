/*
 * Lays out and paints decorations around the text of a TextDrawer: a stretched background, images
 * beside each edge of the text, and an image scaled to the text's size. Callers add drawables,
 * then call updateBounds so that each one recomputes its drawRect from the drawer's current text,
 * bounds and paint and the union of those rects lands in bounds. drawAll then paints them in list
 * order, shifted by the given origin. Every drawable reads the same shared TextDrawer. Alpha is
 * kept on the local paint and pushed to each drawable.
 */
package org.ixvoro.sys.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.util.ScreenUtils;

public class Imager {
	private TextDrawer textDrawer;
    private Paint paint;
    public Rect bounds;
    public List<ImagerDrawable> drawables;

    public Imager(TextDrawer textDrawer) {
    	this.textDrawer = textDrawer;
        this.paint = new Paint();
        
        this.bounds = new Rect();
        this.drawables = new ArrayList<ImagerDrawable>();
    }
    
    /**
     * Recycles every drawable's bitmap and empties the list. The closing updateBounds then runs
     * over an empty list, so bounds becomes (0, 0, 0, 0).
     */
    public void releaseDrawables() {
    	if (drawables != null) {
        	for (ImagerDrawable drawable:drawables) {
        		drawable.recycle();
        	}
        }
        drawables.clear();
    	
    	updateBounds();
    }

    /**
     * Drawables are painted in list order, so earlier ones sit beneath later ones. Because the try
     * wraps the whole loop, an exception from one drawable skips all drawables after it for this
     * frame.
     */
    public void drawAll(Canvas canvas, int left, int top) {
    	if (drawables != null) {
            try {
                for (ImagerDrawable drawable : drawables) {
                	drawable.draw(canvas, left, top);
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getAlpha() {
        return paint.getAlpha();
    }
    
    public List<ImagerDrawable> getDrawables() {
        return drawables;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Only drawables already in the list receive the alpha. Ones added afterwards keep their own
     * alpha until setAlpha is called again.
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        
        for (ImagerDrawable drawable:drawables) {
           	drawable.setAlpha(alpha);
        }
    }
    
    /**
     * A null image is ignored rather than added.
     */
    public void addDrawable(ImageDrawable image){
    	
    	if(image != null){
    		drawables.add(image);
    	}
    }

    /**
     * Nulls are skipped. The background goes in first so that drawAll paints it under the edge
     * images.
     */
    public void addDrawables(StretchDrawable background, LeftDrawable left, TopDrawable top, RightDrawable right, BottomDrawable bottom) {
        if (background != null) {
            drawables.add(background);
        }
        if (left != null) {
            drawables.add(left);
        }
        if (top != null) {
            drawables.add(top);
        }
        if (right != null) {
            drawables.add(right);
        }
        if (bottom != null) {
            drawables.add(bottom);
        }
    }

    public void updateBounds() {
        if (drawables != null) {
            float minLeft = 0;
            float maxRight = 0;
            float minTop = 0;
            float maxBottom = 0;
            boolean seeded = false;
            try {
                // Layout is refreshed before the rect is read, so the bounds follow the current
                // text size and content.
                for (ImagerDrawable drawable : drawables) {
                    drawable.updateLayout();
                    // The first drawable seeds the edges, and later drawables only widen them.
                    // An empty list leaves bounds at (0, 0, 0, 0).
                    if (!seeded) {
                        minLeft = drawable.getDrawRect().left;
                        maxRight = drawable.getDrawRect().right;
                        minTop = drawable.getDrawRect().top;
                        maxBottom = drawable.getDrawRect().bottom;
                        seeded = true;
                    }
                    if (minLeft > drawable.getDrawRect().left) {
                        minLeft = drawable.getDrawRect().left;
                    }
                    if (maxRight < drawable.getDrawRect().right) {
                        maxRight = drawable.getDrawRect().right;
                    }
                    if (minTop > drawable.getDrawRect().top) {
                        minTop = drawable.getDrawRect().top;
                    }
                    if (maxBottom < drawable.getDrawRect().bottom) {
                        maxBottom = drawable.getDrawRect().bottom;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cast truncates toward zero, so an edge of -3.7 becomes -3 and 10.9 becomes 10.
            bounds.set((int) minLeft, (int) minTop, (int) maxRight, (int) maxBottom);
        }
    }

    /**
     * Base decoration. rect holds configuration values whose meaning depends on the subclass, and
     * drawRect holds the computed area relative to the text's top-left corner. The base
     * updateLayout does nothing, so drawRect stays as set.
     */
    public static class ImagerDrawable implements Parcelable {
        protected TextDrawer drawer;

        protected RectF rect;
        protected RectF drawRect;
        protected int offsetX;
        protected int offsetY;
        protected int paddingRight;
        protected int paddingBottom;
        protected int sourceWidth;
        protected int sourceHeight;
        public Drawable drawable;

        public ImagerDrawable() {
        }

        /**
         * Setting drawable to null afterwards makes later draw, setAlpha and recycle calls do
         * nothing.
         */
        public void recycle() {
        	if (drawable == null) {
        		return;
        	}
        	drawable.setCallback(null);
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
            }

            drawable = null;
        }

        public void draw(Canvas canvas, int offsetX, int offsetY) {
            // Nothing is drawn for empty text. Bounds are the drawRect shifted by the origin:
            // drawRect (-10, 0, 0, 20) at offset (100, 50) gives (90, 50, 100, 70).
            if ((canvas != null) && (drawable != null) && (drawRect != null) && (drawer.getText().length() != 0)) {
                drawable.setBounds((int) drawRect.left + offsetX, (int) drawRect.top + offsetY, (int) drawRect.right + offsetX, (int) drawRect.bottom + offsetY);
                drawable.draw(canvas);
            }
        }

        public void updateLayout() { }

        public RectF getDrawRect() {
            return drawRect;
        }
        
        public void setAlpha(int alpha) {
        	if(drawable != null){
        		drawable.setAlpha(alpha);
        	}
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them. The drawer and drawable
         * are not written, so a restored object has neither and draw skips it. The result is
         * always the base type.
         */
        protected static ImagerDrawable fromParcel(Parcel in) {
            ImagerDrawable parcelable = new ImagerDrawable();
            parcelable.rect = in.readParcelable(RectF.class.getClassLoader());
            parcelable.drawRect = in.readParcelable(RectF.class.getClassLoader());

            parcelable.offsetX = in.readInt();
            parcelable.offsetY = in.readInt();

            parcelable.paddingRight = in.readInt();
            parcelable.paddingBottom = in.readInt();

            parcelable.sourceWidth = in.readInt();
            parcelable.sourceHeight = in.readInt();

            return parcelable;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(rect, flags);
            out.writeParcelable(drawRect, flags);

            out.writeInt(offsetX);
            out.writeInt(offsetY);

            out.writeInt(paddingRight);
            out.writeInt(paddingBottom);

            out.writeInt(sourceWidth);
            out.writeInt(sourceHeight);
        }

        public static final Creator<ImagerDrawable> CREATOR = new Creator<ImagerDrawable>() {
            public ImagerDrawable createFromParcel(Parcel in) {
                return ImagerDrawable.fromParcel(in);
            }

            public ImagerDrawable[] newArray(int size) {
                return new ImagerDrawable[size];
            }
        };
    }

    /**
     * Fits the source image to the text box while keeping its aspect ratio. If the box is taller
     * than wide, the height is kept; otherwise the width is kept. Empty text leaves drawRect
     * unchanged.
     */
    public static class ImageDrawable extends ImagerDrawable {

    	@Override
    	public void updateLayout() {
    		if (drawer.getText().length() != 0) {
    			
    			int width = drawer.getBounds().width();
                int height = drawer.getBounds().height();
                
                // Example: bounds 200x100 and source 400x100 give aspect 4, so cheight becomes 200
                // / 4 = 50 and cwidth stays 200.
                float cwidth = width*1.0f;
                float cheight = height*1.0f;
                
                float dWidth = sourceWidth*1.0f;
                float dHeight = sourceHeight*1.0f;
                
                float imageAspect = dWidth*1.0f / dHeight*1.0f;
                
            	if(width < height){
            		cwidth = cheight*1.0f * imageAspect;
            	}else{
            		cheight = cwidth *1.0f / imageAspect*1.0f;
            	}
                
                // Source-pixel offsets and paddings are scaled by cwidth / dWidth and cheight /
                // dHeight. With the sizes above, both factors are 0.5, so offset (40, 10) and
                // padding (20, 10) give the rect (20, 5, 210, 50).
                RectF rect = new RectF( offsetX*cwidth*1.0f / dWidth*1.0f,
				                 		offsetY*cheight*1.0f / dHeight*1.0f,
				                 		(dWidth - paddingRight + offsetX)*cwidth*1.0f / dWidth*1.0f,
				                 		(dHeight - paddingBottom + offsetY)*cheight*1.0f / dHeight*1.0f);
                this.rect = rect;
                                          
    			// The right and bottom reduce to cwidth + rect.right and cheight + rect.bottom, so
    			// the example gives (20, 5, 410, 100).
    			drawRect.set(rect.left, rect.top, (cwidth + -rect.left + rect.right) + rect.left, (cheight + -rect.top + rect.bottom) + rect.top);
    		}
    	}

    }
    /**
     * Places a strip below the text. rect.left and rect.right are side insets, rect.top is the gap
     * below the text height, and rect.bottom is the strip height. Width 300, height 40 and rect
     * (10, 4, 6, 8) give (10, 44, 294, 52).
     */
    public static class BottomDrawable extends ImagerDrawable {
        @Override
        public void updateLayout() {
            float left = this.rect.left;
            float top = this.drawer.getBounds().height() + this.rect.top;
            float right = (this.drawer.getBounds().width() - this.rect.left - this.rect.right) + left;
            float bottom = this.rect.bottom + top;

            this.drawRect.set(left, top, right, bottom);
        }
    }

    public static class RightDrawable extends ImagerDrawable {
        /**
         * Only rect.left is converted from dip to pixels. The other three values are factors of
         * the paint's text size.
         */
        public RightDrawable(TextDrawer drawer, Drawable drawable, RectF rect) {
            this.drawer = drawer;
            this.drawable = drawable;
            this.rect = new RectF(ScreenUtils.dip2px(drawer.getContext(), rect.left), rect.top, rect.right, rect.bottom);
            this.drawRect = new RectF();
        }
        @Override
        public void updateLayout() {
            // getTextBounds gives a baseline-relative top, which is negative above the baseline.
            // Negating it yields the ascender height, used to line the image up with the text top.
            Rect textRect = new Rect();
            String text = this.drawer.getText();
            this.drawer.getPaint().getTextBounds(text, 0, text.length(), textRect);

            int textAscender = -textRect.top;
            // Example: text size 40, rect.right 0.5, rect.bottom 1.5 and rect.top 0.25 give dSize
            // 20, dWidth 30 and topPadding 10.
            float dSize = this.rect.right * this.drawer.getPaint().getTextSize();
            // rect.bottom scales the width relative to the height
            float dWidth = this.rect.bottom * dSize;
            float topPadding = this.rect.top * this.drawer.getPaint().getTextSize();
            float left = this.drawer.getBounds().width() + this.rect.left;

            // Continuing the example with ascender 30, bounds width 200 and rect.left 8 px gives
            // (208, 40, 238, 60). The left edge sits rect.left pixels past the text's right edge.
            this.drawRect.set(((int) left), ((int) topPadding + textAscender), ((int) (left + dWidth)), (textAscender + (int) (topPadding + dSize)));
        }
    }

    /**
     * Places a strip above the text that ends rect.top above the origin and is rect.bottom tall.
     * Width 300 and rect (10, 4, 6, 8) give (10, -12, 294, -4).
     */
    public static class TopDrawable extends ImagerDrawable {
        @Override
        public void updateLayout() {
            float left = this.rect.left;
            float top = -(this.rect.top + this.rect.bottom);
            float right = (this.drawer.getBounds().width() - this.rect.left - this.rect.right) + left;
            float bottom = this.rect.bottom + top;

            this.drawRect.set(left, top, right, bottom);
        }
    }

    public static class LeftDrawable extends ImagerDrawable {
        /**
         * As with RightDrawable, only rect.left is in dip. The rest are text-size factors.
         */
        public LeftDrawable(TextDrawer drawer, Drawable drawable, RectF rect) {
            this.drawer = drawer;
            this.drawable = drawable;
            this.rect = new RectF(ScreenUtils.dip2px(drawer.getContext(), rect.left), rect.top, rect.right, rect.bottom);
            this.drawRect = new RectF();
        }
        @Override
        public void updateLayout() {
            Rect textRect = new Rect();
            String text = this.drawer.getText();
            this.drawer.getPaint().getTextBounds(text, 0, text.length(), textRect);

            int textAscender = -textRect.top;
            float topPadding = this.rect.top * this.drawer.getPaint().getTextSize();
            float dSize = this.rect.right * this.drawer.getPaint().getTextSize();
            // rect.bottom scales the width relative to the height
            float dWidth = this.rect.bottom * dSize;
            float right = this.rect.left;

            // Mirror of RightDrawable: the image's right edge is at x = rect.left and it extends
            // dWidth to the left. The same example values give (-22, 40, 8, 60).
            this.drawRect.set(((int) (right - dWidth)), ((int) topPadding + textAscender), ((int) right), (textAscender + (int) (topPadding + dSize)));
        }
    }

    public static class StretchDrawable extends ImagerDrawable {
        /**
         * All four edges are converted from dip to pixels.
         */
        public StretchDrawable(TextDrawer drawer, Drawable drawable, Rect rect) {
            this.drawer = drawer;
            this.drawable = drawable;
            this.rect = new RectF(ScreenUtils.dip2px(drawer.getContext(), rect.left), ScreenUtils.dip2px(drawer.getContext(), rect.top), ScreenUtils.dip2px(drawer.getContext(), rect.right), ScreenUtils.dip2px(drawer.getContext(), rect.bottom));

            this.drawRect = new RectF();
        }
        @Override
        public void updateLayout() {
            if (drawer.getText().length() != 0) {
                // These reduce to the width plus rect.right and the height plus rect.bottom.
                // Bounds 200x40 with rect (-10, -5, 10, 5) px give (-10, -5, 210, 45), so negative
                // left and top values extend the background outward.
                float right = (this.drawer.getBounds().width() + -this.rect.left + this.rect.right) + this.rect.left;
                float bottom = (this.drawer.getBounds().height() + -this.rect.top + this.rect.bottom) + this.rect.top;

                this.drawRect.set(this.rect.left, this.rect.top, right, bottom);
            } else {
                // With empty text, a placeholder half as wide as it is tall is used instead. If 30
                // dp converts to 90 px, the rect is (0, 0, 45, 90).
                int size = ScreenUtils.dip2px(drawer.getContext(), 30.0f);
                this.drawRect.set(0, 0, size / 2, size);
            }
        }
    }
    
}
