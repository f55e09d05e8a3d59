/*
 * Drives both programs only through the mql helper, which hands each MQL command to the in-JVM
 * MQLCommand and returns its result text, or "Error: " followed by the error. Results are compared
 * as the strings "TRUE" and "FALSE", and filters are checked through "print filter". The programs'
 * log messages are collected by one handler on the "CfgDynFiltering" logger into _logged, which is
 * emptied before each test so that logged() sees only the current test's messages. Connection
 * attributes and business objects set up with "mod connection" and "add bus" stay in the stub's
 * static maps for the whole run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Runs both programs as the server does, through MQL execute program. The stand-in server's data
 * live as long as the JVM, so every test uses its own ids.
 */
public class ProgramsTest {

	private static final Context _context = new Context();
	// Held here so that the logger and its level outlive the programs' instances.
	private static final Logger _log = Logger.getLogger("CfgDynFiltering");
	/**
	 * A copy-on-write list lets logged() stream a snapshot even if a record is published during
	 * the scan.
	 */
	private static final List<String> _logged = new CopyOnWriteArrayList<String>();

	static {
		// Added in the static initializer so it is attached once per JVM, not once per test
		// instance; without that, each message would be recorded several times.
		_log.addHandler(new Handler() {
			public void publish(LogRecord record) { _logged.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
	}

	private static String mql(String command) {
		MQLCommand cmd = new MQLCommand();
		// Tests that expect a failed command, such as printing a dropped filter, check for the
		// "Error: " prefix built here.
		return cmd.executeCommand(_context, command) ? cmd.getResult() : "Error: " + cmd.getError();
	}

	private static boolean logged(String text) {
		// This is a substring match, so callers add a trailing space after an id to keep, for
		// example, DPA1 from matching DPA10.
		return _logged.stream().anyMatch(message -> message.contains(text));
	}

	// printAll, and the call with no argument, log every session.
	private static void assertPrintAllLogsEverySession(String program, String sessionId) {
		// Creates at least one session with a compiled form, so that printAll has something to
		// log.
		mql("execute program " + program + " init " + sessionId + " Red");
		assertEquals("TRUE", mql("execute program " + program + " printAll"));
		assertTrue(logged("Printing all sessions...") && logged("Session " + sessionId + " "));
		// Emptied so the next check sees only what the call with no argument logged.
		_logged.clear();
		assertEquals("TRUE", mql("execute program " + program));
		assertTrue(logged("Session " + sessionId + " "));
	}

	@Before
	public void clearLog() {
		// The handler and logger are static, so without this, messages from earlier tests could
		// satisfy logged().
		_logged.clear();
	}

	// ConfigFilterFactory

	@Test
	public void factoryInitAddsFilterAndStartsSession() {
		assertEquals("TRUE", mql("execute program ConfigFilterFactory init FI1"));
		// With no compiled form and no VPMCfgInstanceConfiguration object yet added, the stored
		// where clause is just TRUE.
		assertEquals("TRUE", mql("print filter FI1"));
		assertEquals("TRUE", mql("execute program ConfigFilterFactory init FI2 Red"));
		assertTrue(mql("print filter FI2").contains("execute[CfgDynFiltering run FI2 from.id id to.id "));
		assertTrue(mql("print filter FI2").contains("] false to.attribute"));
		mql("execute program CfgDynFiltering print FI2");
		assertTrue(logged("Session FI2 - CompiledForm=Red"));
		// After this object is added, init without a compiled form is expected to build the
		// execute clause, as checked for FI3.
		mql("add bus VPMCfgInstanceConfiguration FI 1");
		assertEquals("TRUE", mql("execute program ConfigFilterFactory init FI3"));
		// In Java source "\\[" is a backslash and a bracket, so the clause must contain the
		// attribute names with their brackets escaped.
		assertTrue(mql("print filter FI3").contains("run FI3 from.id id to.id attribute\\[PLMInstance.V_hasConfigEffectivity\\] interface\\[Effectivity Framework\\] attribute\\[PLMInstance.V_hasConfigStaticMapping\\] "));
		// A second init of a name whose filter already exists answers FALSE.
		assertEquals("FALSE", mql("execute program ConfigFilterFactory init FI3"));
	}

	@Test
	public void factoryReleaseDropsFilterAndSession() {
		mql("execute program ConfigFilterFactory init FR1 Red");
		assertEquals("TRUE", mql("execute program ConfigFilterFactory release FR1"));
		assertTrue(mql("print filter FR1").startsWith("Error: "));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print FR1"));
		// Once the filter and session are gone, a repeated release answers FALSE.
		assertEquals("FALSE", mql("execute program ConfigFilterFactory release FR1"));
	}

	@Test
	public void factoryReleaseAllDropsSessionsKeepsFilters() {
		mql("execute program ConfigFilterFactory init FA1 Red");
		assertEquals("TRUE", mql("execute program ConfigFilterFactory releaseAll"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print FA1"));
		// The filter can still be printed, so releaseAll left it in place.
		assertFalse(mql("print filter FA1").startsWith("Error: "));
	}

	@Test
	public void factoryPrintLogsSession() {
		mql("execute program ConfigFilterFactory init FP1 Red");
		assertEquals("TRUE", mql("execute program ConfigFilterFactory print FP1"));
		assertTrue(logged("Session FP1 - CompiledForm=Red"));
	}

	@Test
	public void factoryPrintAllLogsEverySession() {
		assertPrintAllLogsEverySession("ConfigFilterFactory", "FPA1");
	}

	@Test
	public void unknownCommandOrMissingArgumentAnswersFalse() {
		assertEquals("FALSE", mql("execute program ConfigFilterFactory bogus"));
		assertEquals("FALSE", mql("execute program ConfigFilterFactory release"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering bogus"));
	}

	@Test
	public void chainedInitWithoutCompiledForm() {
		// Several commands can follow one another in one argument list; here log INFO runs before
		// init CI1.
		assertEquals("TRUE", mql("execute program CfgDynFiltering log INFO init CI1"));
		assertEquals("TRUE", mql("execute program CfgDynFiltering print CI1"));
		assertEquals("TRUE", mql("execute program ConfigFilterFactory printAll init CI2"));
		assertEquals("TRUE", mql("execute program CfgDynFiltering print CI2"));
	}

	// CfgDynFiltering

	@Test
	public void initAgainTakesNewCompiledForm() {
		// ri1's ConfigEffectivity is Blue, so a session on Red hides it (FALSE) and a session on
		// Blue,Green shows it (TRUE).
		mql("mod connection ri1 ConfigEffectivity Blue");
		assertEquals("TRUE", mql("execute program CfgDynFiltering init DI1 Red"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering run DI1 p ri1 c true false false false"));
		assertEquals("TRUE", mql("execute program CfgDynFiltering init DI1 Blue,Green"));
		assertEquals("TRUE", mql("execute program CfgDynFiltering run DI1 p ri1 c true false false false"));
	}

	@Test
	public void runRules() {
		mql("mod connection rr1 ConfigEffectivity Red");
		mql("mod connection rr1 InterfaceEffectivity Blue");
		mql("execute program CfgDynFiltering init DR1 Red");
		// TRUE in capitals is accepted as true, while yes, in the same place, turns the answer to
		// FALSE.
		assertEquals("TRUE", mql("execute program CfgDynFiltering run DR1 p rr1 c TRUE true false false"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering run DR1 p rr1 c yes true false false"));
		assertEquals("TRUE", mql("execute program CfgDynFiltering run DR1 p rr1 c false false true false"));
		mql("execute program CfgDynFiltering print DR1");
		// The run with StaticMapped true was buffered, and its entry has the form "from rel to
		// StaticMapped=… FilterRef=…".
		assertTrue(logged("[p rr1 c StaticMapped=true FilterRef=false]"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering run NOSESSION p rr1 c true false false false"));
		// A run with only three flags instead of four answers FALSE.
		assertEquals("FALSE", mql("execute program CfgDynFiltering run DR1 p rr1 c true false false"));
	}

	@Test
	public void falseRunStopsTheCommandsAfterIt() {
		mql("mod connection rs1 ConfigEffectivity Red");
		mql("execute program CfgDynFiltering init DS1 Blue");
		// Red is not selected by Blue, so run answers FALSE and the release after it never runs,
		// which leaves DS1 open for the next line.
		assertEquals("FALSE", mql("execute program CfgDynFiltering run DS1 p rs1 c true false false false release DS1"));
		// rs2 has no effectivity attribute, so the lookup gives an empty text and the relationship
		// is visible; then release runs and drops DS1.
		assertEquals("TRUE", mql("execute program CfgDynFiltering run DS1 p rs2 c true false false false release DS1"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print DS1"));
	}

	@Test
	public void releaseDropsSession() {
		mql("execute program CfgDynFiltering init DL1 Red");
		assertEquals("TRUE", mql("execute program CfgDynFiltering release DL1"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print DL1"));
	}

	@Test
	public void releaseAllDropsEverySession() {
		// Two sessions are opened in one call.
		mql("execute program CfgDynFiltering init DA1 init DA2");
		assertEquals("TRUE", mql("execute program CfgDynFiltering releaseAll"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print DA1"));
		assertEquals("FALSE", mql("execute program CfgDynFiltering print DA2"));
	}

	@Test
	public void printLogsSession() {
		mql("execute program CfgDynFiltering init DP1 Red");
		assertEquals("TRUE", mql("execute program CfgDynFiltering print DP1"));
		assertTrue(logged("Session DP1 - CompiledForm=Red"));
	}

	@Test
	public void printAllLogsEverySession() {
		assertPrintAllLogsEverySession("CfgDynFiltering", "DPA1");
	}

	@Test
	public void logSetsLevelAndIgnoresUnknownNames() {
		assertEquals("TRUE", mql("execute program CfgDynFiltering log FINE"));
		assertEquals(Level.FINE, _log.getLevel());
		// An unknown level name still answers TRUE but leaves the level at FINE.
		assertEquals("TRUE", mql("execute program CfgDynFiltering log LOUD"));
		assertEquals(Level.FINE, _log.getLevel());
		// The logger is static, so its level would otherwise stay at FINE for the tests that run
		// after this one.
		mql("execute program CfgDynFiltering log INFO");
	}
}
