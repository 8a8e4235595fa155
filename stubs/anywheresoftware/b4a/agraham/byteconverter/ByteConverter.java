// Stand-in for the ByteConverter library: array copies and text decoding.
package anywheresoftware.b4a.agraham.byteconverter;

public class ByteConverter {
	public void ArrayCopy(Object src, int srcOffset, Object dest, int destOffset, int count) {
		System.arraycopy(src, srcOffset, dest, destOffset, count);
	}

	public String StringFromBytes(byte[] bytes, String encoding) throws java.io.UnsupportedEncodingException {
		return new String(bytes, encoding);
	}
}
