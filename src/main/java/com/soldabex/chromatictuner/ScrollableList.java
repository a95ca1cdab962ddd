/*
 * Shows a vertical list of text items inside a rounded track, scrolled by dragging and flinging.
 * items holds every entry and visibleItems only the enabled ones, and every index used for
 * drawing, hit testing and selection refers to visibleItems. onTouchEvent turns touches into taps,
 * drags or horizontal swipes, and a fling runs an Android Scroller stepped by a daemon Timer every
 * 15 ms. Redraw requests and selections go out through a weakly held ScrollListener. init must run
 * before touches or drawing because it creates the Scroller and sizes rows; layout then supplies
 * the bounds.
 */
package com.soldabex.chromatictuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

public class ScrollableList
{
  public interface ScrollListener
  {
    void onInvalidate();
    void onItemSelected(int itemId);
  }
  
  protected Rect bounds = new Rect();
  protected RectF itemRect = new RectF();
  protected Rect contentRect = new Rect();
  protected Rect textBounds = new Rect();
  /**
   * Pixels of content hidden above the track top, kept between 0 and maxScroll by scrollTo.
   */
  protected int scrollOffset = 0;
  protected int maxScroll = 0;
  
  protected int itemHeight = 0;

  protected float strokeWidth = 1.0f;
  
  protected Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
  protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  protected int downX = 0;
  protected int downY = 0;

  protected boolean pressed = false;
  protected boolean swipeStarted = false;
  protected VelocityTracker velocityTracker = null;
  protected WeakReference<ScrollListener> listenerRef = null;
  protected boolean dragging = false;
  protected int touchSlop = 20;
  protected int startScroll = 0;
  protected float maxVelocity = 10.0f;
  protected int velocity = 0;
  protected int activePointerId = 0;
  protected Scroller scroller = null;

  protected class Item
  {
    protected String text = "";
    protected int id = 0;
    protected boolean enabled = true;
  }

  protected boolean compact = false;

  private java.util.Timer scrollTimer = null;  
  private java.util.ArrayList<Item> items = new java.util.ArrayList<Item>();
  private java.util.ArrayList<Item> visibleItems = new java.util.ArrayList<Item>();
  private int selectedIndex = -1;
  /**
   * Index into visibleItems of the highlighted row under the finger, or -1; a drag, a cancel or a
   * selection clears it.
   */
  private int touchedIndex = -1;

  protected float density = 1.0f;
  
  private int maxItemHeight = 24;
  
  public ScrollableList(ScrollListener listener) 
  {
    listenerRef = null;
    if(listener != null)
    {
      // Held weakly, so the list does not keep its listener alive; once the listener is collected,
      // notifications stop.
      this.listenerRef = new WeakReference<ScrollListener>(listener);
    }
  }

  private void reassignPointer(MotionEvent ev)
  {
      int pointerIndex = ev.getActionIndex();
      int pointerId = ev.getPointerId(pointerIndex);
      if (pointerId == activePointerId) 
      {
          // The tracked pointer was lifted: pick the other one.
          final int newIndex = pointerIndex == 0 ? 1 : 0;
          downX = (int) ev.getX(newIndex);
          downY = (int) ev.getY(newIndex);
          activePointerId = ev.getPointerId(newIndex);
          // Resetting the baseline to the current offset lets scrolling continue without a jump,
          // and clearing the tracker drops the lifted finger's speed.
          startScroll = scrollOffset;

          if(velocityTracker != null)
          {
            velocityTracker.clear();
          }
      }

  }

  private void updateScrollRange()
  {
    // Example: 10 rows of 40 px in a 300 px track give 400 - 300 = 100, plus a fifth of the height
    // (60), so 160. A list that fits gives 0 and cannot scroll.
    maxScroll = visibleItems.size() * itemHeight;
    maxScroll = maxScroll - bounds.height();
    if(maxScroll < 0) 
    {
      maxScroll = 0;
    }
    else
    {
      maxScroll += bounds.height() / 5;
    }
  }

