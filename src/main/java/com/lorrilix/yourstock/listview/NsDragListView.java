/*
 * A ListView whose rows can be reordered by dragging. A press in a row that contains the drag icon
 * view, to the right of three quarters of the screen width, snapshots that row into a floating
 * ImageView added through the WindowManager. From then on, onTouchEvent moves the image on each
 * move event, scrolls the list while the finger is in the top or bottom third, and on release asks
 * the StockListAdapter to move the item from the press position to the drop position.
 * onInterceptTouchEvent sets the drag fields and the later touch handlers read them, so a drag is
 * in progress only while dragImage is non-null.
 */
package com.lorrilix.yourstock.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrilix.yourlondonstock.R;

import adapter.StockListAdapter;

import util.ScreenMetrics;

public class NsDragListView extends ListView {
	
    private int dragPosition;		/** position the dragged item is currently over*/

    private int downPosition;        /** position where the drag started*/

    private int itemOffsetY;        /** y offset of the touch point from the top of the dragged item*/

    private WindowManager windowManager;    /** windowManager*/
    private WindowManager.LayoutParams dragParams;    /** being dragged item displayed windows layoutParams*/

    private ImageView dragImage;    /** Drag items to display the image*/

    private int windowOffsetY;        /** offset between the view coordinates of the touch point and its screen coordinates*/

    private int upScrollBound;        /** drag the list up the range of rolling*/
    private int downScrollBound;    /** drag the list down the range of rolling*/

    private int scrollSpeed;        /** roll speed*/
    
    private int dragHandleWidth;

    public NsDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScreenMetrics sm = new ScreenMetrics(context);
        dragHandleWidth = (sm.width/4)*3;	// drag starts only in the right quarter of the row
    }

    /**
     * Places the image so its top matches the row's top in screen coordinates: touch y, minus the
     * touch's offset inside the row, plus the view-to-screen offset. FLAG_NOT_TOUCHABLE keeps the
     * floating image from taking touches, so the move events still reach this list.
     */
    private void startDrag(Bitmap bitmap, int y) {
        dragParams = new WindowManager.LayoutParams();
        dragParams.gravity = Gravity.TOP;
        dragParams.x = 0;
        dragParams.y = y - itemOffsetY + windowOffsetY;

        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragParams.windowAnimations = 0;        // clear the default animation of WindowManager's addView() and removeView()

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(imageView, dragParams);
        dragImage = imageView;
    }

    
    /**
     * Speed grows with the distance past a bound. With a height of 900 the bounds are 300 and 600,
     * so y = 100 gives 200/10+1 = 21 pixels and y = 700 gives -(101)/10 = -10. The dragged-over
     * row is then re-placed with its top shifted by that amount, which scrolls the list.
     */
    public void autoScroll(int y) {
        if (y < upScrollBound) {
            scrollSpeed = (upScrollBound - y)/10 + 1;
        } else if (y > downScrollBound) {
            scrollSpeed = - (y - downScrollBound + 1)/10;
        } else {
            scrollSpeed = 0;
        }

        // Adapter positions become child indexes by subtracting the first visible position; for
        // example, position 7 with 5 first visible is child 2. The row may be off screen, hence
        // the null check.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());

        if (null != view) {
            setSelectionFromTop(dragPosition, view.getTop() + scrollSpeed);
        }
    }

    public void updateDrag(int y) {
        // The image is not moved while its top would be above the list's top.
        if (null != dragImage && y - itemOffsetY >= 0) {
            dragParams.alpha = 0.5f;
            dragParams.y = y - itemOffsetY + windowOffsetY;
            windowManager.updateViewLayout(dragImage, dragParams);
        }

        // Only a y that falls on a row changes the target; gaps keep the last target found.
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;

        }

        autoScroll(y);
    }

    public void drop(int y) {

        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;
        }

        // Releasing above the first visible row or below the last visible row targets the first or
        // the last item of the whole adapter.
        if (y < getChildAt(0).getTop()) {
            dragPosition = 0;
        } else if (y > getChildAt(getChildCount() - 1).getBottom()) {
            dragPosition = getAdapter().getCount() - 1;
        }

        if (dragPosition < getAdapter().getCount()) {
            StockListAdapter adapter = (StockListAdapter) getAdapter();
            // moveItem receives the position where the press began and the final target.
            adapter.moveItem(downPosition, dragPosition);
        }
    }

    public void removeDragView() {
        if (null != dragImage) {
            windowManager.removeView(dragImage);
            dragImage = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();

            dragPosition = pointToPosition(x, y);
            downPosition = dragPosition;
            if (dragPosition == INVALID_POSITION) {
                return super.onInterceptTouchEvent(ev);
            }

            ViewGroup itemView = (ViewGroup)getChildAt(dragPosition - getFirstVisiblePosition());
            itemOffsetY = y - itemView.getTop();
            windowOffsetY = (int)(ev.getRawY() - y);

            View dragView = itemView.findViewById(R.id.ivStockDragIcon);
            // Both conditions must hold: the row has the drag icon, and x is past dragHandleWidth.
            // Otherwise no image is made and onTouchEvent leaves every event to ListView.
            if (null != dragView && x > dragHandleWidth) {
                itemView.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
                startDrag(bm, y);
                // The scroll bounds are the upper and lower thirds of the list height at the
                // moment the drag starts.
                upScrollBound = getHeight() / 3;
                downScrollBound = getHeight() * 2/3;
            }
        }

        // The decision to intercept is still left to ListView, even when a drag has started.
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Without a floating image or a valid press position, the event gets normal list handling.
    	if (null == dragImage || dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            int upY = (int)event.getY();
            // The image is removed before drop, so dragImage is null afterwards and later events
            // return to ListView.
            removeDragView();
            drop(upY);
            break;

        case MotionEvent.ACTION_CANCEL:
            removeDragView();
            break;

        case MotionEvent.ACTION_MOVE:
            int moveY = (int)event.getY();
            updateDrag(moveY);
            break;
        }
        // Events consumed during a drag are not passed to ListView, so the list does not scroll or
        // click on its own meanwhile.
        return true;
    }
}
