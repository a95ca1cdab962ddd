/*
 * A touchable rectangle with three states: DEFAULT, PRESSED while the finger is down, and ACTIVE
 * for a latched toggle. onTouchEvent moves between them. A down inside saves the previous state
 * and presses, an up inside settles the new state, and an up outside or a cancel restores the
 * previous one. Each change is reported to an optional ButtonListener. draw calls drawBackground
 * then drawForeground, which are empty here for subclasses to fill in.
 */
package com.soldabex.chromatictuner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class TouchButton
{
   public interface ButtonListener
   {
      void onStateChanged();
      void onReleased(int id);
      void onPressed(int id);
   }
   
   protected Rect bounds = new Rect();
   protected RectF boundsf = new RectF();  
   protected Rect offBounds = new Rect();
   protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
   protected int state = DEFAULT;
   protected int previousState = DEFAULT;
   protected int id = 0;
   protected boolean momentary = false;
   protected ButtonListener listener = null;
   private boolean resettable = true;
         
   public static final int DEFAULT   = 0;
   public static final int PRESSED   = 1;
   public static final int ACTIVE    = 2;
   
   protected TouchButton(int id)
   {
      this.id = id;
   }
   
   public void draw(Canvas canvas)
   {
      try
      {
         int restoreCount = canvas.save();
         
         drawBackground(canvas);
         drawForeground(canvas);
         canvas.restoreToCount(restoreCount);
      }
      catch(Throwable ex)
      {
      }
   }

   protected void drawBackground(Canvas canvas)
   {
   }

   protected void drawForeground(Canvas canvas)
   {
   }
   
   protected void setBounds(Rect bounds)
   {
      this.bounds.set(bounds);
      // Text size is a third of the height: 90 px bounds give 30.
      float height = this.bounds.height() / 3f;
      textPaint.setTextSize(height);
   }
   
   protected void setListener(ButtonListener listener)
   {
      this.listener = listener;
   }

   protected void setText(String text)
   {
      
   }

   protected boolean containsPoint(int x, int y)
   {
      if(bounds.contains(x, y))
      {
         return true;
      }
      
      return false;      
   }
   
   public boolean onTouchEvent(MotionEvent event, int offBottom)
   {
      try
      {
         final int action = event.getActionMasked();
         final int x = (int)event.getX();
         // offBottom is added to the raw y before hit testing against bounds.
         final int y = (int)event.getY() + offBottom;
         
         switch(action)
         {
            case MotionEvent.ACTION_DOWN:
            {
                  // A down outside leaves the state alone, so the later up returns false.
                  if(containsPoint(x, y))
                  {
                     previousState = state;
                     state = PRESSED;
                     if(listener != null)
                     {
                        listener.onStateChanged();
                     }
                  }
                  
                  break;
            }
            
            case MotionEvent.ACTION_UP:
            {
                  if(state != PRESSED)
                  {
                     return false;
                  }
                  
                  if(containsPoint(x, y))
                  {
                     // Momentary buttons always end in DEFAULT. Otherwise, since resettable is
                     // never changed in this class, the button toggles: from DEFAULT it latches to
                     // ACTIVE, and from ACTIVE it returns to DEFAULT.
                     if(momentary)
                     {
                        state = DEFAULT;
                     }
                     else
                     {
                        if((!resettable) || (previousState == DEFAULT))
                        {
                          state = ACTIVE;
                        }
                        else
                        {
                          state = DEFAULT; 
                        }
                     }
                     
                     if(listener != null)
                     {
                        // onPressed and onReleased both fire at release, in that order, followed
                        // by onStateChanged.
                        listener.onPressed(id);
                        listener.onReleased(id);
                     }
                  }
                  else
                  {        
                    // Releasing outside the bounds cancels the press. Moves are not handled, so
                    // sliding off changes nothing until the up.
                    state = previousState;
                  }
                  
                  if(listener != null)
                  {
                     listener.onStateChanged();
                  }
                  
                  return true;
            }
            
            case MotionEvent.ACTION_CANCEL:
            {
                  if(state != PRESSED)
                  {
                     return false;
                  }
                  
                  state = previousState;
                  if(listener != null)
                  {
                     listener.onStateChanged();
                  }
                  
                  return true;
            }
            
            default:
            {
                break;   
            }
         } // end of switch    
         
         // True only while pressed, which after a down means it landed inside; the catch reports
         // the same.
         return state == PRESSED; 
      } // end of try block
      catch(Throwable ex)
      {
         return state == PRESSED;
      }
   }
}
