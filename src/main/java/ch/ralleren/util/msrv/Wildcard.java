package ch.ralleren.util.msrv;

/**
 * Simple class to check if a string contains wildcards or not.
 * Wildcard characters are *, #, ?, [, ] and !.
 */
public class Wildcard {
  
  public final static char[] wildcard_ = {'*','#','?','[',']','!'};
  public String name_ = null;

  public Wildcard(final String s) {
    name_ = s;
  }

  /**
   * True if name_ holds any character of wildcard_. A null name_ throws NullPointerException.
   */
  public boolean isWildcard() {
    final int max = wildcard_.length;
    boolean b = false;
    for (int i = 0;i < max; i++) {
      if (name_.indexOf(wildcard_[i]) != -1) {
        b = true;
      }
    }
    return b;
  }
}
