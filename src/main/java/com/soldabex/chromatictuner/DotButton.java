/*
 * Draws a round button: a filled circle sized to the shorter side of the bounds, with three small
 * dots stacked vertically on top. It fits into TouchButton's draw sequence by overriding
 * drawBackground and drawForeground. Both layers recolor the one shared textPaint before each use.
 * The fill follows the touch state, and the pressed flag switches both layers to their alternate
 * colors.
 */
package com.soldabex.chromatictuner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DotButton extends TouchButton
{
  protected int normalColor;
  protected int dotColor;
  protected int activeColor;
  protected int pressedColor;
  protected int pressedDotColor;
  protected boolean pressed;
  protected Path triangle = new Path();

  public DotButton(int id)
  {
    super(id);
    normalColor = 0x22000000;
    dotColor = 0xFFDDDFDE;
    activeColor = 0xEE454545;
    pressedColor = 0xFF5E5E5E;
    pressedDotColor = 0xFFDDDFDE;
    pressed = false;
    // Replaces the value set above. Clearing the 0xA1 bits of each color channel leaves 0x5E
    // there, and alpha stays 0x55, giving 0x555E5E5E.
    pressedColor = 0x55ffffff &  ~0x00a1a1a1; //dim it a little bit
  }
  
   @Override
   protected void drawBackground(Canvas canvas)
   {
      try
      {
        int center = (bounds.left + bounds.right) / 2;    
        int middle = (bounds.top + bounds.bottom) / 2;    
        
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();    
        // Uses the shorter side so the circle fits: bounds of 100 by 60 give a diameter of 60 and
        // a radius of 30.
        int diameter = boundsWidth > boundsHeight ? bounds.height() : boundsWidth;   
        
        
        // Only PRESSED, the finger-down state, uses activeColor; in every other state the fill
        // depends on the pressed flag alone.
        if(state == TouchButton.ACTIVE)
        {
            if(pressed == true)
            {
                textPaint.setColor(pressedColor);
            }
            else
            {
                textPaint.setColor(normalColor);
            }
        }
        else if(state == TouchButton.PRESSED)
        {
            textPaint.setColor(activeColor);
        }
        else
        {
            if(pressed == true)
            {
                textPaint.setColor(pressedColor);
            }
            else
            {
                textPaint.setColor(normalColor);
            }
        }
        
          textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
          canvas.drawCircle(center, middle, diameter / 2.0f, textPaint);

      }
      catch(Throwable ex)
      {
      }
   }
   
   @Override
   protected void drawForeground(Canvas canvas)
   {
      try
      {
        if(pressed == true)
        {
            textPaint.setColor(pressedDotColor);        
        }
        else
        {
            textPaint.setColor(dotColor);        
        }
        
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
          
        int boundsHeight = bounds.height();
        // Dot radius scales with height and has a floor of one pixel: a height of 64 gives radius
        // 4, with dots centered 16 px above, at, and below the middle.
        int dotSize = boundsHeight / 16;
        if(dotSize < 1)
        {
            dotSize = 1;
        }
        
        int center = (bounds.left + bounds.right) / 2;    
        int middle = (bounds.top + bounds.bottom) / 2;    
        
        canvas.drawCircle(center, middle - (4 * dotSize), dotSize, textPaint);
        canvas.drawCircle(center, middle, dotSize, textPaint);
        canvas.drawCircle(center, middle + (4 * dotSize), dotSize, textPaint);
      }
      catch(Throwable ex)
      {
      }
   }
}
