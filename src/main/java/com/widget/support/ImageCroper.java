/*
 * Shows a bitmap scaled to fit the view and centred, dims everything outside a crop box, and lets
 * touches drag the box or resize it from its corners. Setting an image or resizing the view
 * recomputes the fitted image rectangle first and then resets the crop box inside it. Touch
 * handling sets a mode and records which pointer owns which role, and later move events use that
 * state to update the crop box. The box is kept in view coordinates, and getCropedImage maps it
 * back to bitmap pixels, scaling the result to the exact ratio size when a ratio is set.
 */
package com.widget.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.widget.Logger;
import com.widget.ViewHelper;

/**
 * 裁剪截图控件
 * onTouch 记录动作 判断状态
 * 重绘 浅色映射原图，深色映射按照画框操作
 */

public class ImageCroper extends View {

    /**
     * Owned by this view: it is recycled when replaced or disposed, so callers must not use a
     * bitmap after handing it over.
     */
    private Bitmap mBitmap;
    /**
     * Where the fitted bitmap sits in view coordinates; empty when there is no usable bitmap.
     */
    private Rect mImageRect = new Rect();
    /**
     * Crop box in view coordinates; onMove and onResize clamp it to stay inside mImageRect.
     */
    private Rect mCropRect = new Rect();
    /**
     * Both paints are static, so every instance shares them; onDraw resets style and colour before
     * each use for that reason.
     */
    private static Paint sPaintForImage = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static Paint sPaintForCropBox = new Paint();

    /**
     * Target crop size in pixels; 0 in both means free-form cropping.
     */
    private int mRatioW = 0;
    private int mRatioH = 0;

    /**
     * 普通
     */
    private static final int MODE_NORMAL = 0;
    /**
     * 移动
     */
    private static final int MODE_MOVE = 1;
    /**
     * 缩放
     */
    private static final int MODE_SCALE = 2;
    /**
     * 剪裁操作
     */
    private static final int MODE_RESIZE = 3;
    /**
     * 当前操作状态
     */
    private int mMode;

    /**
     * 最大支持点
     */
    private int mMaxResizePointer = 2;

    /**
     * 允许缩放范围
     */
    private final int sResizeDelta = 3 * ViewHelper.PX_DIP10;

    /**
     * 移动操作参数
     */
    private int mMovePointer = -1;
    /**
     * Pointer id holding each corner, indexed 0 LT, 1 RT, 2 RB, 3 LB; -1 means the corner is free.
     */
    private int[] mResizePointers = {-1, -1, -1, -1};
    /**
     * Last position handled in move mode, so repeated events at the same point do no work.
     */
    private int[] mMoveLocation = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * Finger offset from the crop box's top-left when a move began, so the box does not jump under
     * the finger.
     */
    private int[] mMoveStub = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * The rectangle the resizing fingers define, that is, the crop edges minus mResizeOffsets.
     */
    private Rect mResizeLocations = new Rect();
    /**
     * Gap between each crop edge and the finger that grabbed it; onResize adds it back so an edge
     * keeps its distance from the finger.
     */
    private Rect mResizeOffsets = new Rect();

    public ImageCroper(Context context) {
        super(context);
    }

    public ImageCroper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置剪裁比例
     */
    public void setRatio(int x, int y) {
        // Non-positive values are ignored. The crop box is not recomputed here, only at the next
        // setImage or size change, hence the log when a bitmap is already shown. Ratio mode allows
        // one corner finger at a time.
        if (x > 0 && y > 0) {
            mRatioW = x;
            mRatioH = y;
            mMaxResizePointer = 1;
            if (mBitmap != null) {
                Logger.e("ImageCroper setRatio not before bmp");
            }
        }
    }

    /**
     * 设置自由模式
     */
    public void setAutoRatio() {
        // Like setRatio, this leaves the current crop box as it is until the next image or size
        // change.
        mRatioW = mRatioH = 0;
        mMaxResizePointer = 2;
    }

    /**
     * 是否是有比例模式
     */
    public boolean hasRatio() {
        return mRatioW > 0 && mRatioH > 0;
    }

