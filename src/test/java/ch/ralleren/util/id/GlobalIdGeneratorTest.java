/*
 * Takes the static GlobalIdGenerator through its lifecycle. It is refused before init and on a
 * null or repeated init, then hands out serial numbers one at a time and in blocks. Calling close
 * at the start and at the end keeps its static state from carrying over between tests.
 */
package ch.ralleren.util.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GlobalIdGeneratorTest {
 @Test
 public void idsAreUniqueAndBlocksRunOut() throws Exception
 {
  GlobalIdGenerator.close();
  try
  {
   GlobalIdGenerator.getInstance();
   fail("no instance before init");
  }
  catch (UninitializedException e)
  {
   // expected
  }
  try
  {
   GlobalIdGenerator.init(null);
   fail("null accepted");
  }
  catch (NullInputException e)
  {
   // expected
  }

  GlobalIdGenerator.init(new VmId(1, 2, 3));
  try
  {
   GlobalIdGenerator.init(new VmId(1, 2, 3));
   fail("second init accepted");
  }
  catch (AlreadyInitializedException e)
  {
   // expected
  }

  GlobalIdGenerator generator = GlobalIdGenerator.getInstance();
  GlobalId first = generator.getNextId();
  GlobalId second = generator.getNextId();
  assertNotEquals(first.getSerialNumber(), second.getSerialNumber());

  GlobalIdBlock block = generator.getBlockOfGlobalIds(2);
  assertEquals(2, block.getUnusedIdCount());
  GlobalId a = block.getNextId();
  GlobalId b = block.getNextId();
  assertEquals(a.getSerialNumber() + 1, b.getSerialNumber());
  // If second has serial n, the block holds n+1 and n+2 and the generator carries on at n+3, so
  // block ids come from the same sequence.
  assertEquals(second.getSerialNumber() + 1, a.getSerialNumber());
  assertEquals(b.getSerialNumber() + 1, generator.getNextId().getSerialNumber());
  try
  {
   // A block of 2 that has been used twice is empty, so a third call throws.
   block.getNextId();
   fail("block not exhausted");
  }
  catch (GlobalIdBlockEmptyException e)
  {
   // expected
  }
  GlobalIdGenerator.close();
 }
}
