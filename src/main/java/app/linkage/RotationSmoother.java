/*
 * Turns rotation inputs into limited output steps: each smooth call adds its input to a running
 * total and moves a running output total part of the way towards it. All three fields carry over
 * between calls.
 */
package app.linkage;

public class RotationSmoother {
   private float outputTotal;
   private float inputTotal;
   private float smoothed;

   private static RenderException passThrough(RenderException e) {
      return e;
   }

   // Accumulates input and returns the next step towards it, capped by a running average of recent steps.
   public float smooth(float input, float factor) {
      this.inputTotal += input;
      // Gap between all input and all output so far, scaled by factor: a first call with input 10
      // and factor 0.5 gives step 5.
      float step = (this.inputTotal - this.outputTotal) * factor;

      label13: {
         label14: {
            try {
               // Moves the average halfway to this step: from 0 it becomes 2.5, so step 5 is cut
               // to 2.5.
               this.smoothed += (step - this.smoothed) * 0.5F;
               if(step > 0.0F && step > this.smoothed) {
                  break label14;
               }
            } catch (RenderException e1) {
               try {
                  throw passThrough(e1);
               } catch (RenderException e2) {
                  try {
                     throw passThrough(e2);
                  } catch (RenderException e3) {
                     throw passThrough(e3);
                  }
               }
            }

            try {
               // A negative step below the average is also replaced by the average.
               if(step < 0.0F && step < this.smoothed) {
                  break label14;
               }
               break label13;
            } catch (RenderException e) {
               throw passThrough(e);
            }
         }

         step = this.smoothed;
      }

      this.outputTotal += step;
      return step;
   }
}
