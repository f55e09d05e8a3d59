// Stand-in for the server's QueryIterator over the business objects a Query found.
package matrix.db;

import java.util.Iterator;

public class QueryIterator {

	private Iterator<String[]> _objects;

	QueryIterator(Iterator<String[]> objects) {
		_objects = objects;
	}

	public boolean hasNext() {
		return _objects.hasNext();
	}

	public void close() {
		_objects = null;
	}
}
