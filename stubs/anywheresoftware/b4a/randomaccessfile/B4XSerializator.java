// Stand-in for the RandomAccessFile library's B4XSerializator; the app creates one and calls nothing on it.
package anywheresoftware.b4a.randomaccessfile;

public class B4XSerializator {
}
