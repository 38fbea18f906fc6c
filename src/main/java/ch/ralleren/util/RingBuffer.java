/*
 * Fixed-capacity ring of longs that writes at head_, wrapping modulo capacity, and refuses
 * elements once cnt_ reaches capacity; with capacity 3 the fourth put returns false.
 */
package ch.ralleren.util;

public class RingBuffer
{
  int capacity_;
  long[] elements_;
  int head_;
  int tail_;
  int cnt_;

  public RingBuffer(int capacity)
  {
    capacity_ = capacity;
    elements_ = new long[capacity_];
    head_ = 0;
    tail_ = 0;
    cnt_  = 0;
  }

  public boolean putIfSpaceAvailable(long element)
  {
    if (cnt_ == capacity_)
      return false;
    elements_[head_] = element;
    head_ = (head_ + 1) % capacity_;
    cnt_++;
    return true;
  }
}