    public void setImage(Uri uri) {
        try {
            // A decode or open failure throws and leaves the current image in place; a null decode
            // result goes on to clear the image through setImage(Bitmap).
            setImage(BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(uri)));
        } catch (Exception ex) {
            // Ignored
        }
    }

    public void setImage(Bitmap bitmap) {
        // The previous bitmap is recycled before the new one is stored; null clears the image and
        // both rectangles.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;
        imageChanged();
    }

    /**
     * 获取剪裁图片
     * note：因为映射关系，显示和剪裁有1-2像素差
     */
    public Bitmap getCropedImage() {
        if (mBitmap != null && !mCropRect.isEmpty()) {
            // Display pixels per bitmap pixel. Example: a 2000x1000 bitmap shown 1000x500 at
            // (40,100) gives 0.5, so a box at (290,225) sized 500x250 maps to x=500, y=250,
            // w=1000, h=500.
            float scaleX = (float) mImageRect.width() / mBitmap.getWidth();
            float scaleY = (float) mImageRect.height() / mBitmap.getHeight();
            int x = Math.round((mCropRect.left - mImageRect.left) / scaleX);
            int y = Math.round((mCropRect.top - mImageRect.top) / scaleY);
            int w = Math.round(mCropRect.width() / scaleX);
            int h = Math.round(mCropRect.height() / scaleY);
            //宽高限制
            w = Math.min(w, mBitmap.getWidth() - x);
            h = Math.min(h, mBitmap.getHeight() - y);
            // Scales the whole bitmap so the crop region becomes exactly mRatioW x mRatioH, then
            // cuts that region. With ratio 400x200 and the example above, the bitmap becomes
            // 800x400 and the cut starts at (200,100). A region no larger than the ratio size is
            // returned unscaled.
            if (hasRatio() && w > mRatioW && h > mRatioH) {
                Bitmap bmp = Bitmap.createScaledBitmap(mBitmap, mRatioW * mBitmap.getWidth() / w, mRatioH * mBitmap.getHeight() / h, false);
                if (bmp != null) {
                    return Bitmap.createBitmap(bmp, x * bmp.getWidth() / mBitmap.getWidth(), y * bmp.getHeight() / mBitmap.getHeight(), mRatioW, mRatioH);
                }
                return null;
            }
            return Bitmap.createBitmap(mBitmap, x, y, w, h);
        }
        return null;
    }

    public void dispose() {
        // The field is not cleared; onDraw and refreshImageRect check isRecycled, so nothing is
        // drawn afterwards.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    private void imageChanged() {
        // The order matters: the crop box is derived from the image rectangle.
        refreshImageRect();
        initCropRect();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size change also resets the crop box, which discards any user adjustment.
        refreshImageRect();
        initCropRect();
    }

    /**
     * 原图区域
     */
    private void refreshImageRect() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            int vw = getWidth();
            int vh = getHeight();
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            // Fits the bitmap inside the view, keeps its aspect ratio and centres it.
            findFitRect(mImageRect, new Rect(0, 0, vw, vh), bw, bh, -1, true);
        } else {
            // No Bitmap
            mImageRect.setEmpty();
        }
    }

    /**
     * 剪裁区域
     */
    private void initCropRect() {
        if (!mImageRect.isEmpty()) {
            // Ratio mode starts with the largest box of that ratio centred in the image; free mode
            // starts with the middle half in each direction.
            if (hasRatio()) {
                //中间
                findFitRect(mCropRect, mImageRect, mRatioW, mRatioH, -1, true);
            } else {
                //1/4-3/4
                mCropRect.set(mImageRect.left + mImageRect.width() / 4,
                        mImageRect.top + mImageRect.height() / 4,
                        mImageRect.right - mImageRect.width() / 4,
                        mImageRect.bottom - mImageRect.height() / 4);
            }
        } else {
            mCropRect.setEmpty();
        }
    }

    /**
     * The anchor values 0 to 3 pin LT, RT, RB or LB; any other value centres. fitInner true fits
     * inside stubLocation, false covers it.
     */
    private void findFitRect(Rect output, Rect stubLocation, int imageWidth, int imageHeight, int anchor, boolean fitInner) {
        // output may be the same object as stubLocation, as in onResize: every set call evaluates
        // its arguments from the old values before writing.
        int sw = stubLocation.right - stubLocation.left;
        int sh = stubLocation.bottom - stubLocation.top;
        float stubRatio = (float) sw / sh;
        float imageRatio = (float) imageWidth / imageHeight;
        float scale;

        // Keeping the aspect ratio, fitting inside uses the smaller of the two scales and covering
        // uses the larger. Example: a 1080x1920 stub and a 2000x1000 image fit inside at scale
        // 0.54, giving 1080x540.
        if (stubRatio > imageRatio) {
            if (!fitInner) {
                scale = (float) sw / imageWidth;
            } else {
                scale = (float) sh / imageHeight;
            }
        } else {
            if (!fitInner) {
                scale = (float) sh / imageHeight;
            } else {
                scale = (float) sw / imageWidth;
            }
        }
        // Casting to int truncates, so the result can be a pixel smaller than the exact fit.
        int sfw = (int) (imageWidth * scale);
        int sfh = (int) (imageHeight * scale);
        switch (anchor) {
            case 0:
                //LT
                output.set(stubLocation.left, stubLocation.top, stubLocation.left + sfw, stubLocation.top + sfh);
                break;
            case 1:
                //RT
                output.set(stubLocation.right - sfw, stubLocation.top, stubLocation.right, stubLocation.top + sfh);
                break;
            case 2:
                //RB
                output.set(stubLocation.right - sfw, stubLocation.bottom - sfh, stubLocation.right, stubLocation.bottom);
                break;
            case 3:
                //LB
                output.set(stubLocation.left, stubLocation.bottom - sfh, stubLocation.left + sfw, stubLocation.bottom);
                break;
            default:
                //C
                int insetX = (sw - sfw) / 2;
                int insetY = (sh - sfh) / 2;
                output.set(stubLocation.left + insetX, stubLocation.top + insetY, stubLocation.right - insetX, stubLocation.bottom - insetY);
        }
    }

    /**
     * 改变操作
     */
    private void changeMode(int value) {
        // modeChanged runs only on a real change, so reentering the same mode keeps the tracked
        // pointers.
        if (mMode != value) {
            mMode = value;
            modeChanged(mMode);
        }
    }

    /**
     * 状态改变
     */
    private void modeChanged(int newMode) {
        // Going back to normal clears all move and resize tracking, so the next gesture starts
        // fresh.
        if (newMode == MODE_NORMAL) {
            mMovePointer = -1;
            mResizePointers[3] = -1;
            mResizePointers[2] = -1;
            mResizePointers[1] = -1;
            mResizePointers[0] = -1;
            mMoveLocation[1] = mMoveLocation[0] = mMoveStub[1] = mMoveStub[0] = Integer.MIN_VALUE;
            mResizeOffsets.setEmpty();
            mResizeLocations.setEmpty();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //PointerId 操作的屏幕标识 PointerCount 状态数量 PointerIndex 操作的状态下标
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                // A second finger can join only while idle or already resizing; a touch outside
                // the box starts nothing.
                if (mCropRect.contains(x, y) && (mMode == MODE_NORMAL || mMode == MODE_RESIZE)) {
                    // 角落区域为剪裁操作，其余为移动
                    if (((x < mCropRect.left + sResizeDelta || x > mCropRect.right - sResizeDelta) && (y < mCropRect.top + sResizeDelta || y > mCropRect.bottom - sResizeDelta))) {
                        if (x < mCropRect.left + sResizeDelta) {
                            if (y < mCropRect.top + sResizeDelta && addResizePointer(0, id, false)) {
                                saveResizeOffsets(0, x, y);

                            } else if (addResizePointer(3, id, false)) {
                                saveResizeOffsets(3, x, y);

                            }

                        } else if (y < mCropRect.top + sResizeDelta && addResizePointer(1, id, false)) {
                            saveResizeOffsets(1, x, y);

                        } else if (addResizePointer(2, id, false)) {
                            saveResizeOffsets(2, x, y);

                        }
                        // The mode switches to resize even if addResizePointer refused the corner.
                        changeMode(MODE_RESIZE);
                    } else if (mMode == MODE_NORMAL) {
                        mMovePointer = id;
                        mMoveStub[0] = x - mCropRect.left;
                        mMoveStub[1] = y - mCropRect.top;
                        changeMode(MODE_MOVE);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The last finger leaving, or a cancel, ends every operation at once.
                changeMode(MODE_NORMAL);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                // Only lifting the finger that owns the move ends it; other fingers are ignored.
                if (mMode == MODE_MOVE && id == mMovePointer) {
                    mMovePointer = -1;
                    changeMode(MODE_NORMAL);
                } else if (mMode == MODE_RESIZE) {
                    // Resizing ends only once no corner is held any more.
                    if (removeResizePointer(id)) {
                        changeMode(MODE_NORMAL);
                    }
                }
                break;
            }
        }
        // The return value decides whether the gesture is consumed: in normal mode it is false, so
        // a down outside the crop box does not claim later events.
        return onTouchEventInternal(event);
    }

    private void saveResizeOffsets(int pos, int x, int y) {
        // Each corner records offsets only for the two edges it controls; the other edges keep
        // earlier values or stay 0 after a reset.
        switch (pos) {
            case 0: {
                mResizeOffsets.left = mCropRect.left - x;
                mResizeOffsets.top = mCropRect.top - y;
                break;
            }
            case 1: {
                mResizeOffsets.right = mCropRect.right - x;
                mResizeOffsets.top = mCropRect.top - y;
                break;
            }
            case 2: {
                mResizeOffsets.right = mCropRect.right - x;
                mResizeOffsets.bottom = mCropRect.bottom - y;
                break;
            }
            case 3: {
                mResizeOffsets.left = mCropRect.left - x;
                mResizeOffsets.bottom = mCropRect.bottom - y;
                break;
            }
        }
        // Example: crop left 100 grabbed at x=110 gives an offset of -10 and a finger-rect left of
        // 110; a later finger at 150 puts the crop edge at 140.
        mResizeLocations.left = mCropRect.left - mResizeOffsets.left;
        mResizeLocations.right = mCropRect.right - mResizeOffsets.right;
        mResizeLocations.top = mCropRect.top - mResizeOffsets.top;
        mResizeLocations.bottom = mCropRect.bottom - mResizeOffsets.bottom;

    }

    private boolean addResizePointer(int pos, int id, boolean b) {
        if (pos < mResizePointers.length) {
            if (id >= 0) {
                // A corner can be taken only while both neighbouring corners are free, so two
                // fingers can hold only opposite corners.
                if (mResizePointers[(pos + 1) % 4] == -1 && mResizePointers[(pos + 3) % 4] == -1) {
                    int org = mResizePointers[pos];
                    mResizePointers[pos] = id;
                    int add = 0;
                    for (int i : mResizePointers) {
                        if (i != -1) {
                            ++add;
                        }
                    }
                    // Over the limit, the earlier holder is put back. Example: with 0 held, free
                    // mode accepts corner 2 (count 2), while ratio mode allows 1 and refuses it.
                    if (add <= mMaxResizePointer) {
                        return true;
                    }
                    mResizePointers[pos] = org;
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    private boolean removeResizePointer(int id) {
        // Returns true when no corner is held after removing id, including when id held no corner.
        boolean last = true;
        for (int i = 0; i < mResizePointers.length; ++i) {
            if (mResizePointers[i] == id) {
                mResizePointers[i] = -1;
            } else if (mResizePointers[i] != -1) {
                last = false;
            }
        }
        return last;
    }

    private boolean onTouchEventInternal(MotionEvent event) {
        switch (mMode) {
            case MODE_NORMAL: {
                return false;
            }
            case MODE_MOVE: {
                // Another finger may own the move, so the owner's index is looked up by id; if it
                // is gone the event is still consumed.
                int index = mMovePointer >= 0 ? event.findPointerIndex(mMovePointer) : -1;
                if (index >= 0) {
                    int x = (int) event.getX(index);
                    int y = (int) event.getY(index);
                    if (mMoveLocation[0] != x || mMoveLocation[1] != y) {
                        mMoveLocation[0] = x;
                        mMoveLocation[1] = y;
                        onMove(x, y);
                    }
                }
                return true;
            }
            case MODE_SCALE: {
                return true;
            }
            case MODE_RESIZE: {
                // Starts from the last finger rect, so corners with no finger in this event keep
                // their earlier positions.
                Rect rect = new Rect(mResizeLocations);
                int i = 0;
                int corner = mResizePointers.length;
                for (; i < mResizePointers.length; ++i) {
                    int id = mResizePointers[i];
                    int index = id >= 0 ? event.findPointerIndex(id) : -1;
                    if (index >= 0) {
                        int x = (int) event.getX(index);
                        int y = (int) event.getY(index);
                        switch (i) {
                            case 0: {
                                //LT
                                rect.left = Math.min(x, rect.right - 100);
                                rect.top = Math.min(y, rect.bottom - 100);

                                break;
                            }
                            case 1: {
                                //RT
                                rect.right = Math.max(x, rect.left + 100);
                                rect.top = Math.min(y, rect.bottom - 100);

                                break;
                            }
                            case 2: {
                                //RB
                                rect.right = Math.max(x, rect.left + 100);
                                rect.bottom = Math.max(y, rect.top + 100);

                                break;
                            }
                            case 3: {
                                //LB
                                rect.left = Math.min(x, rect.right - 100);
                                rect.bottom = Math.max(y, rect.top + 100);

                                break;
                            }
                        }
                        // When two corners are held, the higher index wins as the one that sets
                        // the anchor.
                        corner = i;
                    }
                }

                if (!mResizeLocations.equals(rect)) {
                    mResizeLocations.set(rect);
                    // 以对角为锚点
                    onResize(rect, (corner + 2) % 4);
                }
                return true;
            }
        }
        return false;
    }

    private void onResize(Rect rect, int anchor) {
        Rect org = new Rect(mCropRect);
        // Offsets turn finger edges back into crop edges, then each edge is clamped to the image.
        mCropRect.left = Math.max(rect.left + mResizeOffsets.left, mImageRect.left);
        mCropRect.right = Math.min(rect.right + mResizeOffsets.right, mImageRect.right);
        mCropRect.top = Math.max(rect.top + mResizeOffsets.top, mImageRect.top);
        mCropRect.bottom = Math.min(rect.bottom + mResizeOffsets.bottom, mImageRect.bottom);

        if (hasRatio()) {
            // In ratio mode the box is refitted to the ratio inside the clamped rect, pinned at
            // the anchor so the fixed corner does not move.
            findFitRect(mCropRect, mCropRect, mRatioW, mRatioH, anchor, true);
        }

        if (!org.equals(mCropRect)) {
            // Old and new boxes are repainted, each widened by 3 px, so the edge pixels of both
            // boxes are redrawn.
            org.inset(-3, -3);
            invalidate(org);
            org.set(mCropRect);
            org.inset(-3, -3);
            invalidate(org);
        }
    }

    private void onMove(int x, int y) {
        Rect org = new Rect(mCropRect);
        // The box keeps its size and its left is clamped between the image's left and right minus
        // the box width. Example: image 0..1000 with a 300-wide box limits left to 0..700.
        int left = Math.min(Math.max(x - mMoveStub[0], mImageRect.left), mImageRect.left + mImageRect.width() - mCropRect.width());
        int top = Math.min(Math.max(y - mMoveStub[1], mImageRect.top), mImageRect.top + mImageRect.height() - mCropRect.height());
        mCropRect.offsetTo(left, top);

        if (!org.equals(mCropRect)) {
            org.inset(-3, -3);
            invalidate(org);
            org.set(mCropRect);
            org.inset(-3, -3);
            invalidate(org);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // Thickness of the corner marks; each mark's arms are 4r long.
            int r = ViewHelper.PX_DIP10 / 3;

            if (!mImageRect.isEmpty()) {
                //原图
                canvas.drawBitmap(mBitmap, null, mImageRect, sPaintForImage);

                //映射
                if (!mCropRect.isEmpty()) {
                    int count = canvas.save();

                    sPaintForCropBox.setStyle(Paint.Style.FILL);
                    sPaintForCropBox.setARGB(150, 0, 0, 0);

                    // Top and bottom strips span the full image width, and the side strips fill
                    // only the band beside the box, so no area is darkened twice.
                    canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, sPaintForCropBox);
                    canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, sPaintForCropBox);

                    // When the box spans the full width, the side strips would be empty and are
                    // skipped.
                    if (mCropRect.left != mImageRect.left || mCropRect.right != mImageRect.right) {
                        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, sPaintForCropBox);
                        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, sPaintForCropBox);
                    }

                    // Green L-shaped marks are drawn only at the top-left and bottom-right
                    // corners.
                    sPaintForCropBox.setColor(0xff00ff00);
                    canvas.drawRect(mCropRect.left, mCropRect.top, mCropRect.left + r, mCropRect.top + 4 * r, sPaintForCropBox);
                    canvas.drawRect(mCropRect.left, mCropRect.top, mCropRect.left + 4 * r, mCropRect.top + r, sPaintForCropBox);
                    canvas.drawRect(mCropRect.right - 4 * r, mCropRect.bottom - r, mCropRect.right, mCropRect.bottom, sPaintForCropBox);
                    canvas.drawRect(mCropRect.right - r, mCropRect.bottom - 4 * r, mCropRect.right, mCropRect.bottom, sPaintForCropBox);

                    canvas.restoreToCount(count);
                }
            }
        }
    }
}
