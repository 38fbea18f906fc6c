/*
 * Checks FIFOQueue ordering and blocking, and SizedFIFOQueue's blocking on total size. Blocking is
 * shown with a helper thread: it starts a put that should wait, a short join shows the thread is
 * still alive, and after a get the thread finishes.
 */
package ch.ralleren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FIFOQueueTest {
  @Test
  public void higherPriorityFirstThenFifo ()
  {
    // Priority 1 is served before 2 and 3, elements of one priority come out FIFO, and putBack
    // elements come before everything else, which gives x, y, a1, a2, b1, c1.
    FIFOQueue queue = new FIFOQueue (FIFOQueue.UNLIMITED_CAPACITY, 3);
    queue.put ("c1", 3);
    queue.put ("a1", 1);
    queue.put ("b1", 2);
    queue.put ("a2", 1);
    queue.putBack (new Object[] {"x", "y"});

    String[] expected = {"x", "y", "a1", "a2", "b1", "c1"};
    for (int i = 0; i < expected.length; i++)
      assertEquals (expected[i], queue.get ());
    // On an empty queue, get(50) returns null after its wait and tryGet returns null at once.
    assertNull (queue.get (50));
    assertNull (queue.tryGet ());
  }

  @Test
  public void boundedQueueBlocksAndReportsToFlowController () throws Exception
  {
    final Vector calls = new Vector ();
    final FIFOQueue queue = new FIFOQueue (new FlowController () {
      public void handlePut (int numElems) { calls.addElement ("put" + numElems); }
      public void handleGet (int numElems) { calls.addElement ("get" + numElems); }
    });
    queue.put ("a");
    queue.put ("b");
    queue.get ();
    // The controller is told the element count after each change: 1 after a, 2 after b, and 1
    // after the get.
    assertEquals ("[put1, put2, get1]", calls.toString ());

    final FIFOQueue bounded = new FIFOQueue (1);
    bounded.put ("first");
    Thread putter = new Thread () {
      public void run () { bounded.put ("second"); }
    };
    putter.start ();
    putter.join (200);
    // Still alive after 200 ms means the second put is waiting on the capacity of 1, and the queue
    // still holds only first.
    assertTrue (putter.isAlive ());
    assertEquals (1, bounded.size ());
    assertEquals ("first", bounded.get ());
    // The get freed the single slot, so the putter finishes and second is the next element.
    putter.join (2000);
    assertEquals ("second", bounded.get ());
  }

  static class Sized implements SizedObject
  {
    int size_;
    Sized (int size) { size_ = size; }
    public int getObjectSize () { return size_; }
  }

  @Test
  public void sizedQueueBlocksOnTotalSize () throws Exception
  {
    final SizedFIFOQueue queue = new SizedFIFOQueue (-1, 1, 100);
    // An element of size 120 is accepted although the third constructor argument is 100; the next
    // put, of size 10, then waits until that element is taken.
    queue.put (new Sized (120), 1);
    Thread putter = new Thread () {
      public void run () { queue.put (new Sized (10), 1); }
    };
    putter.start ();
    putter.join (200);
    assertTrue (putter.isAlive ());
    queue.get ();
    putter.join (2000);
    // Only the size-10 element remains.
    assertEquals (1, queue.size ());
  }
}
