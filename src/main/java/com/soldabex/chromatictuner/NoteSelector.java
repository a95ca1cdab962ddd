/*
 * Holds a bounds rectangle and the twelve chromatic note names from C to B for a note picker.
 */
package com.soldabex.chromatictuner;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public class NoteSelector
{
   protected Rect bounds = new Rect();
   protected Rect boundsf = new Rect();  
   protected String [] noteNames = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
   protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
   
   public NoteSelector()
   {
      
   }
   
   public void setBounds(Rect bounds)
   {
      if(bounds == null)
      {
         return;
      }
      
      this.bounds.set(bounds);
   }
   
   /**
    * Returns as soon as noteName exactly matches one of the names, with a case-sensitive
    * comparison. A null name returns at once, and neither path changes any field.
    */
   public void selectNote(String noteName)
   {
       if(noteName == null)
       {
           return;
       }
       
       String name;
       for(int i = 0; i < noteNames.length; i += 1)
       {
           name = noteNames[i];
           if(noteName.compareTo(name) == 0)
           {
              return;
           }
       }
   }

   public void setEnabled(boolean enabled)
   {
   }

}
