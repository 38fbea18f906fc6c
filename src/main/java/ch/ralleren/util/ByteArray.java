package ch.ralleren.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A ByteArray is an object with a byte array attached.
 * 
 * ByteArray overrides the
 * <code>Object.equals(Object)</code> method to provide
 * comparison of the byte array contents.
 */
public class ByteArray implements Serializable {
  static  final long serialVersionUID = 7477025373343858848L;  // for Serializable
  private byte[]    data_;

  public ByteArray(byte[] bytes) {
    data_ = bytes;
  }

  public void setData(byte[] data) {
    data_ = data;
  }

  public byte[] data() {
    return data_;
  }

  /**
   * A raw byte[] also compares equal when its contents match. Both arrays must have the same
   * length and the same bytes.
   */
  public boolean equals(Object that) {
    byte[] otherData;
    if (that instanceof byte[]) {
      otherData = (byte[]) that;
    }
    else if (that instanceof ByteArray) {
      otherData = ((ByteArray)that).data_;
    }
    else {
      return false;
    }

    if (otherData.length != data_.length) {
      return false;
    }
    else {
      for (int i = 0; i < data_.length; i++) {
        if (otherData[i] != data_[i]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Hash code based on the byte array contents, consistent with equals.
   */
  public int hashCode() {
    return Arrays.hashCode(data_);
  }

  /**
   * Bytes print as signed decimals. For example, {1, (byte)0xFF} gives "{1, -1}".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("{");
    for (int i = 0; i < data_.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(Byte.toString(data_[i]));
    }
    sb.append("}");
    return new String(sb);
  }

}
