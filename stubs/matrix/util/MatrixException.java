// Stand-in for the server's MatrixException: an exception with a message.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
