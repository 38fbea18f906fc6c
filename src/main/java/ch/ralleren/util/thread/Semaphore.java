/*
 * Counting semaphore on its own monitor: dec waits, ignoring interrupts, until the count is
 * positive and then takes one; inc adds one and wakes one waiter.
 */
package ch.ralleren.util.thread;

/**
 * Simple implementation of a semaphore.
 * <p>
 */
public class Semaphore {
  private int count_ = 0;

  public Semaphore(int initCount) {
    count_ = initCount;
  }

  public synchronized void dec() {
    while (count_ <= 0) {
      try {
	  wait();
      } catch (InterruptedException ex) {
      }
    }
    count_--;
  }

  public synchronized void inc() {
    count_++;
    notify();
  }

  public int getCounter() {
      return count_;
  }
}