  private synchronized void startScrollTimer()
  {
    stopScrollTimer();
    
    // A daemon timer does not keep the process alive. Ticks start at once and repeat every 15 ms,
    // calling onScrollStep on the timer thread.
    scrollTimer = new java.util.Timer(true);
    ScrollTask scrollTask = new ScrollTask();
    scrollTimer.schedule(scrollTask, 0, 15);
  }

  private synchronized void stopScrollTimer()
  {
    if(scrollTimer == null)
    {
      return;
    }
    
    scrollTimer.cancel();
    scrollTimer.purge();
    scrollTimer = null;
  }  
  
  class ScrollTask extends java.util.TimerTask 
  {
    @Override
    public void run() 
    {
      ScrollableList.this.onScrollStep();
    }
  }

  protected float dpToPx(float val)
  {
   // At density 2, 17 becomes 17 * 160 / 72 * 2, about 75.6, which init truncates to 75.
   return (val * 160 / 72) * density; 
  }

  public Item getItem(int index)
  {
    Item item;
    try
    {  
      if(index < 0)
      {
        return null;
      }         

      // An index out of range yields null rather than an exception.
      if(index >= visibleItems.size())
      {
        return null;
      }
      
      item = visibleItems.get(index);      
    }
    catch(Throwable ex)
    {
      item = null;
    }

    return item;
  }
  
  public void clear()
  {
    try
    {
      items.clear();
      maxScroll = 0;
      scrollOffset = 0;
      selectedIndex = -1;
      
      visibleItems.clear();
    }
    catch(Throwable ex)
    {
    }
  }
  
  protected void handleTap(int x, int y)
  {
    int top;
    int bottom;
    if(!bounds.contains(x, y))
    {
      return;         
    }
    
    // Converts the touch to content coordinates. With bounds.top 100, scrollOffset 30 and y 150,
    // top is 80; with 40 px rows, row 0 ends at 40 and row 1 at 80, so row 1 is chosen, a boundary
    // pixel going to the upper row.
    top = y + scrollOffset - bounds.top;
    bottom = 0;
    
    int size = visibleItems.size();
    int listHeight = bounds.height();
    int yy = 0;
   
    for(int i = 0; i < size; i++)
    {       
      bottom = yy + itemHeight;
      if(bottom >= top)
      {
        selectItem(i); 
        return;
      }
      
      yy += itemHeight;   
      // Stops once past the visible window; a tap below the last row selects nothing.
      if(yy > (scrollOffset + listHeight))
      {
        break;
      }         
    }
  }
  
