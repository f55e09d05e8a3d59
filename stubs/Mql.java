// Stand-in for the server's console, the start: reads MQL commands from standard input, one a
// line, and prints each result, or the error.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Mql {

	public static void main(String[] args) throws Exception {
		// So that "log FINER" shows what the programs log.
		for(Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		Context context = new Context();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while(null!=(line = reader.readLine())) {
			if(line.isBlank()) {
				continue;
			}
			MQLCommand cmd = new MQLCommand();
			cmd.open(context);
			if(cmd.executeCommand(context, line)) {
				if(!cmd.getResult().isEmpty()) {
					System.out.println(cmd.getResult());
				}
			}
			else {
				System.out.println("Error: " + cmd.getError());
			}
		}
	}
}
