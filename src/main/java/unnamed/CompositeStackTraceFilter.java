/*
 * Shortens a stack trace to at most maxDepth frames. Filters are tried in order until one yields a
 * short enough result. If none does, the trimmer cuts the last result down to size.
 */
package unnamed;

public class CompositeStackTraceFilter implements StackTraceFilter {
   public final int maxDepth;
   public final StackTraceFilter[] filters;
   public final StackTraceTrimmer trimmer;

   @Override
   public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
      // Traces already within the limit are returned unchanged, and no filter runs.
      if(stackTrace.length <= this.maxDepth) {
         return stackTrace;
      } else {
         StackTraceElement[] last = stackTrace;
         StackTraceFilter[] allFilters = this.filters;
         int count = allFilters.length;

         for(int i = 0; i < count; ++i) {
            StackTraceFilter filter = allFilters[i];
            if(last.length <= this.maxDepth) {
               break;
            }

            // Each filter receives the original trace, not the previous result, so filters do not
            // compound; only the most recent output is kept and checked.
            last = filter.filter(stackTrace);
         }

         StackTraceElement[] result = last;
         if(last.length > this.maxDepth) {
            result = this.trimmer.trim(last);
         }

         return result;
      }
   }

   public CompositeStackTraceFilter(int maxDepth, StackTraceFilter... filters) {
      super();
      this.maxDepth = maxDepth;
      this.filters = filters;
      // The trimmer shares the same maxDepth, so trimmed results meet the same limit the filters
      // aim for.
      this.trimmer = new StackTraceTrimmer(maxDepth);
   }
}