  public void setItemEnabled(int id, boolean enabled)
  {
    try
    {
      Item item;
      int count = items.size();
      // Every item with this id changes, since ids need not be unique, and the visible list is
      // rebuilt afterwards.
      for(int i = 0; i < count; i++)
      {
        item = items.get(i);
        if(item == null)
        {
          continue;
        }
        
        if(item.id == id)
        {
          item.enabled = enabled;
        }
      }
      
      rebuildVisibleItems();   
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void init(Context context)
  {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    density = metrics.density;
    // Touch slop, the fling speed cap and row heights all scale with display density.
    touchSlop = (int)dpToPx(3.0f);
    maxVelocity = (int)dpToPx(1000.0f);
    itemHeight = (int)dpToPx(17.0f);
    maxItemHeight = (int)dpToPx(23.0f);
    
    if(itemHeight > maxItemHeight)
    {
        itemHeight = maxItemHeight;
    }
    
    int minHeight = (int)dpToPx(10.0f);
    
    if(itemHeight < minHeight)
    {
      itemHeight = minHeight;
    }
    
    scroller = new Scroller(context);     
    
    textPaint.setColor(0xFFDDDFDE);
  }
  
  public void draw(Canvas canvas)
  {
    try
    {
      int restoreCount = canvas.save();
      // Clipping to bounds hides rows partly scrolled out, and save with restoreToCount removes
      // the clip for the caller.
      canvas.clipRect(bounds);
      drawTrack(canvas);
      drawItems(canvas);
      canvas.restoreToCount(restoreCount);
    }
    catch(Throwable ex)
    {
    }
  }

  /**
   * top is relative to bounds.top and already shifted by the scroll offset. This overwrites
   * contentRect, which updateTrackRect refills before each other use.
   */
  protected void drawItem(Canvas canvas, int itemIndex, int top)
  {
    try
    {
      contentRect.left = bounds.left;
      contentRect.right = bounds.right;
      contentRect.top = bounds.top + top;
      contentRect.bottom = contentRect.top + itemHeight;

      int radius;
      if(itemIndex == touchedIndex)
      {
        selectionPaint.setColor(0x33ffffff);
        selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        radius = itemHeight / 4;
        itemRect.set(contentRect);

        canvas.drawRoundRect(itemRect, radius, radius, selectionPaint);
      }

      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      Item item = visibleItems.get(itemIndex);
      String text = item.text;

      // Text is inset by half a row height and its baseline centered: a 40 px row with 20 px high
      // text puts the baseline 10 px above the row bottom.
      int x = contentRect.left + (int)(itemHeight/2);

      textPaint.setColor(0xFFDDDFDE);
      textPaint.getTextBounds(text, 0, text.length(), textBounds);

      int bottom = contentRect.top + itemHeight;
      int y = bottom - ((itemHeight - textBounds.height()) / 2);

      canvas.drawText(text, x, y, textPaint);

    } 
    catch(Throwable ex)
    {
      
    }
  }
  
  public void layout(Rect bounds)
  {
    this.bounds.set(bounds);
    // In compact mode rows grow to maxItemHeight, and the larger height stays for later layouts.
    if(compact)
    {
        if(maxItemHeight > itemHeight)
        {
            itemHeight = maxItemHeight;
        }
    }
      
    // Integer math: a 40 px row gives text size 18. The stroke is 1/40 of the row, halved in
    // compact mode and never below 1.
    textPaint.setTextSize(itemHeight*14/30);
    strokeWidth = itemHeight/40f;
    if(compact)
    {
        strokeWidth /= 2f;
    }
      
    if(strokeWidth < 1)
    {
      strokeWidth = 1;
    }   
      
    updateScrollRange();
  }

  public void addItem(String text, int id)
  {
    if(text == null)
    {
      return;
    }
    
    try
    {
      Item item = new Item();
      item.text = text;
      item.id = id;
      item.enabled = true;

      items.add(item);
      // New items start enabled, so they join both lists; duplicate texts or ids are kept.
      visibleItems.add(item);    
      updateScrollRange();    
    }
    catch(Throwable ex)
    {
    }
  }
  
  protected void drawTrack(Canvas canvas)
  {
    try
    {
      textPaint.setColor(0xFB303030);
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      // The track shrinks to the rows' total height when they do not fill the bounds. It is
      // painted with textPaint, which drawItem recolors for each row.
      updateTrackRect();

      float radius = itemHeight / 4;
      itemRect.set(contentRect);
      canvas.drawRoundRect(itemRect, radius, radius, textPaint);
    }
    catch(Throwable ex)
    {
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    if (velocityTracker == null)
    {
      velocityTracker = VelocityTracker.obtain();        
    }

    // The tracker is created lazily and recycled on up or cancel.
    velocityTracker.addMovement(event);

    final int action = event.getActionMasked();
    final int x = (int)event.getX();
    final int y = (int)event.getY();

    switch (action)
    {
      case MotionEvent.ACTION_CANCEL:
      {
        touchedIndex = -1;
        ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
        if(scrollListener != null)
        {
          scrollListener.onInvalidate();
        }
      
        // A cancel always drops the highlight, but returns true only when a press was under way.
        if(!pressed)
        {
          return false;
        }
        
        pressed = false;
        dragging = false;
        swipeStarted = false;
        if(velocityTracker != null)
        {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        
        return true;
      }
      
      case MotionEvent.ACTION_DOWN: 
      {
        pressed = false;
        dragging = false;
        swipeStarted = false;
        touchedIndex = -1;
        
        updateTrackRect();
        // Only touches on the track count, not the empty space below a short list. Otherwise
        // pressed stays false, and later moves and ups are ignored.
        if(!contentRect.contains(x, y))
        {
          return false;
        }

        pressed = true;
        downX = x;
        downY = y;
        activePointerId = event.getPointerId(event.getActionIndex());
        startScroll = scrollOffset;
        findTouchedItem(x, y);
        ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
        if(scrollListener != null)
        {
          scrollListener.onInvalidate();
        }
      }
      break;

      case MotionEvent.ACTION_MOVE: 
      {
        if(!pressed)
        {
          return false;
        }

        // The tracked finger need not be the first one once a second finger has touched.
        int pointerIndex = event.findPointerIndex(activePointerId);
        int pointerY = pointerIndex < 0 ? y : (int)event.getY(pointerIndex);
        int dy = pointerY - downY;
        dy = dy < 0 ? -dy : dy;
        // Once vertical travel passes touchSlop, the gesture becomes a drag for the rest of the
        // press and the highlight is dropped.
        if(dy > touchSlop)
        {
          dragging = true;
          touchedIndex = -1;
          ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
          if(scrollListener != null)
          {
            scrollListener.onInvalidate();
          }
        }
        
        if(dragging) 
        {
          velocityTracker.computeCurrentVelocity(1000, maxVelocity);
          velocity = (int)velocityTracker.getYVelocity(activePointerId);
       
          // Negated because the offset grows as the finger moves up, so the fling runs in the
          // scroll direction.
          velocity = -velocity;
          // Offset is measured from the press start, or from the last change of finger: moving the
          // finger up 50 px scrolls 50 px further.
          scrollTo(startScroll + downY - pointerY);
        }
        else
        {
          int dx = x - downX;          
          // Horizontal travel of a full row height without a drag marks a swipe, which later
          // suppresses the tap.
          if((dx < 0 ? -dx : dx) >= itemHeight)
          {
            swipeStarted = true;
          }
        }
      }
      break;
        
      case MotionEvent.ACTION_POINTER_DOWN: 
      {
        if(!pressed)
        {
          return false;
        }
        
        // A second finger takes over only during a drag; its position and the current offset
        // become the new baseline.
        if(!dragging)
        {
          return false;
        }

        int pointerIndex = event.getActionIndex();
        downX = (int)event.getX(pointerIndex);
        downY = (int)event.getY(pointerIndex);
        activePointerId = event.getPointerId(pointerIndex);
        startScroll = scrollOffset;
      }
      break;
      
      case MotionEvent.ACTION_POINTER_UP: 
      {
        if(!pressed)
        {
          return false;
        }
        
        if(!dragging)
        {
          return false;
        }
        
        reassignPointer(event);
      }
      break;
      
      case MotionEvent.ACTION_UP: 
      {
        if(!pressed)
        {
          touchedIndex = -1;
          ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
          if(scrollListener != null)
          {
            scrollListener.onInvalidate();
          }
          
          return false;
        }
        
        boolean tap;
        if (dragging) 
        {
          scrollTo(startScroll + downY - y);
          
          startFling();      
          tap = false;
        }
        else
        {
          // A touch that stops a running fling is not a tap, so it only halts scrolling. A real
          // tap is resolved at the down position.
          tap = scrollTimer == null && !swipeStarted;
          stopFling();
        }

        dragging = false;
        if(velocityTracker != null)
        {
          velocityTracker.recycle();
          velocityTracker = null;
        }

        if(tap) 
        {
          handleTap(downX, downY);
        }
        
        swipeStarted = false;
        ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
        if(scrollListener != null)
        {
          scrollListener.onInvalidate();
        }

        return true;
      }  
      
      default:
      {
        break;
      }
    } // end of switch

    // Reports whether a press is still under way.
    return pressed;
  }   
  
  public int getItemCount()
  {
    return visibleItems.size();
  }

  public void scrollTo(int y)
  {
    int prevScroll = scrollOffset;
    scrollOffset = y;

    if(scrollOffset < 0)
    {
      scrollOffset = 0;
    }         

    if(scrollOffset > maxScroll)
    {
      scrollOffset = maxScroll;
    }         

    // No notification is sent when clamping leaves the offset unchanged, as at either end of the
    // range.
    if(prevScroll == scrollOffset)
    {
      return;
    }
    
    ScrollListener scrollListener = listenerRef != null ? listenerRef.get() : null;
    if(scrollListener != null)
    {
      scrollListener.onInvalidate();
    }
  }             
    
  /**
   * Uses the same row mapping as handleTap, but only sets the highlight without selecting.
   */
  protected void findTouchedItem(int x, int y)
  {
    touchedIndex = -1;
    if(!bounds.contains(x, y))
    {
      return;         
    }
    
    int top = y + scrollOffset - bounds.top;
    int bottom = 0;
    
    int size = visibleItems.size();
    int listHeight = bounds.height();
    int yy = 0;
   
    for(int i = 0; i < size; i++)
    {       
      bottom = yy + itemHeight;
      if(bottom >= top)
      {
        touchedIndex = i;
        break;
      }
      
      yy += itemHeight;   
      if(yy > (scrollOffset + listHeight))
      {
        break;
      }          
    }
  }

  protected void updateTrackRect()
  {
    contentRect.left = bounds.left;
    contentRect.right = bounds.right;
    contentRect.top = bounds.top;
    contentRect.bottom = bounds.bottom;
    
   
    int h = (getItemCount() * itemHeight);
    
    if(contentRect.height() > h)
    {
      contentRect.bottom = contentRect.top + h;
    }
  }
  
  /**
   * With no live listener nothing is recorded. An out-of-range index is still stored and triggers
   * a redraw, but onItemSelected is skipped.
   */
  public void selectItem(int itemIndex)
  {
    try
    {
      ScrollListener scrollListener = listenerRef.get();
      if(scrollListener == null)
      {
        return;
      }
      
      selectedIndex = itemIndex;
      scrollListener.onInvalidate();
      Item item = getItem(selectedIndex);
      if(item == null)
      {
        return;
      }
      
      touchedIndex = -1;
      scrollListener.onItemSelected(item.id);
    }
    catch(Throwable ex)
    {
    }
  }
  
  protected void drawItems(Canvas canvas)
  {
    int top = 0;
    int bottom = 0;
    
    int size = visibleItems.size();
    textPaint.setTypeface(Typeface.DEFAULT);
    
    int listHeight = bounds.height();
    
    for(int i = 0; i < size; i++)
    {       
      bottom = top + itemHeight;
      // Rows wholly above the offset are skipped, and the loop ends once past the bottom of the
      // window: with 40 px rows, offset 30 and height 100, rows 0 to 3 are drawn.
      if(bottom >= scrollOffset)
      {
        drawItem(canvas, i, top - scrollOffset);
      }
      
      top += itemHeight;   
      if(top > (scrollOffset + listHeight))
      {
        break;
      }         
    }
  }

  /**
   * Runs on the timer thread, so onInvalidate may arrive off the UI thread. It moves to the
   * Scroller's current y and stops the timer when the fling ends.
   */
  protected void onScrollStep() 
  {
    if(scroller.isFinished()) 
    {
      stopFling();
      return;
    }

    boolean ret = scroller.computeScrollOffset();
    scrollTo(scroller.getCurrY());

    if(!ret) 
    {
      stopFling();
    }
  }

  protected void stopFling()
  {
    stopScrollTimer();
    if(!scroller.isFinished())
    {
      scroller.forceFinished(true);
    }
  }
  
  protected void startFling()
  {
    // Flings vertically from the current offset with the last drag velocity, bounded to 0 through
    // maxScroll.
    scroller.fling(0, scrollOffset, 0, velocity, 0, 0, 0, maxScroll);
    startScrollTimer();
  }

  public boolean containsPoint(int x, int y)
  {
    if(bounds == null)
    {
      return false;
    }
    
    updateTrackRect();
    if(contentRect.contains(x, y))
    {
      return true;
    }
    
    return false;
  }

  public void rebuildVisibleItems()
  {
    try
    {
      Item item;
      int count = items.size();
      visibleItems.clear();
      for(int i = 0; i < count; i++)
      {
        item = items.get(i);
        if(item == null)
        {
          continue;
        }
        
        if(!item.enabled)
        {
          continue;
        }
        
        visibleItems.add(item);
      }
      updateScrollRange();
      // Re-clamps the offset in case a shorter list lowered maxScroll.
      scrollTo(scrollOffset);
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
  }
}
