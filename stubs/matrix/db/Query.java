// Stand-in for the server's Query: finds the stand-in server's business objects of one type.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class Query {

	private String _type = "*";
	private short _limit = 0;

	public void setBusinessObjectType(String type) {
		_type = type;
	}

	// The stand-in server has a single vault, which every pattern matches.
	public void setVaultPattern(String vaultPattern) {
	}

	// 0: no limit
	public void setObjectLimit(short limit) {
		_limit = limit;
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize) {
		List<String[]> found = new ArrayList<String[]>();
		for(String[] businessObject : MQLCommand._businessObjects) {
			if((0==_limit || found.size()<_limit) && (_type.equals("*") || _type.equals(businessObject[0]))) {
				found.add(businessObject);
			}
		}
		return new QueryIterator(found.iterator());
	}
}
