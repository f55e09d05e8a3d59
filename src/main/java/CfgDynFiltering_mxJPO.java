/*
 * Keeps configuration-filter sessions in a static map keyed by session id and drives them from a
 * list of commands passed to mxMain. mxMain reads the arguments left to right, and each command
 * word uses up the arguments that follow it. Each command goes to a private method that finds its
 * session through getSession: only init may create a missing session, and every other lookup of a
 * single session throws when the id is unknown. Commands run in order until one returns false or
 * throws, and the combined result comes back as the string TRUE or FALSE. A session stays in the
 * map until release or releaseAll calls releaseAllCfgFilters on it and removes it.
 */
import com.dassault_systemes.vplm.config.cfgdyn.CfgDynConfigSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CfgDynFiltering_mxJPO {

	/**
	 * ConfigFilterFactory asks for the same logger name, so both get the same logger. The log
	 * command sets its level, and FINER turns on the trace lines and the extra print after init
	 * and run.
	 */
	private final Logger _log = Logger.getLogger("CfgDynFiltering");
		
	/**
	 * Static, so a session created by one init call is still found by later run, print or release
	 * calls made through other instances of this class.
	 */
	private static Map<String, CfgDynConfigSession> _mapSessions = new ConcurrentHashMap<String, CfgDynConfigSession>();
	
	// constructor
	public CfgDynFiltering_mxJPO(Context context, String[] args) {
	}
	
	public String mxMain(Context context, String[] args) {
		// Starts true and is ANDed with each command's result, and the while test stops at the
		// first false. For example, with init S1, then run S1 with its seven values, then print
		// S1, a run that returns false means the print never happens.
		boolean bOK = true;
		// Declared outside the loop so the catch blocks can name the command that ran out of
		// arguments.
		String command = null;		
		try {			
			if(args.length==0) {				
				bOK &= printAll(context);
			}
			else {
				int index=0;
				while(index<args.length && bOK) {					
					command = args[index++];					
					if(command.equalsIgnoreCase("init")) { // <sessionId> <compiledForm>
						String sessionId = args[index++];						
						// The compiled form is read when an argument is left for this command.
						// Otherwise it is null.
						bOK &= init(context, sessionId, index<args.length ? args[index++] : null);
						if(_log.isLoggable(Level.FINER)) {
							print(context, sessionId);
						}
					}
					else if(command.equalsIgnoreCase("run")) { // <sessionId> <fromId> <relId> <toId> <isCfgEff> <isInterfaceEff> <isStaticMapped> <isFilterRef>					
						String sessionId = args[index++];
						// Java evaluates the seven args[index++] arguments left to right, so they
						// fill fromId through isFilterRef in order. A false visibility result also
						// makes mxMain stop and return FALSE.
						bOK &= run(context, sessionId, args[index++], args[index++], args[index++], args[index++], args[index++], args[index++], args[index++]);
						if(_log.isLoggable(Level.FINER)) {
							_log.finer(command + " result : " + (bOK ? "TRUE" : "FALSE"));
							print(context, sessionId);
						}
					}
					else if(command.equalsIgnoreCase("release")) { // <sessionId>						
						bOK &= release(context, args[index++]);
					}
					else if(command.equalsIgnoreCase("releaseAll")) { // no <sessionId>						
						bOK &= releaseAll(context);
					}
					else if(command.equalsIgnoreCase("print")) {
						bOK &= print(context, args[index++]);
					}
					else if(command.equalsIgnoreCase("printAll")) {
						bOK &= printAll(context);
					}
					else if(command.equalsIgnoreCase("log")) {
						bOK &= log(context, args[index++]);
					}
					else {
						// An unknown word ends the whole list, and the generic catch below prints
						// the stack trace and returns FALSE.
						throw new MatrixException("Unknown command : " + command);
					}
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
			// Reached when a command reads past the end of args, for example a release with no
			// session id after it. The command word is logged and the result is FALSE.
			_log.severe("\nWrong number of arguments for command : " + command + " - " + arrayIndexOutOfBoundsException.toString().trim());
			bOK = false;
		}
		catch(Exception exception) {				
			exception.printStackTrace();
			bOK = false;
		}
		return (bOK?"TRUE":"FALSE");
	}
	
	/**
	 * Used by every command that needs an existing session; it never creates one.
	 */
	private CfgDynConfigSession getSession(Context context, String sessionId) throws Exception {
		return getSession(context,sessionId,false);
	}

	/**
	 * Returns the session in the map. If there is none, it creates and registers one only when
	 * bInit is set, and otherwise throws. A second init with the same id therefore reuses the
	 * existing session instead of replacing it.
	 */
	private CfgDynConfigSession getSession(Context context, String sessionId, boolean bInit) throws Exception {
		CfgDynConfigSession configSession = null;
		configSession = _mapSessions.get(sessionId);
		if(null==configSession) {
			if(bInit) {
				configSession = new CfgDynConfigSession(context,sessionId);
				_mapSessions.put(sessionId,configSession);
			}
			else {
				throw new MatrixException("Config Session not found");
			}
		}
		return configSession;
	}

	// <sessionId> <compiledForm>
	private boolean init(Context context, String sessionId, String sCompiledForm) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("init SessionId=" + sessionId + " - CompiledForm="+ sCompiledForm);
		}
		CfgDynConfigSession configSession = getSession(context, sessionId, true);
		// init is called on the session every time, including on a session that already existed.
		configSession.init(sCompiledForm);
		return true;
	}

	// <sessionId>
	private boolean release(Context context, String sessionId) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("release SessionId=" + sessionId);
		}
		// The session's filters are released before the map entry is removed. If getSession or
		// releaseAllCfgFilters throws, the entry stays in the map.
		CfgDynConfigSession configSession = getSession(context, sessionId);
		configSession.releaseAllCfgFilters(context);
		_mapSessions.remove(sessionId);
		return true;
	}

	// no <sessionId>
	private boolean releaseAll(Context context) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("releaseAll");
		}
		for(CfgDynConfigSession configSession : _mapSessions.values()) {
			configSession.releaseAllCfgFilters(context);
		}
		// The map is cleared only after the loop. An exception part-way through leaves every entry
		// in the map, including the ones already released.
		_mapSessions.clear();
		return true;
	}

	// <sessionId> <fromId> <relId> <toId> <isStaticMapped> <isFilterRef>
	private boolean buffer(Context context, String sessionId, String fromId, String relId, String toId, String isStaticMapped, String isFilterRef) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("buffer SessionId=" + sessionId + " - BusinessObjectFromId=" + fromId + " - RelationshipId=" + relId + " - BusinessObjectToId=" + toId + " - InstanceHasStaticMapping=" + isStaticMapped + " - ReferenceToHasConfigContext=" + isFilterRef);
		}
		CfgDynConfigSession configSession = getSession(context, sessionId);
		configSession.buffer(context, fromId, relId, toId, isStaticMapped, isFilterRef);
		// Always true, so in run a relationship with neither kind of effectivity counts as
		// visible.
		return true;
	}

	// <sessionId> <fromId> <relId> <toId> <isStaticMapped> <isFilterRef>
	private boolean applyFilter(Context context, String sessionId, String fromId, String relId, String toId, String isStaticMapped, String isFilterRef) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("applyFilter SessionId=" + sessionId + " - BusinessObjectFromId=" + fromId + " - RelationshipId=" + relId + " - BusinessObjectToId=" + toId + " - InstanceHasStaticMapping=" + isStaticMapped + " - ReferenceToHasConfigContext=" + isFilterRef);
		}
		boolean bVisible = false;
		CfgDynConfigSession configSession = getSession(context, sessionId);
		// The visibility result comes from the session's applyFilter and is returned unchanged.
		bVisible = configSession.applyFilter(context, fromId, relId, toId, isStaticMapped, isFilterRef);
		return bVisible;
	}

	// <sessionId> <fromId> <relId> <toId>
	private boolean applyFilterER(Context context, String sessionId, String fromId, String relId, String toId) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("applyFilterER SessionId=" + sessionId + " - BusinessObjectFromId=" + fromId + " - RelationshipId=" + relId + " - BusinessObjectToId=" + toId);
		}
		boolean bVisible = false;
		CfgDynConfigSession configSession = getSession(context, sessionId);
		bVisible = configSession.applyFilterER(context, fromId, relId, toId);
		return bVisible;
	}

	// <sessionId> <fromId> <relId> <toId> <isConfigEff> <isInterfaceEff> <isStaticMapped> <isFilterRef>
	private boolean run(Context context, String sessionId, String fromId, String relId, String toId, String isConfigEff, String isInterfaceEff, String isStaticMapped, String isFilterRef) throws Exception {			
		if(_log.isLoggable(Level.FINER)) {
			_log.finer("run SessionId=" + sessionId + " - BusinessObjectFromId=" + fromId + " - RelationshipId=" + relId + " - BusinessObjectToId=" + toId + " - InstanceHasConfigEffectivity=" + isConfigEff + " - InterfaceEffectivity=" + isInterfaceEff + " - InstanceHasStaticMapping=" + isStaticMapped + " - ReferenceToHasConfigContext=" + isFilterRef);
		}
		boolean bVisible = false;
		// Config effectivity is checked first and takes priority over interface effectivity. Any
		// value other than "true" (in any letter case) counts as false, so isConfigEff FALSE with
		// isInterfaceEff True goes to applyFilterER.
		if(isConfigEff.equalsIgnoreCase("true")) {
			bVisible = applyFilter(context, sessionId, fromId, relId, toId, isStaticMapped, isFilterRef);
		}
		else if(isInterfaceEff.equalsIgnoreCase("true")) {
			bVisible = applyFilterER(context, sessionId, fromId, relId, toId);
		}
		else {
			bVisible = buffer(context, sessionId, fromId, relId, toId, isStaticMapped,  isFilterRef);
		}
		return bVisible;
	}

	// <sessionId>
	private boolean print(Context context, String sessionId) throws Exception {
		// Throws through getSession when the id is unknown, and mxMain turns that into FALSE.
		getSession(context, sessionId).print(context);
		return true;
	}

	// no <sessionId>
	private boolean printAll(Context context) throws Exception {
		_log.info("Printing all sessions...");
		// Prints only the info line when the map is empty. This is also what mxMain does when it
		// gets no arguments.
		for(CfgDynConfigSession configSession : _mapSessions.values()) {
			configSession.print(context);
		}
		return true;
	}

	// <levelName>
	private boolean log(Context context, String levelName) throws Exception {
		// Level names are matched without regard to case. An unknown name leaves the level
		// unchanged and still returns true.
		if(null!=levelName) {
			if(levelName.equalsIgnoreCase("OFF")) { _log.setLevel(Level.OFF); }
			else if(levelName.equalsIgnoreCase("SEVERE")) { _log.setLevel(Level.SEVERE); }
			else if(levelName.equalsIgnoreCase("WARNING")) { _log.setLevel(Level.WARNING); }
			else if(levelName.equalsIgnoreCase("INFO")) { _log.setLevel(Level.INFO); }
			else if(levelName.equalsIgnoreCase("CONFIG")) { _log.setLevel(Level.CONFIG); }
			else if(levelName.equalsIgnoreCase("FINE")) { _log.setLevel(Level.FINE); }
			else if(levelName.equalsIgnoreCase("FINER")) { _log.setLevel(Level.FINER); }
			else if(levelName.equalsIgnoreCase("FINEST")) { _log.setLevel(Level.FINEST); }
			else if(levelName.equalsIgnoreCase("ALL")) { _log.setLevel(Level.ALL); }
		}
		return true;
	}
	
}
