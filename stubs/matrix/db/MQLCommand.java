// Stand-in for the server's MQLCommand: runs the few MQL commands the programs use against data
// kept in this JVM. Not the server: no where clause is evaluated, no structure is expanded.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand {

	// One server per JVM: filter name -> where clause, business objects (type, name, revision),
	// connection id -> attribute name -> value.
	static final Map<String, String> _filters = new ConcurrentHashMap<String, String>();
	static final List<String[]> _businessObjects = new CopyOnWriteArrayList<String[]>();
	static final Map<String, Map<String, String>> _connections = new ConcurrentHashMap<String, Map<String, String>>();

	private static final Pattern _ARGUMENT = Pattern.compile("\\$(\\d+)");
	private static final Pattern _WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final Pattern _ATTRIBUTE = Pattern.compile("attribute\\[(.*)\\]");

	private String _result = "";
	private String _error = "";

	public void open(Context context) {
	}

	public String getResult() {
		return _result;
	}

	public String getError() {
		return _error;
	}

	// Puts each argument, in double quotes, in place of $1, $2...; false when the command fails.
	public boolean executeCommand(Context context, String command, String... args) {
		_result = "";
		_error = "";
		try {
			Matcher argument = _ARGUMENT.matcher(command.trim());
			StringBuffer sb = new StringBuffer();
			while(argument.find()) {
				argument.appendReplacement(sb, Matcher.quoteReplacement("\"" + args[Integer.parseInt(argument.group(1))-1] + "\""));
			}
			argument.appendTail(sb);
			String line = sb.toString();
			if(line.endsWith(";")) {
				line = line.substring(0, line.length()-1);
			}
			// A quoted text is one word.
			List<String> words = new ArrayList<String>();
			Matcher word = _WORD.matcher(line);
			while(word.find()) {
				words.add(null!=word.group(1) ? word.group(1) : word.group(2));
			}
			_result = run(context, words);
			return true;
		}
		catch(Exception exception) {
			Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
			_error = cause instanceof MatrixException ? cause.getMessage() : cause.toString();
		}
		return false;
	}

	private String run(Context context, List<String> words) throws Exception {
		String verb = words.size()<2 ? "" : words.get(0) + " " + words.get(1);
		if(verb.equals("add bus")) {
			_businessObjects.add(new String[] { words.get(2), words.get(3), words.get(4) });
			return "";
		}
		if(verb.equals("mod connection")) {
			_connections.computeIfAbsent(words.get(2), id -> new ConcurrentHashMap<String, String>()).put(words.get(3), words.get(4));
			return "";
		}
		if(verb.equals("print connection")) {
			Matcher attribute = _ATTRIBUTE.matcher(words.get(4));
			if(!attribute.matches()) {
				throw new MatrixException("Unknown select : " + words.get(4));
			}
			return _connections.getOrDefault(words.get(2), Map.of()).getOrDefault(attribute.group(1), "");
		}
		if(verb.equals("add filter")) {
			// This stub keeps only the tenth word of "add filter" as the where clause and drops
			// the rest, unlike the server, which parses the whole command.
			if(null!=_filters.putIfAbsent(words.get(2), words.get(9))) {
				throw new MatrixException("Filter " + words.get(2) + " already exists");
			}
			return "";
		}
		if(verb.equals("print filter")) {
			String clause = _filters.get(words.get(2));
			if(null==clause) {
				throw new MatrixException("Filter " + words.get(2) + " does not exist");
			}
			return clause;
		}
		if(verb.equals("delete filter")) {
			if(null==_filters.remove(words.get(2))) {
				throw new MatrixException("Filter " + words.get(2) + " does not exist");
			}
			return "";
		}
		if(verb.equals("execute program")) {
			String[] args = words.subList(3, words.size()).toArray(new String[0]);
			// This stub loads a class in this JVM, named after the program with _mxJPO appended,
			// and calls its mxMain, where the server runs a program stored in its database.
			Object program = Class.forName(words.get(2) + "_mxJPO").getConstructor(Context.class, String[].class).newInstance(context, args);
			return String.valueOf(program.getClass().getMethod("mxMain", Context.class, String[].class).invoke(program, context, args));
		}
		throw new MatrixException("Unknown command");
	}
}
