package ch.ralleren.util.memory;

public class MemoryHelper {
 
  /**
   * Helper method for getting used memory in bytes.
   */
  public static int getUsedMemoryBytes() {
      // The long difference is cast to int, so more than Integer.MAX_VALUE bytes in use (about 2
      // GB) wraps to a wrong, possibly negative number.
      return (int)(cRT_.totalMemory() - cRT_.freeMemory());
  }
  
  /**
   * Helper method for getting used memory in bytes.
   */
  public static int getUsedMemoryBytes(Runtime rt) {
      return (int)(rt.totalMemory() - rt.freeMemory());
  }
  
  /**
   * Helper method for getting used memory in percent of maxHeapSizeBytes.
   */
  public static int getUsedMemoryPercent(int maxHeapSizeBytes) {
    long used = cRT_.totalMemory() - cRT_.freeMemory();
    // Example: 50 MB used of 200 MB gives 25. A zero maxHeapSizeBytes with memory in use gives
    // infinity, which Math.round turns into Integer.MAX_VALUE.
    return Math.round((float)used / maxHeapSizeBytes * 100);
  }
  
  /**
   * Helper method for getting used memory in percent of maxHeapSizeBytes.
   */
  public static int getUsedMemoryPercent(int maxHeapSizeBytes, Runtime rt) {
    long used = rt.totalMemory() - rt.freeMemory();
    return Math.round((float)used / maxHeapSizeBytes * 100);
  }

  private static Runtime cRT_ = Runtime.getRuntime();

}
