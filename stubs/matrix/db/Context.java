// Stand-in for the server's Context: the programs only hand it on, so it holds nothing.
package matrix.db;

public class Context {
}
